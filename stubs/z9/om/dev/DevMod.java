// Stand-in for the host platform's class z9.om.dev.DevMod.
package z9.om.dev;

public enum DevMod {
    DOOR_ZK_OMNI(DevType.DOOR, null),
    DOOR_ZK_OMNI_AC20(DevType.DOOR, null),
    DOOR_ZK_OMNI_AC30(DevType.DOOR, null),
    IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER(DevType.CONTROLLER, DevSubType.IO_CONTROLLER_INTEGRATION);

    private final DevType devType;
    private final DevSubType devSubType;

    DevMod(DevType devType, DevSubType devSubType) { this.devType = devType; this.devSubType = devSubType; }

    public DevPlatform getDevPlatform() { return DevPlatform.ZK_OMNI; }
    public DevType getDevType() { return devType; }
    public DevSubType getDevSubType() { return devSubType; }
}
