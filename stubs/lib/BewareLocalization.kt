// Stand-in for pt.beware.common.Localization (not served): the language of the device's locale.
package pt.beware.common

import java.util.Locale

object Localization {
    fun getCurrentLanguage(): String = Locale.getDefault().language
}
