// Stand-in for the host platform's class z9.om.dev.DevSubType.
package z9.om.dev;

public enum DevSubType { IO_CONTROLLER_INTEGRATION }
