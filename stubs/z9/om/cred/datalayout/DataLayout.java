// Stand-in for the host platform's class z9.om.cred.datalayout.DataLayout.
package z9.om.cred.datalayout;

public class DataLayout {
}
