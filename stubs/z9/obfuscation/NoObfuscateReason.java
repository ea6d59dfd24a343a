// Stand-in for the host platform's class z9.obfuscation.NoObfuscateReason.
package z9.obfuscation;

public enum NoObfuscateReason { REFLECTION, EXTERNAL }
