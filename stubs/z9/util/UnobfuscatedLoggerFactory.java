// Stand-in for the host platform's class z9.util.UnobfuscatedLoggerFactory.
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnobfuscatedLoggerFactory {
    // Names the logger from the given strings, so it keeps its name when the class name is obfuscated.
    public static Logger getLogger(Class<?> cls, String pkg, String name) { return LogManager.getLogger(pkg + "." + name); }
}
