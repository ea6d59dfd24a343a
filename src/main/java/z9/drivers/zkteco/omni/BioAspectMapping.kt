/*
 * Converts between device finger numbers 0 to 9 and BioAspect fingerprint values, from left pinkie
 * to right pinkie, in both directions. Incoming numbers have the duress offset removed before
 * lookup, and outgoing numbers get it added back on request; unmapped input gives null both ways.
 */
package z9.drivers.zkteco.omni

import z9.drivers.zkteco.omni.om.records.TemplateV10
import z9.om.cred.bio.BioAspect

object BioAspectMapping {
    private val fingerIdToAspect =
            mapOf(
                    0 to BioAspect.FINGERPRINT_PINKIE_LEFT,
                    1 to BioAspect.FINGERPRINT_RING_LEFT,
                    2 to BioAspect.FINGERPRINT_MIDDLE_LEFT,
                    3 to BioAspect.FINGERPRINT_INDEX_LEFT,
                    4 to BioAspect.FINGERPRINT_THUMB_LEFT,
                    5 to BioAspect.FINGERPRINT_THUMB_RIGHT,
                    6 to BioAspect.FINGERPRINT_INDEX_RIGHT,
                    7 to BioAspect.FINGERPRINT_MIDDLE_RIGHT,
                    8 to BioAspect.FINGERPRINT_RING_RIGHT,
                    9 to BioAspect.FINGERPRINT_PINKIE_RIGHT
            )

    /**
     * Built by swapping each pair; the ten aspects are distinct, so no entry is lost.
     */
    private val aspectToFingerId = fingerIdToAspect.entries.associate { (k, v) -> v to k }

    // Duress fingers are reported with an offset of 16.
    fun fingerIdToAspect(fingerId: Int): BioAspect? {
        // The offset is subtracted only once, so negative IDs and IDs beyond the offset plus nine
        // give null.
        val normalizedFingerId = if (fingerId >= TemplateV10.DURESS_OFFSET) fingerId - TemplateV10.DURESS_OFFSET else fingerId
        return fingerIdToAspect[normalizedFingerId]
    }

    fun aspectToFingerId(aspect: BioAspect, duress: Boolean = false): Int? {
        val fingerId = aspectToFingerId[aspect] ?: return null
        return if (!duress) fingerId else fingerId + TemplateV10.DURESS_OFFSET
    }
}
