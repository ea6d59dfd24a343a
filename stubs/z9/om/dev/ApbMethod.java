// Stand-in for the host platform's class z9.om.dev.ApbMethod.
package z9.om.dev;

public enum ApbMethod { DOOR }
