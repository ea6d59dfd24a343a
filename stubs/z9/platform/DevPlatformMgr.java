// Stand-in for the host platform's class z9.platform.DevPlatformMgr.
package z9.platform;

import java.util.EnumMap;
import java.util.Map;
import z9.om.dev.DevPlatform;

// Platforms are plug-ins: their info holders are found by class name at run time.
public class DevPlatformMgr {
    private static final String[] HOLDER_CLASS_NAMES = { "z9.platform.zkteco.omni.ZkOmniDevPlatformInfoHolder" };
    private static Map<DevPlatform, DevPlatformInfo> platforms;

    private static synchronized Map<DevPlatform, DevPlatformInfo> platforms() {
        if (platforms == null) {
            Map<DevPlatform, DevPlatformInfo> found = new EnumMap<>(DevPlatform.class);
            for (String name : HOLDER_CLASS_NAMES) {
                try {
                    DevPlatformInfoHolder holder = (DevPlatformInfoHolder) Class.forName(name).getDeclaredConstructor().newInstance();
                    DevPlatformInfo info = holder.getInstance();
                    found.put(info.getDevPlatform(), info);
                } catch (ClassNotFoundException e) {
                    // platform not installed
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot load device platform " + name + ": " + e, e);
                }
            }
            platforms = found;
        }
        return platforms;
    }

    public static DevPlatformInfo get(DevPlatform devPlatform) { return platforms().get(devPlatform); }

    public static void verifyDevPlatformsContains(DevPlatform devPlatform) {
        if (get(devPlatform) == null) throw new IllegalStateException("Device platform not installed: " + devPlatform);
    }
}
