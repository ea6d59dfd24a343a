// Stand-in for the host platform's class z9.platform.SoftwareUpdateFileValidator.
package z9.platform;

import java.io.File;
import java.io.IOException;

public interface SoftwareUpdateFileValidator {
    void validateFile(File file) throws IOException;
}
