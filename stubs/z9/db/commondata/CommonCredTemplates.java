// Stand-in for the host platform's class z9.db.commondata.CommonCredTemplates.
package z9.db.commondata;

import z9.om.cred.CredTemplate;
import z9.om.cred.bio.BioFormat;

public class CommonCredTemplates {
    /** A new (unsaved) template for biometric creds of the format, tagged "BIO_<templateFormat>". */
    public static CredTemplate BIO(BioFormat templateFormat, BioFormat photoFormat) {
        CredTemplate t = new CredTemplate();
        t.setTag("BIO_" + templateFormat);
        return t;
    }
}
