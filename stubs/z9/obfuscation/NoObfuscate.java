// Stand-in for the host platform's class z9.obfuscation.NoObfuscate.
package z9.obfuscation;

public @interface NoObfuscate {
    NoObfuscateReason reason();
}
