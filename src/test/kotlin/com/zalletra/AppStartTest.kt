/*
 * Checks the whole start: the Application is the app's class, and launchApp goes from the launcher
 * through the splash to the home. It then checks that the three shortcuts show in order and that
 * the entity's settings were fetched from the server.
 */
package com.zalletra

import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.zalletra.app.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val server = ServerRule()

    @Test
    fun startsFromTheLauncherThroughTheSplashSyncToTheHome() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val home = launchApp()
        val list = home.shortcutsView as RecyclerView
        // Polls until the list has laid out all three rows.
        waitFor("shortcuts shown") { list.childCount == 3 }
        assertEquals(listOf("Open door", "Chat", "My requests"), (0 until 3).map { (list.getChildAt(it) as TextView).text.toString() })
        assertTrue("/api/entities/1/settings" in server.paths())
    }
}
