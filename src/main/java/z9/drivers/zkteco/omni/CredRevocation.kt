package z9.drivers.zkteco.omni

import z9.om.sync.SyncStateElement

/**
 * Result of a credential revocation.
 *
 * @property pin The PIN of the user whose credential was revoked.
 * @property cardNoHex The hex card number if a card was revoked, null otherwise.
 * @property perCardOnly True if only per-card credentials were revoked.
 * @property bioElements List of biometric credential sync-state elements.
 * @property cardStillCarriedBy The PIN of the user who still carries the card, if any.
 */
data class CredRevocation(
    val pin: Int,
    val cardNoHex: String?,
    val perCardOnly: Boolean,
    val bioElements: List<SyncStateElement>,
    val cardStillCarriedBy: Int? = null,
)
