// Stand-in for the host platform's class z9.license.LicenseFacade.
package z9.license;

import z9.om.Account;
import z9.om.dev.DevPlatform;

// No licence authority exists here, so every platform is refused.
public class LicenseFacade {
    public static void verifyDevPlatformForDriver(DevPlatform devPlatform) {
        throw new IllegalStateException("No license for device platform " + devPlatform);
    }

    public static void verifyDevPlatform(DevPlatform devPlatform, Account account) {
        throw new IllegalStateException("No license for device platform " + devPlatform
                + (account == null ? "" : " in account " + account.getUnid()));
    }
}
