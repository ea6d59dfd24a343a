package z9.drivers.zkteco.omni

object DataTableOperation {
    /** Update or insert record (upsert) */
    const val UPDATE = "UPDATE"

    /** Delete record */
    const val DELETE = "DELETE"

    /** Query records (used for fetching data) */
    const val QUERY = "QUERY"
}
