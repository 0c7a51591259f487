/*
 * Copies a configuration and sets the process default locale on the copy, leaving the input
 * unchanged; wrapContext builds a context from that copy. A null configuration comes back as null,
 * and wrapContext then returns the original context.
 */
package locale

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the app locale (the process default) to a configuration or a context.
 */
object LocaleWrapper {
    fun wrap(configuration: Configuration?): Configuration? {
        if (configuration == null) {
            return null
        }
        val wrapped = Configuration(configuration)
        wrapped.setLocale(Locale.getDefault())
        return wrapped
    }

    fun wrapContext(context: Context): Context {
        val configuration = wrap(context.resources.configuration) ?: return context
        return context.createConfigurationContext(configuration)
    }
}
