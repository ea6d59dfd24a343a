// Stand-in for the host platform's class z9.om.dev.DevUse.
package z9.om.dev;

public enum DevUse { IO_CONTROLLER_SECONDARY }
