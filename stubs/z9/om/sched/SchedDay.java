// Stand-in for the host platform's class z9.om.sched.SchedDay.
package z9.om.sched;

public enum SchedDay { SUN, MON, TUES, WED, THUR, FRI, SAT }
