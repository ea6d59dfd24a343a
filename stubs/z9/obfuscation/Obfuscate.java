// Stand-in for the host platform's class z9.obfuscation.Obfuscate.
package z9.obfuscation;

public @interface Obfuscate {
}
