/*
 * Robolectric tests that build the home screen through the controller that loadedHome returns.
 * They check what the screen shows, what it writes to AppStorage, which activities it starts, and
 * which dialogs and notifications appear. Data comes from the server that ServerRule provides: a
 * test can load JSON routes into it, remove a route or close it, and read server.paths() to see
 * which paths were requested and in what order. Started activities are drained with
 * generateSequence over nextStarted, which ends at the first null, and asynchronous effects are
 * awaited with waitFor before asserting.
 */
package com.zalletra.home

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalletra.R
import com.zalletra.ServerRule
import com.zalletra.app.EntityConfig
import com.zalletra.app.NavBar
import com.zalletra.app.SplashScreen
import com.zalletra.assumeObjectBox
import com.zalletra.common.keys.StatisticConstants
import com.zalletra.common.objects.AppStorage
import com.zalletra.doorlock.integration.OpenDoorDialogActivity
import com.zalletra.guest.GuestHelper
import com.zalletra.guestassistant.GuestAssistantActivity
import com.zalletra.guestassistant.requests.RequestsRepository
import com.zalletra.guestassistant.storeUser
import com.zalletra.guestassistant.user.User
import com.zalletra.guestassistant.user.UserRepositoryInterface
import com.zalletra.koin
import com.zalletra.loadedHome
import com.zalletra.nextStarted
import com.zalletra.voip.VoipHelper
import com.zalletra.voip.common.VoipConfig
import com.zalletra.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @get:Rule
    val server = ServerRule()

    private val app get() = RuntimeEnvironment.getApplication()
    private val storage get() = AppStorage.getInstance(app)

    /**
     * Texts of every dialog shown so far. A dialog without an android.R.id.message view
     * contributes the string "null", because Kotlin's toString on a null CharSequence gives that,
     * so it never matches a real message.
     */
    private fun dialogMessages() = ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(android.R.id.message)?.text.toString() }

    /**
     * Seeds two storage keys that the load must remove and a known network location, then follows
     * the activity through pause, stop and restart.
     */
    @Test
    fun buildsTheLoadedHomeAndFollowsItsLifecycle() {
        storage.set("thisKeyShouldBeDeleted", "voipTrack")
        storage.set("voipTrack@1", "call-9")
        // Coarse location is granted and a last fix of 38.7, -9.1 is set so the home can read it;
        // it must come back stored as the string "38.7,-9.1".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 38.7; longitude = -9.1 })

        val controller = loadedHome()
        val home = controller.get()
        // The default settings carry no Grid layout, so the shortcuts use a non-grid layout
        // manager and the section title shows; aGridWithoutSections checks the opposite case.
        assertFalse((home.shortcutsView as RecyclerView).layoutManager is GridLayoutManager)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.section_title).visibility)
        assertEquals("Hotel Aurora", home.findViewById<TextView>(R.id.entity_name).text)
        assertEquals("1", storage.getAsString("currentEntityID"))
        assertNull(storage.getAsString("thisKeyShouldBeDeleted"))
        assertNull(storage.getAsString("voipTrack@1"))
        assertEquals(VoipConfig.Disabled("Restarting…"), VoipHelper.sipManager.config)
        assertEquals("38.7,-9.1", storage.getAsString("lastLocation"))
        assertEquals("HOME_SCREEN", StatisticConstants.analytics.screens.last())
        assertTrue(GuestHelper.get().homeShown)

        // Stopping clears homeShown. currentEntityID is read straight from the "AppStorage" shared
        // preferences to show the value reached that file and not only AppStorage.
        controller.pause().stop()
        assertFalse(GuestHelper.get().homeShown)
        assertEquals("1", app.getSharedPreferences("AppStorage", Context.MODE_PRIVATE).getString("currentEntityID", null))
        // After a restart there is exactly one ad view, and it has refreshed once.
        controller.restart()
        assertEquals(1, home.adViews.single().refreshes)
    }

    /**
     * Settings with layout Grid give a GridLayoutManager and hide the section title.
     */
    @Test
    fun aGridWithoutSections() {
        server.server.load("""{"/api/entities/1/settings": {"appConfig": {"layout": "Grid", "voiceConfiguration": {"enablePBX": false}}}}""")
        val home = loadedHome().get()
        assertTrue((home.shortcutsView as RecyclerView).layoutManager is GridLayoutManager)
        assertEquals(View.GONE, home.findViewById<View>(R.id.section_title).visibility)
    }

    /**
     * Two failures of a later sync. With the entity route removed, the home finishes and no
     * SplashScreen start is found among all started intents. With the server closed, it finishes
     * and SplashScreen is the last activity started.
     */
    @Test
    fun aFailedSyncSendsTheHomeToTheSplashAndNotConfiguredFinishesIt() {
        val home = loadedHome().get()
        server.server.remove("/api/entities/1")
        // onErrorComplete swallows the sync error so that blockingAwait returns and the home's own
        // reaction can be checked.
        EntityConfig.sync().onErrorComplete().blockingAwait()
        waitFor("home finished") { home.isFinishing }
        assertNull(generateSequence { nextStarted() }.firstOrNull { it.component?.className == SplashScreen::class.java.name })

        // Puts the routes from /server-data.json back so that a second home can load before the
        // server is closed.
        server.server.load(javaClass.getResource("/server-data.json")!!.readText())
        val another = loadedHome().get()
        server.server.close()
        EntityConfig.sync().onErrorComplete().blockingAwait()
        waitFor("home finished") { another.isFinishing }
        assertEquals(SplashScreen::class.java.name, generateSequence { nextStarted() }.last().component!!.className)
    }

    @Test
    fun notificationTextShowsADialogOnCreateAndOnNewIntent() {
        val controller = loadedHome(Intent().putExtra("txt", "Your room is ready"))
        assertTrue("Your room is ready" in dialogMessages())
        controller.newIntent(Intent().putExtra("txt", "Towels are on the way"))
        assertTrue("Towels are on the way" in dialogMessages())
    }

    @Test
    fun opensThePendingGuestAssistantScreen() {
        // Long values go in as Long extras and everything else is cast to String, so any other
        // type would throw. Returns the first started GuestAssistantActivity intent; first throws
        // if none was started.
        fun opened(vararg extras: Pair<String, Any>): Intent {
            val intent = Intent()
            extras.forEach { (k, v) -> if (v is Long) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
            loadedHome(intent)
            return generateSequence { nextStarted() }.first { it.component?.className == GuestAssistantActivity::class.java.name }
        }
        assertEquals(GuestAssistantActivity.CHAT, opened("open" to "chat").getStringExtra(GuestAssistantActivity.SCREEN))
        // A missing REQUEST_ID would read as the default -1 and fail against 7.
        assertEquals(7L, opened("open" to "request", "requestid" to 7L).getLongExtra(GuestAssistantActivity.REQUEST_ID, -1))
        // Without requestid the request list opens instead, with no REQUEST_ID extra at all.
        val list = opened("open" to "request")
        assertEquals(GuestAssistantActivity.REQUESTS, list.getStringExtra(GuestAssistantActivity.SCREEN))
        assertFalse(list.hasExtra(GuestAssistantActivity.REQUEST_ID))
    }

    @Test
    fun restoresTheStoredUserAndFetchesItsRequestsThenNotes() {
        assumeObjectBox()
        // The user with serverId 42 is stored before the home loads, so the home restores it and
        // fetches its requests and notes.
        storeUser(User(id = 1, entityId = 1, serverId = 42)).subscribe()
        loadedHome()
        val requests = koin<RequestsRepository>()
        waitFor("notes") { requests.notes.value!!.isNotEmpty() }
        assertEquals("Extra towels", requests.requests.value!!.single().title)
        val paths = server.paths()
        // Order is checked by the first index of each path among the requested paths: requests
        // before notes.
        assertTrue(paths.indexOf("/api/endusers/42/requests") < paths.indexOf("/api/endusers/42/notes"))
    }

    @Test
    fun asksForGdprConsentAndValidatesTheStay() {
        // With skipLoadUserFromStorage the latest dialog is the consent AlertDialog, and its
        // positive button must persist gdprAccepted as "true".
        loadedHome(Intent().putExtra("skipLoadUserFromStorage", true))
        val consent = ShadowDialog.getLatestDialog() as AlertDialog
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("consent kept") { storage.getAsString("gdprAccepted") == "true" }

        // Registering user 42 leads to a single notification whose content intent reopens
        // HomeActivity as a launcher MAIN intent.
        koin<UserRepositoryInterface>().register(User(id = 1, entityId = 1, serverId = 42)).onErrorComplete().subscribe()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitFor("stay validated") { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        val reopen = shadowOf(notification.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, reopen.component!!.className)
        assertEquals(Intent.ACTION_MAIN, reopen.action)
        assertTrue(reopen.hasCategory(Intent.CATEGORY_LAUNCHER))
    }

    @Test
    fun placesTheRemoteLogoOnAWhiteNavbarOrTheFallbackLogo() {
        val navBar = loadedHome().get().findViewById<NavBar>(R.id.navbar)
        // 0xFFFFFFFF is a Long literal in Kotlin, so toInt gives -1. That is the opaque white ARGB
        // colour the default settings put on the navbar.
        assertEquals(0xFFFFFFFF.toInt(), (navBar.background as ColorDrawable).color)
        assertEquals(ContextCompat.getColor(app, R.color.color_over_white), navBar.foregroundColor)
        waitFor("logo fetched") { "/logo.png" in server.paths() }

        // Settings that carry only the voice configuration give a primary-coloured navbar and a
        // request for /logo-bc.png instead of /logo.png.
        server.server.load("""{"/api/entities/1/settings": {"appConfig": {"voiceConfiguration": {"enablePBX": false}}}}""")
        val fallback = loadedHome().get().findViewById<NavBar>(R.id.navbar)
        assertEquals(ContextCompat.getColor(app, R.color.primary), (fallback.background as ColorDrawable).color)
        waitFor("fallback logo fetched") { "/logo-bc.png" in server.paths() }
    }

    @Test
    fun showsTheEntityShortcutsAndATapOpensItsRoute() {
        val home = loadedHome().get()
        assertEquals(listOf("Open door", "Chat", "My requests"), home.getShortcuts().map { it.title })
        val list = home.shortcutsView as RecyclerView
        // The rows may not be laid out yet, so the test waits for all three before tapping the
        // first, "Open door".
        waitFor("shortcuts shown") { list.childCount == 3 }
        list.getChildAt(0).performClick()
        assertEquals(OpenDoorDialogActivity::class.java.name, generateSequence { nextStarted() }.last().component!!.className)
    }
}
