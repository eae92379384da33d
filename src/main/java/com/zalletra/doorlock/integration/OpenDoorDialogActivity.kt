/*
 * Hosts OpenDoorFragment as the whole content of a dialog-style activity that has no title bar and
 * stays open when touched outside. It reports the screen to analytics on every resume.
 */
package com.zalletra.doorlock.integration

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.Window

import androidx.appcompat.app.AppCompatActivity

class OpenDoorDialogActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Window settings come before super.onCreate so they are in place before any content is
        // set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        setFinishOnTouchOutside(false)
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState != null) return

        val dialogFragment = OpenDoorFragment()
        val ft = supportFragmentManager.beginTransaction()
        ft.add(android.R.id.content, dialogFragment)
        ft.commit()
    }

    override fun onResume() = super.onResume().also { OpenDoorAnalytics.analytics.screen(this, "OPEN_DOOR_DIALOG") }
}
