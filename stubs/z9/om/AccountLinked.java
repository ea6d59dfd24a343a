// Stand-in for the host platform's class z9.om.AccountLinked.
package z9.om;

public interface AccountLinked {
    Account getAccount();
}
