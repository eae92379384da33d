/*
 * Holds one shared analytics object. Each screen call logs the name with the activity's class and
 * appends the name to screens, in call order, repeats included.
 */
package com.zalletra.common.keys

import android.app.Activity
import com.carlosefonseca.common.utils.Log

object StatisticConstants {
    /** The app's analytics: an analytics service is not part of this build, so screens are logged and kept. */
    val analytics = Analytics()

    class Analytics {
        val screens = ArrayList<String>()

        fun screen(activity: Activity, name: String) {
            Log.i("Analytics", "screen $name (${activity.javaClass.simpleName})")
            screens += name
        }
    }
}
