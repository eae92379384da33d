/*
 * Small app-wide helpers: the server address and token pair, text lookup by resource name, the
 * default notification title, and a theme colour read afresh on each access.
 */
package com.zalletra.app

import android.content.Context
import androidx.core.content.ContextCompat
import com.carlosefonseca.common.CFApp
import com.carlosefonseca.common.utils.Log
import com.zalletra.R

data class Server(val api: String, val authToken: String)

/** The app's text for [key]: the string resource of that name, or [default]. */
fun t(key: String, default: String = key): String {
    val context = CFApp.storedContext
    /**
     * getIdentifier returns 0 for an unknown name. So t("request") gives the text of
     * R.string.request if that resource exists, and otherwise gives "request" itself.
     */
    val id = context.resources.getIdentifier(key, "string", context.packageName)
    return if (id == 0) default else context.getString(id)
}

object Notif {
    fun defaultTitle(context: Context): String = context.getString(R.string.app_name)
}

object AppObservables {
    class Theme(val colorOverWhite: Int)

    val currentTheme: Theme get() = Theme(ContextCompat.getColor(CFApp.storedContext, R.color.color_over_white))

    fun log(msg: String) {
        Log.i("AppObservables", msg)
    }
}
