/*
 * Picks the language segment for the site's addresses from the device locale and the
 * comma-separated languages setting.
 */
package com.quameren.wrapper.bundle

import java.util.Locale
import java.util.Properties

class WebLanguage {

    // The device's language when the site offers it, else the site's default, the first of `languages`.
    fun resolve(locale: Locale, props: Properties): String {
        val languages = props.getProperty("languages").split(",").map { it.trim() }
        // E.g. "en, de" trims to en and de; a German locale gives de, an Italian one en.
        return if (languages.contains(locale.language)) locale.language else languages[0]
    }
}
