// Stand-in for the host platform's class z9.om.cred.priv.PrivType.
package z9.om.cred.priv;

public enum PrivType { DOOR, ROLE }
