// Stand-in for the host platform's class z9.om.cred.CredLifecycle.
package z9.om.cred;

public enum CredLifecycle { NORMAL, VISITOR }
