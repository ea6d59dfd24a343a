// Stand-in for the host platform's class z9.platform.DevPlatformInfoHolder.
package z9.platform;

public interface DevPlatformInfoHolder {
    DevPlatformInfo getInstance();
}
