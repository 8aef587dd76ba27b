/*
 * Builds a context whose resources and layout direction follow one language. wrap copies the base
 * configuration and sets the locale and its direction on that copy. It then makes a configuration
 * context from it. It also changes the process-wide default locale.
 */
package com.jalsanix.widgets

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

class MyContextWrapper(base: Context) : ContextWrapper(base) {

    companion object {
        /**
         * A context whose resources are in the given language, e.g. "ar" or "en".
         */
        @JvmStatic
        fun wrap(context: Context, language: String): ContextWrapper {
            val locale = Locale(language)
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            config.setLayoutDirection(locale)
            return MyContextWrapper(context.createConfigurationContext(config))
        }
    }
}
