/*
 * Robolectric tests of the SIP phone that Koin's VOIPIntegration holds, driven end to end through
 * sip.abto, whose failRegistrations and remote* methods play the PBX and the other party. Voice
 * settings are pushed through VoiceRepo's subject. Every step is followed by idling the main
 * looper, because the phone's callbacks are posted there. Rx computation timers are routed to a
 * TestScheduler, so delays such as the 2 s back to Idle or the 5 s restart pass only when later
 * advances it. Each check reads the current CallState from sip.state.
 */
package com.zalletra.voip

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import com.zalletra.R
import com.zalletra.common.objects.VoiceRepo
import com.zalletra.common.objects.VoiceSettings
import com.zalletra.koin
import com.zalletra.nextStarted
import com.zalletra.plugins.VOIPIntegration
import com.zalletra.voip.abto.*
import com.zalletra.voip.common.*
import com.zalletra.voip.common.VoipFeature.*
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class SipPhoneTest {
    /** Rx's computation timers (the 2 s back to Idle, the restart's 5 s) run on this clock. */
    private val clock = TestScheduler()
    private lateinit var sip: SIPManager
    private val abto get() = sip.abto
    private val helper get() = sip.phoneHelper as PhoneHelper
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Installed before the test schedules anything, so every Schedulers.computation() timer in
        // it runs on clock. tearDown clears the handler so that later tests get the real scheduler
        // again.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        sip = koin<VOIPIntegration>().sipManager
    }

    @After
    fun tearDown() = RxJavaPlugins.setComputationSchedulerHandler(null)

    /**
     * Runs everything queued on the main looper, including the listener callbacks that sip.abto
     * posts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The clock moves first so that due timers fire and post their work, and then idle runs that
     * work; the other order would leave it queued.
     */
    private fun later(secs: Long) {
        clock.advanceTimeBy(secs, TimeUnit.SECONDS)
        idle()
    }

    private fun settings(password: String? = "secret", wifis: List<String>? = null) {
        VoiceRepo.newVoiceSettingsPublishSubject.onNext(VoiceSettings("pbx.hotel", "201", password, null, wifis, "UDP"))
        idle()
    }

    @Suppress("DEPRECATION")
    private fun network() {
        // The connectivity broadcast makes the phone re-read the Wi-Fi and network state set on
        // the shadows.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()

    /**
     * Fails with the state's text when it is not an S, and otherwise returns it cast so callers
     * can check its fields.
     */
    private inline fun <reified S : CallState> assertState(): S = sip.state.value.let {
        assertTrue("$it", it is S)
        it as S
    }

    /**
     * A call comes in from "Reception" at 9. The returned intent is the next activity start, used
     * to build the call screen, and the helper fails if nothing was started.
     */
    private fun ringing(): Intent {
        abto.remoteIncomingCall("\"Reception\" <sip:9@pbx.hotel>")
        idle()
        return nextStarted()!!
    }

    @Test
    fun sipModuleGivesTheAppOneSipPhone() {
        // The same instance comes back from Koin, built on the application context.
        assertSame(sip, koin<VOIPIntegration>().sipManager)
        assertSame(app, sip.appContext)
    }

    @Test
    fun registrationReachesIdleShowsErrorsAndRestarts() {
        settings()
        assertState<CallState.Idle>()
        assertEquals("sip:201@pbx.hotel", sip.registeredUser)
        // The user agent carries the notification token of the enabled config as a pn-prid
        // parameter.
        assertTrue(abto.config.userAgent.endsWith(";pn-prid=" + (sip.config as VoipConfig.Enabled).notificationToken))

        abto.failRegistrations(403, "Forbidden")
        // Clearing the registration makes the phone register again. That attempt gets 403, and the
        // status code reaches the RegistrationError state.
        sip.registrationManager.clearRegistration()
        idle()
        assertEquals(403, (assertState<CallState.RegistrationError>().e as SIPRegistrationManager.SIPRegistrationError).statusCode)

        abto.failRegistrations(0, null)
        // A restart disables the phone and tears sip.abto down at once. It initializes and
        // registers again only after 5 s on the test clock.
        sip.restartSIP().subscribe()
        assertState<CallState.Disabled>()
        assertFalse(abto.initialized)
        later(5)
        assertState<CallState.Idle>()
        assertTrue(abto.initialized)
    }

    @Test
    fun registrationWaitsForAccountNetworkWifiAndTheGuest() {
        // A blank password counts as no SIP account.
        settings(password = " ")
        assertTrue(assertState<CallState.Disabled>().description.contains("No SIP account"))
        // With a Wi-Fi list the phone stays NotReady until the connected SSID is on it; connecting
        // to "Hotel" and broadcasting brings it to Idle.
        settings(wifis = listOf("Hotel"))
        assertTrue(assertState<CallState.NotReady>().cause.contains("Wi-Fi"))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Hotel") })
        network()
        assertState<CallState.Idle>()

        // The user's own on/off choice overrides a ready account: false gives NotReady "Phone
        // turned off", and true returns to Idle.
        helper.userChoice.onNext(false)
        idle()
        assertEquals("Phone turned off", assertState<CallState.NotReady>().cause)
        helper.userChoice.onNext(true)
        idle()
        assertState<CallState.Idle>()

        // A network loss during an outgoing call leaves it in OutConnecting instead of ending it.
        sip.dial(ContactNumber("202")).blockingGet()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        network()
        assertState<CallState.OutConnecting>()
    }

    @Test
    fun incomingAndOutgoingCallsGoThroughTheirStatesBackToIdle() {
        settings()
        val screen = Robolectric.buildActivity(CallScreenActivity::class.java, ringing()).setup().get()
        assertEquals("9", assertState<CallState.InRinging>().call.otherNumber)
        // Answering connects the call. Digits sent on the call arrive one tone at a time, appended
        // to sentTones.
        screen.click(R.id.call_answer)
        idle()
        assertState<CallState.InConnected>()
        sip.sendDigits(sip.call!!, "12#")
        assertEquals("12#", abto.sentTones)
        screen.click(R.id.call_hang_up)
        idle()
        assertState<CallState.InDisconnected>()
        // The disconnected state lasts 2 s on the test clock before Idle, and the call screen
        // finishes with it.
        later(2)
        assertState<CallState.Idle>()
        assertTrue(screen.isFinishing)

        assertTrue(sip.dial(ContactNumber("202")).blockingGet())
        assertState<CallState.OutConnecting>()
        // A 180 alerting moves the outgoing call to ringing; answer and hang-up from the other
        // side follow.
        abto.remoteAlerting(180)
        idle()
        assertState<CallState.OutRinging>()
        abto.remoteAnswer()
        idle()
        assertState<CallState.OutConnected>()
        abto.remoteHangUp()
        idle()
        assertState<CallState.OutDisconnected>()
    }

    @Test
    fun callErrorsEndCallsByTheirStatus() {
        settings()
        // Records every state from before the dial and plays an error with the given status from
        // the other side. It then lets the 2 s return to Idle run and returns the last ended
        // state.
        fun failedCall(status: Int, message: String): CallState {
            val states = sip.state.test()
            sip.dial(ContactNumber("202")).blockingGet()
            abto.remoteCallError(status, message)
            later(2)
            return states.values().last { it is CallState.Disconnected || it is CallState.DisconnectedError }
        }
        // A 486 busy ends the call plainly and a 503 ends it with DestinationUnreachableException.
        // A 500 about an invalid SIP URI ends it with an error and makes fakeRegistrationEmitter
        // emit exactly once.
        assertTrue(failedCall(486, "Busy Here") is CallState.OutDisconnected)
        assertTrue((failedCall(503, "Service Unavailable") as CallState.OutDisconnectedError).e is SIPManager.DestinationUnreachableException)
        // Subscribed just before the third call, so only that call's emission is counted.
        val cleared = sip.registrationManager.fakeRegistrationEmitter.test()
        assertTrue(failedCall(500, "Sip uri is invalid for call") is CallState.OutDisconnectedError)
        cleared.assertValueCount(1)
        assertState<CallState.Idle>()

        // For an incoming call, a 487 ends it as a plain InDisconnected.
        sip.handleIntent(ringing()).blockingGet()
        abto.remoteCallError(487, "Request Terminated")
        idle()
        assertState<CallState.InDisconnected>()
    }

    @Test
    fun theCallLogGetsMissedAndPickedUpCalls() {
        settings()
        val screen = Robolectric.buildActivity(CallScreenActivity::class.java, ringing()).setup().get()
        // Rejecting a ringing call logs the caller 9 as missed.
        screen.click(R.id.call_reject)
        idle()
        assertEquals("9", helper.missedCalls.single().contact.internalNumber)

        sip.dial(ContactNumber("202")).blockingGet()
        abto.remoteAnswer()
        idle()
        // An answered outgoing call lands in the picked-up log with a pickup time once onFinish
        // runs.
        sip.onFinish()
        idle()
        val call = helper.pickedUpCalls.single()
        assertEquals(CallLogType.Outgoing, call.type)
        assertNotNull(call.pickupTimestamp)
    }

    @Test
    fun featuresFollowTheCallAndTogglesReachTheSdk() {
        settings()
        val features = sip.features.test()
        sip.handleIntent(ringing()).blockingGet()
        sip.answer(sip.call!!)
        idle()
        // Dial while idle; Answer and Reject while ringing; HangUp, Speaker and Mute once
        // answered; then Digits added to those.
        features.assertValues(listOf(Dial), listOf(Answer, Reject), listOf(HangUp, Speaker, Mute), listOf(HangUp, Speaker, Mute, Digits))

        sip.toggleSpeaker()
        sip.toggleMute()
        // Each toggle changes both the exposed value and the matching flag on sip.abto.
        assertTrue(sip.isOnSpeaker.value!! && abto.speakerOn)
        assertTrue(sip.isMuted.value!! && abto.muted)
    }
}
