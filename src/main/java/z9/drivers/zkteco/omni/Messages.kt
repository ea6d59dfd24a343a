/*
 * Looks up localized message strings from one named resource bundle, passing every lookup to a
 * single shared MultiLocaleMessages instance.
 */
package z9.drivers.zkteco.omni

import java.util.Locale
import z9.presentation.MultiLocaleMessages

object Messages {
    private const val BUNDLE_NAME = "z9.drivers.zkteco.omni.messages"

    private val multiLocaleMessages = MultiLocaleMessages(BUNDLE_NAME, Messages::class.java)

    /**
     * Uses the default locale of the shared lookup.
     */
    fun getString(key: String): String {
        return multiLocaleMessages.getString_DefaultLocale(key)
    }

    /**
     * A null locale is passed through unchanged to the shared lookup.
     */
    fun getString(locale: Locale?, key: String): String {
        return multiLocaleMessages.getString(locale, key)
    }

    fun hasString(locale: Locale?, key: String): Boolean {
        return multiLocaleMessages.hasString(locale, key)
    }
}
