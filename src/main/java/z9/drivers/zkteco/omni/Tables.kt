/*
 * Names the device tables the driver handles and maps a table name to the Kotlin record class its
 * rows decode into.
 */
package z9.drivers.zkteco.omni

import kotlin.reflect.KClass
import z9.drivers.zkteco.omni.om.records.RtLog

object Tables {
    const val TABLE_DATA = "tabledata"
    const val REAL_TIME_LOG = "rtlog"
    const val OPTIONS = "options"
    const val REAL_TIME_STATE = "rtstate"
    const val OPER_LOG = "OPERLOG"
    const val ATT_LOG = "ATTLOG"
    const val IR_STATE = "irstate"
    const val LINK_PHOTO_INFO = "linkphotoinfo"
    const val TEST_DATA = "testdata"
    const val TRANSACTION = "transaction"

    /**
     * Only `tabledata` and `rtlog` resolve; `tabledata` also needs dataTableName so DataTableNames
     * can pick the class. Any other name, including the other constants here, throws
     * IllegalStateException.
     */
    fun toRecordClass(tableName: String, dataTableName: String? = null): KClass<*> {
        return when (tableName) {
            TABLE_DATA -> DataTableNames.toRecordClass(dataTableName ?: throw IllegalArgumentException("no dataTableName provided for tableName=$tableName"))
            REAL_TIME_LOG -> RtLog::class
            else -> throw IllegalStateException("Unknown/unsupported table: $tableName")
        }
    }
}
