// Stand-in for the host platform's class z9.om.dev.DevPlatform.
package z9.om.dev;

public enum DevPlatform { ZK_OMNI }
