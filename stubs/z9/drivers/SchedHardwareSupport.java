// Stand-in for the host platform's class z9.drivers.SchedHardwareSupport.
package z9.drivers;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;
import z9.om.sched.Sched;
import z9.om.sched.SchedDay;
import z9.om.sched.SchedElement;

public class SchedHardwareSupport {
    private static final int MAX_PERIODS_PER_DAY = 3;

    /**
     * A basic weekly schedule: each element is a start-stop time range within a day (start before stop),
     * with at most 3 ranges on any week day.
     */
    public static void requireBasicWeeklySched(Sched sched) throws UnconvertableDomainObjectException {
        Map<SchedDay, Integer> perDay = new EnumMap<>(SchedDay.class);
        for (SchedElement e : sched.getElements()) {
            if (e.getStart() == null || e.getStop() == null)
                throw new UnconvertableDomainObjectException("Sched " + sched.getUnid() + ": element " + e.getUnid() + " has no start or stop time");
            if (minuteOfDay(e.getStart()) >= minuteOfDay(e.getStop()))
                throw new UnconvertableDomainObjectException("Sched " + sched.getUnid() + ": element " + e.getUnid() + " does not end after it starts on the same day");
            for (SchedDay day : e.getSchedDays()) {
                if (perDay.merge(day, 1, Integer::sum) > MAX_PERIODS_PER_DAY)
                    throw new UnconvertableDomainObjectException("Sched " + sched.getUnid() + " has more than " + MAX_PERIODS_PER_DAY + " time ranges on " + day);
            }
        }
    }

    private static int minuteOfDay(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }
}
