/*
 * A single shared instance, reached through get(). The home activity's start, resume and stop
 * callbacks set homeShown, and a resume while the activity is finishing counts as not shown.
 */
package com.zalletra.guest

import android.app.Activity
import org.koin.standalone.KoinComponent

/** Follows the home screen for the guest features: whether it is shown now. */
class GuestHelper private constructor() : KoinComponent {
    var homeShown = false
        private set

    fun onHomeStart(activity: Activity) {
        homeShown = true
    }

    fun onHomeResume(activity: Activity) {
        homeShown = !activity.isFinishing
    }

    fun onHomeStop(activity: Activity) {
        homeShown = false
    }

    companion object {
        private val instance = GuestHelper()

        fun get() = instance
    }
}
