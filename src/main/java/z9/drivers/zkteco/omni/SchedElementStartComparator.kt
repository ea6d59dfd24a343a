/*
 * Orders schedule elements by start time in epoch milliseconds, treating a missing start as 0.
 */
package z9.drivers.zkteco.omni

import z9.om.sched.SchedElement

class SchedElementStartComparator : Comparator<SchedElement> {
    override fun compare(a: SchedElement, b: SchedElement): Int {
        return compareValues(a.start?.time ?: 0L, b.start?.time ?: 0L)
    }
}
