// Stand-in for the host platform's class z9.db.importexport.demodata.DoorNamer.
package z9.db.importexport.demodata;

public class DoorNamer {
    public static String buildDoorName(String prefix, String devTypeStr) {
        return prefix + devTypeStr;
    }
}
