// Stand-in for the host platform's class z9.om.cred.bio.BioTechnology.
package z9.om.cred.bio;

public enum BioTechnology { FINGERPRINT, FACE, FACE_NEAR_INFRARED, VOICE, IRIS, RETINA, PALM_PRINT, PALM_VEIN, PALM, FINGER_VEIN }
