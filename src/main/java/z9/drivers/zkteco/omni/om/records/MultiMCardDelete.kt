/*
 * Record with one Index field, given as text or an Int converted through toString.
 */
package z9.drivers.zkteco.omni.om.records

data class MultiMCardDelete(
  @RecordField("Index", 1) val index: String,
) {
  constructor(indexInt: Int) : this(indexInt.toString())

  companion object {
    val ALL = MultiMCardDelete("*")
  }
}
