package z9.drivers.zkteco.omni

import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhoto
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.ExtUserDelete
import z9.drivers.zkteco.omni.om.records.MulCardUserDelete
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.drivers.zkteco.omni.om.records.UserAuthorizeDelete
import z9.drivers.zkteco.omni.om.records.UserDelete

const val REVOKED_REMOTE_TAG = "REVOKED"

object PinRevocation {

    /**
     * All deletes that make the device forget this user.
     *
     * Order: the user's authorization first, then biometrics before the user row, the
     * multi-card row (multi-card mode only), the extended user row and finally the user
     * row itself.
     *
     * Each entry of [bioDeletes] must be a [TemplateV10Delete], [BioPhotoDelete] or
     * [BioDataDelete]; anything else is rejected with an [IllegalArgumentException].
     */
    fun deleteUser(
        commandBuilder: CommandBuilder,
        pin: Int,
        multiCardUserMode: Boolean,
        bioDeletes: List<Any>,
    ): List<TableRecordCommand> = buildList {
        add(commandBuilder.delete(UserAuthorizeDelete(pin)))
        // If any entry is not a biometric delete, the throw leaves buildList, so no partial
        // command list is ever returned.
        for (bio in bioDeletes) {
            add(
                when (bio) {
                    is TemplateV10Delete -> commandBuilder.delete(bio)
                    is BioPhotoDelete -> commandBuilder.delete(bio)
                    is BioDataDelete -> commandBuilder.delete(bio)
                    else -> throw IllegalArgumentException("not a biometric delete record: $bio")
                },
            )
        }
        if (multiCardUserMode) add(commandBuilder.delete(MulCardUserDelete(pin)))
        add(commandBuilder.delete(ExtUserDelete(pin)))
        // UserDelete takes the pin as a string, so pin 30 is sent as "30".
        add(commandBuilder.delete(UserDelete(pin.toString())))
    }

    /**
     * Biometric deletes for a pin whose biometrics are not tracked: one template_v10
     * delete without a finger id and one biophoto delete per type (9 and 10).
     * `bio_data` is not included.
     */
    fun untrackedBioDeletes(pin: Int): List<Any> = listOf(
        TemplateV10Delete(pin, null),
        BioPhotoDelete(pin, BioPhoto.TYPE_VISIBLE_LIGHT_FACE),
        BioPhotoDelete(pin, BioPhoto.TYPE_VISIBLE_LIGHT_PALM),
    )

    /**
     * Turns a tracked biometric remote tag (`TYPE:pin:discriminator`, with TYPE one of
     * `FP`, `BIO` or `BIODATA`) into the delete record for it, or null when the tag
     * can't be parsed.
     */
    fun bioDeleteForRemoteTag(remoteTag: String?): Any? {
        remoteTag ?: return null
        val parts = remoteTag.split(":")
        // Parts past the third are ignored: "FP:30:2:x" parses like "FP:30:2".
        if (parts.size < 3) return null
        // A non-numeric pin or discriminator yields null instead of throwing.
        val pin = parts[1].toIntOrNull() ?: return null
        val discriminator = parts[2].toIntOrNull() ?: return null
        // Type names match case-sensitively, so "fp" gives null. BioDataDelete takes the
        // discriminator before the pin, unlike the other two records.
        return when (parts[0]) {
            "FP" -> TemplateV10Delete(pin, discriminator)
            "BIO" -> BioPhotoDelete(pin, discriminator)
            "BIODATA" -> BioDataDelete(discriminator, pin, 0)
            else -> null
        }
    }

    /** Pin named by a bio [remoteTag], or null when the tag isn't a bio tag. */
    fun pinOfBioRemoteTag(remoteTag: String?): Int? =
        when (val record = bioDeleteForRemoteTag(remoteTag)) {
            is TemplateV10Delete -> record.pin
            is BioPhotoDelete -> record.pin
            is BioDataDelete -> record.pin
            else -> null
        }

    /** Parses device user lines (`user pin=30\tname=...`). */
    fun parseDeviceUserRows(body: String): List<DeviceUserRow> =
        body.split(Regex("\r?\n")).filter(String::isNotBlank).map { line ->
            val fields = line.trim().removePrefix("user").split("\t")
                .map { it.split("=", limit = 2) }
                .filter { it.size == 2 }
                .associate { (key, value) -> key.trim().lowercase() to value.trim() }
            // Only the pin field is kept. Keys are trimmed and lowercased, so "PIN=30" matches
            // too. A line with no pin gives a null pin, which pinsToRemove skips.
            DeviceUserRow(pin = fields["pin"])
        }

    /**
     * Distinct pins of device rows that were pushed to the device but are no longer
     * authorized. Rows without a numeric pin are skipped.
     */
    fun pinsToRemove(
        rows: List<DeviceUserRow>,
        isPushed: (Int) -> Boolean,
        isAuthorized: (Int) -> Boolean,
    ): List<Int> = rows
        .mapNotNull { it.pin?.toIntOrNull() }.distinct()
        // Pushed is the boundary that makes this safe: a tracked pin never synced
        // to this device is never deleted here, however unauthorized it looks.
        .filter { pin -> isPushed(pin) && !isAuthorized(pin) }
}
