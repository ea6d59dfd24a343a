// Stand-in for the host platform's class z9.om.cred.bio.BioSampleSource.
package z9.om.cred.bio;

public enum BioSampleSource { UNSPECIFIED }
