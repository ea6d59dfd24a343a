// Stand-in for the host platform's class z9.om.dev.DevType.
package z9.om.dev;

public enum DevType { DOOR, CONTROLLER, CONTROLLED_AREA, DEV_GROUP }
