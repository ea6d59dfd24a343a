package z9.drivers.zkteco.omni.om.records

/**
 * Face or other biometric photo; its type:
 * 0 Common face.
 * 1 Fingerprint.
 * 2 Near-infrared face.
 * 3 Voice.
 * 4 Iris.
 * 5 Retina.
 * 6 Palmprint.
 * 7 Finger vein.
 * 8 Palm vein.
 * 9 Visible-light face.
 * 10 Visible-light palm.
 */
data class BioPhoto(
    @RecordField("pin", 1) val pin: Int? = null,
    @RecordField("filename", 2) val filename: String? = null,
    @RecordField("type", 3) val type: Int? = null,
    @RecordField("no", 4) val no: Int? = null,
    @RecordField("index", 5) val index: Int? = null,
    @RecordField("size", 6) val size: Int? = null,
    @RecordField("content", 7) val content: String? = null,
) {
    constructor() : this(null, null, null, null, null, null, null)

    companion object {
        // Values match the type codes in the class comment.
        const val TYPE_COMMON = 0
        const val TYPE_FINGERPRINT = 1
        const val TYPE_NEAR_INFRARED_FACE = 2
        const val TYPE_VOICEPRINT = 3
        const val TYPE_IRIS = 4
        const val TYPE_RETINA = 5
        const val TYPE_PALMPRINT = 6
        const val TYPE_FINGER_VEIN = 7
        const val TYPE_PALM_VEIN = 8
        const val TYPE_VISIBLE_LIGHT_FACE = 9
        const val TYPE_VISIBLE_LIGHT_PALM = 10
    }

    fun isFacePhoto(): Boolean {
        // A null type is never a face photo. Only the common, near-infrared and visible-light face
        // codes count, so palm and other codes return false.
        return type == TYPE_VISIBLE_LIGHT_FACE || type == TYPE_NEAR_INFRARED_FACE || type == TYPE_COMMON

    }

    // Content is shown only by its length
    override fun toString(): String {
        // A null content prints as null, while an empty one prints as <0 chars>, so the two stay
        // distinguishable.
        val displayContent = if (content == null) "null" else "<${content.length} chars>"
        return "BioPhoto(pin=${pin}, filename=$filename, type=$type, no=${no}, index=${index}, size=${size}, content=$displayContent)"
    }
}
