// Stand-in for the host platform's class z9.om.IntUnique.
package z9.om;

public interface IntUnique {
    Integer getUnid();
    Integer getVersion();
}
