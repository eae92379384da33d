/*
 * Shared test helpers. ServerRule runs StandInServer around each test. The other helpers drive
 * Robolectric: they pump the main looper until a condition holds, start the activity that a
 * recorded intent names, and walk from the launcher activity to a ready home. assumeObjectBox
 * skips tests that need ObjectBox where its native library cannot load.
 */
package com.zalletra

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.zalletra.app.EntityConfig
import com.zalletra.app.SplashScreen
import com.zalletra.home.HomeActivity
import io.objectbox.BoxStore
import org.junit.Assume.assumeFalse
import org.junit.rules.ExternalResource
import org.koin.standalone.StandAloneContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.server.StandInServer

/** The stand-in server on the port of the app's setting, with the data in server-data.json. */
class ServerRule : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        // A missing resource fails at the !! with a NullPointerException. The logo bytes are
        // served under /logo.png, the path AppRun waits for.
        server = StandInServer(18080).load(javaClass.getResource("/server-data.json")!!.readText())
            .put("/logo.png", javaClass.getResource("/logo.png")!!.readBytes())
    }

    /**
     * Runs after each test, whether it passed or failed.
     */
    override fun after() = server.close()

    /**
     * The paths of the requests, in the order the server recorded them.
     */
    fun paths() = server.requests.map { it.path }
}

inline fun <reified T : Any> koin(name: String = ""): T = StandAloneContext.koinContext.get(name)

/** Runs the main looper until [condition] holds, for ten seconds at most. */
fun waitFor(what: String, condition: () -> Boolean) {
    // The condition is checked before each step, so one that already holds returns at once without
    // running the looper. Otherwise each round runs the pending main-looper tasks and sleeps 10
    // ms. After 10 s, check throws an IllegalStateException naming what was awaited.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Takes the next intent the app started; null when none is left.
 */
fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/**
 * The intent must name its component, or the !! throws. setup takes the activity through creation
 * to resumed and visible.
 */
@Suppress("UNCHECKED_CAST")
fun <A : Activity> start(intent: Intent): ActivityController<A> =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<A>, intent).setup()

/** The home after a sync, built from [intent] (extras only). */
fun loadedHome(intent: Intent = Intent()): ActivityController<HomeActivity> {
    // Syncs first and blocks, so the home starts with the config already loaded.
    EntityConfig.sync().blockingAwait()
    // setClass keeps the caller's extras and replaces any component.
    return start<HomeActivity>(intent.setClass(RuntimeEnvironment.getApplication(), HomeActivity::class.java)).also { waitFor("home") { it.get().shortcutsView != null } }
}

/** As Android starts the app: the launcher activity from the manifest, then wherever it leads, to the home. */
fun launchApp(): HomeActivity {
    val app = RuntimeEnvironment.getApplication()
    var activity: Activity = start<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).get()
    // A finishing HomeActivity does not count, so the walk goes on to the activity it starts next.
    while (activity !is HomeActivity || activity.isFinishing) {
        var next: Intent? = null
        waitFor("the activity after ${activity.javaClass.simpleName}") { nextStarted()?.also { next = it } != null }
        activity = start<Activity>(next!!).get()
        // Only the splash may come between the launcher and the home.
        check(activity is HomeActivity || activity is SplashScreen) { "Unexpected $activity" }
    }
    waitFor("home") { activity.shortcutsView != null }
    return activity
}

/** Skips only where ObjectBox's native library can't load (it ships for x86-64 Linux alone). */
fun assumeObjectBox() {
    // A LinkageError cause, which includes UnsatisfiedLinkError, marks the test skipped; any other
    // failure lets it run.
    val error = runCatching { koin<BoxStore>("BoxStore") }.exceptionOrNull()
    assumeFalse("ObjectBox can't load here: ${error?.cause}", error?.cause is LinkageError)
}
