// Stand-in for the host platform's class z9.drivers.spcore.SpCoreDriverHelper.
package z9.drivers.spcore;

import java.util.Arrays;
import java.util.TimeZone;

public class SpCoreDriverHelper {
    public static String mapTimeZoneIdToControllerPreferred(String timeZoneId) {
        if (!Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZoneId)) {
            throw new IllegalArgumentException("Unknown time zone id: " + timeZoneId);
        }
        return timeZoneId;
    }
}
