/*
 * Holds the Pin and FingerID fields that identify one template record.
 */
package z9.drivers.zkteco.omni.om.records

data class TemplateV10Delete(
    @RecordField("Pin", 1) val pin: Int? = null,
    @RecordField("FingerID", 2) val fingerId: Int? = null,
)
