package z9.drivers.zkteco.omni

import z9.om.sched.SchedElement

@Suppress("unused")
class Domain2ZkOmniToTimeZoneInlinedSortByClosure2 : Comparator<Any> {
    override fun compare(a: Any, b: Any): Int {
        return compareValues((a as SchedElement).start?.time ?: 0L, (b as SchedElement).start?.time ?: 0L)
    }
}
