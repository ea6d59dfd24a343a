// Stand-in for the host platform's class z9.om.cred.bio.BioFormat.
package z9.om.cred.bio;

public enum BioFormat {
    FINGERPRINT_ZK_ACCESS, FACE_JPEG, FACE_ZK_ACCESS, FACE_ZK_ACCESS_NIR, VOICE_ZK_ACCESS, IRIS_ZK_ACCESS,
    RETINA_ZK_ACCESS, PALM_JPEG, PALM_ZK_ACCESS, FINGER_VEIN_ZK_ACCESS
}
