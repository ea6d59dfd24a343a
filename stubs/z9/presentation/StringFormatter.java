// Stand-in for the host platform's class z9.presentation.StringFormatter.
package z9.presentation;

import java.util.Locale;
import z9.om.dev.DevType;

// Only English texts exist here: names are derived from the enum constant (CONTROLLED_AREA -> "Controlled Area").
public class StringFormatter {
    private final Locale locale;

    private StringFormatter(String language) { this.locale = language == null ? Locale.ENGLISH : Locale.forLanguageTag(language); }

    public static StringFormatter INSTANCE(String language) { return new StringFormatter(language); }

    public String devTypeToStr(DevType devType) {
        StringBuilder sb = new StringBuilder();
        for (String word : devType.name().split("_")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(word.charAt(0)).append(word.substring(1).toLowerCase(locale));
        }
        return sb.toString();
    }
}
