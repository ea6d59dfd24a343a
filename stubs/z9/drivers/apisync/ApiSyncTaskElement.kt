// Stand-in for the host platform's class z9.drivers.apisync.ApiSyncTaskElement.
package z9.drivers.apisync

import z9.drivers.sync.SyncUpdateSpec
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/** One object to send to (or remove from) a device; the driver fills apiUpdate/apiDelete with the converted records. */
class ApiSyncTaskElement(
    val syncStateElement: SyncStateElement,
    val syncObjType: SyncObjType,
    objClass: Class<*>,
    val objUnid: Int,
    val obj: Any?,
    val syncUpdateSpec: SyncUpdateSpec?
) {
    var apiUpdate: Any? = null
    var apiDelete: Any? = null
}
