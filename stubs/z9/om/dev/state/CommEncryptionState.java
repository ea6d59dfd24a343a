// Stand-in for the host platform's class z9.om.dev.state.CommEncryptionState.
package z9.om.dev.state;

public enum CommEncryptionState { ENCRYPTED, UNENCRYPTED }
