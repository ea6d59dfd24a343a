/*
 * Holds one format id at RecordField index 1, defaulting to 0.
 */
package z9.drivers.zkteco.omni.om.records

data class WGFormatDelete(
    @RecordField("ID", 1) val formatId: Int = 0
)
