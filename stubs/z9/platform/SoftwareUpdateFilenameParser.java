// Stand-in for the host platform's class z9.platform.SoftwareUpdateFilenameParser.
package z9.platform;

import java.text.ParseException;
import z9.om.softwareupdate.SoftwareUpdate;

public interface SoftwareUpdateFilenameParser {
    void parse(String filename, SoftwareUpdate result) throws ParseException;
}
