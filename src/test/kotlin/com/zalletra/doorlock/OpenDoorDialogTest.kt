/*
 * Goes from the home's first shortcut to the door dialog. It checks that the dialog survives
 * recreation with one OpenDoorFragment and logs its screen as expected. It then opens the door
 * through the server and closes the dialog.
 */
package com.zalletra.doorlock

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.zalletra.R
import com.zalletra.ServerRule
import com.zalletra.common.keys.StatisticConstants
import com.zalletra.doorlock.integration.OpenDoorDialogActivity
import com.zalletra.doorlock.integration.OpenDoorFragment
import com.zalletra.loadedHome
import com.zalletra.nextStarted
import com.zalletra.start
import com.zalletra.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenDoorDialogTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun opensFromTheHomeShortcutAndShowsTheLockAnswer() {
        val list = loadedHome().get().shortcutsView as RecyclerView
        waitFor("shortcuts shown") { list.childCount > 0 }
        list.getChildAt(0).performClick()
        // Drains every started intent and starts the last one; if none was started, last throws.
        val controller = start<OpenDoorDialogActivity>(generateSequence { nextStarted() }.last())
        // recreate rebuilds the activity as on a configuration change, and single fails if the
        // fragment was added twice.
        val dialog = controller.recreate().get()
        assertTrue((dialog as FragmentActivity).supportFragmentManager.fragments.single() is OpenDoorFragment)
        controller.pause().resume()
        // Other screens in the analytics list are ignored. The dialog's screen must appear exactly
        // three times after the start, the recreation and the resume.
        assertEquals(List(3) { "OPEN_DOOR_DIALOG" }, StatisticConstants.analytics.screens.filter { it == "OPEN_DOOR_DIALOG" })

        dialog.findViewById<android.view.View>(R.id.door_open).performClick()
        // The text changes only once the server's answer is applied, so the looper is pumped until
        // then.
        waitFor("the lock's answer") { dialog.findViewById<TextView>(R.id.door_message).text == "Door opened" }
        dialog.findViewById<android.view.View>(R.id.door_close).performClick()
        assertTrue(dialog.isFinishing)
    }
}
