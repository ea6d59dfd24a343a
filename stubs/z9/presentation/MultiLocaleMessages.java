// Stand-in for the host platform's class z9.presentation.MultiLocaleMessages.
package z9.presentation;

import java.util.Locale;
import java.util.ResourceBundle;

public class MultiLocaleMessages {
    private final String bundleName;
    private final ClassLoader classLoader;

    public MultiLocaleMessages(String bundleName, Class<?> cls) {
        this.bundleName = bundleName;
        this.classLoader = cls.getClassLoader();
    }

    private ResourceBundle bundle(Locale locale) {
        return ResourceBundle.getBundle(bundleName, locale == null ? Locale.getDefault() : locale, classLoader);
    }

    public String getString_DefaultLocale(String key) { return getString(null, key); }
    public String getString(Locale locale, String key) { return bundle(locale).getString(key); }
    public boolean hasString(Locale locale, String key) { return bundle(locale).containsKey(key); }
}
