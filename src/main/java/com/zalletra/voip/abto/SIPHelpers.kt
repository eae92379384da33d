/*
 * Helpers through which SIPManager drives the ABTO SIP SDK; its callbacks become observables. The
 * state machine uses combineLatest, which waits until every input has emitted once. It then merges
 * the SDK, network, Wi-Fi, user and registration inputs into one input and pushes the matching
 * CallState. Call states map to the features the call screen offers. On the settings side, voice
 * settings are paired with the push token and turned into a VoipConfig, which is Disabled when the
 * account is incomplete.
 */
package com.zalletra.voip.abto

import com.carlosefonseca.common.utils.Log
import com.carlosefonseca.common.utils.WakeWiFiLocks
import com.zalletra.common.objects.VoiceSettings
import com.zalletra.voip.abto.SIPManager.SIPSMInput
import com.zalletra.voip.abto.SIPRegistrationManager.SDKRegistrationState.RegistrationFailed
import com.zalletra.voip.abto.SIPRegistrationManager.SIPRegistrationError
import com.zalletra.voip.common.*
import com.zalletra.voip.common.VoipFeature.*
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import org.abtollc.sdk.*
import org.abtollc.sdk.OnInitializeListener.InitializeState

/**
 * otherNumber is the number shown, while fullNumber is kept whole; callId is null unless one is
 * given.
 */
data class SIPCall(override val isIncoming: Boolean, val fullNumber: String, override val otherNumber: String, val callId: Int? = null) : GenericCall

/**
 * Phrases for the statuses sipCode names; any other status reads as "SIP <code>". The class comes
 * from the hundreds digit. For 486, 486 / 100 - 1 = 3 gives ("Busy Here", "Client Error"). 600
 * gives "Global Failure", and 99 or 700 fall outside the list and give "Invalid".
 */
private val reasons = mapOf(401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found", 408 to "Request Timeout",
        480 to "Temporarily Unavailable", 486 to "Busy Here", 487 to "Request Terminated", 503 to "Service Unavailable")

/** A SIP status's reason phrase and its class. */
fun sipCode(status: Int): Pair<String, String> = (reasons[status] ?: "SIP $status") to
        (listOf("Provisional", "Success", "Redirection", "Client Error", "Server Error", "Global Failure").getOrNull(status / 100 - 1) ?: "Invalid")

/**
 * Emits every SDK initialize callback as a state and message pair. Disposing clears the listener,
 * so the SDK stops calling into the emitter.
 */
internal fun abtoInitStateOnSubscribe(sip: SIPManager) = ObservableOnSubscribe<Pair<InitializeState, String>> { emitter ->
    sip.abto.setInitializeListener { state, message -> emitter.onNext(state to message) }
    emitter.setCancellable { sip.abto.setInitializeListener(null) }
}

/**
 * The listeners are set before initialize() so they are in place when it runs. TCP transport is
 * chosen only for an Enabled config whose protocol is TCP. It emits true once and never completes.
 */
internal fun initAbtoOnSubscribe(sip: SIPManager) = ObservableOnSubscribe<Boolean> { emitter ->
    sip.setAbtoListeners()
    sip.registrationManager.configure((sip.config as? VoipConfig.Enabled)?.sipTcpTransport == true)
    sip.abto.initialize()
    emitter.onNext(true)
}

/**
 * SDK call log, network and presence events are only logged.
 */
internal val abtoCallLogAddedListener = OnCallLogAddedListener { remote, status -> Log.i(SIPManager.TAG, "SDK call log: $remote $status") }
internal val abtoNetworkEventListener = OnNetworkEventListener { Log.i(SIPManager.TAG, "SDK network event: $it") }
internal val abtoPresenceListener = OnPresenceListener { remote, status -> Log.i(SIPManager.TAG, "SDK presence: $remote $status") }

/**
 * An empty list accepts any network; otherwise the current SSID must be in it, so (["Guest"],
 * null) fails.
 */
internal val connectedToWifiRequirement: (Pair<List<String>, String?>) -> Boolean = { (required, ssid) -> required.isEmpty() || ssid in required }

/**
 * Pairs the state's class with its features. InRinging and the connected states are matched before
 * Disconnectable, which they also implement. So a connected call gets Digits, OutRinging or
 * InConnecting gets only HangUp, Speaker and Mute, and ended, error or NotReady states get none.
 */
internal val stateToFeatures: (CallState) -> Pair<Class<*>, List<VoipFeature>> = {
    it.javaClass to when (it) {
        is CallState.Idle -> listOf(Dial)
        is CallState.InRinging -> listOf(Answer, Reject)
        is CallState.InConnected, is CallState.OutConnected -> listOf(HangUp, Speaker, Mute, Digits)
        is CallState.Disconnectable -> listOf(HangUp, Speaker, Mute)
        else -> emptyList()
    }
}

/**
 * Drops the class and keeps the list.
 */
internal val featuresOnly: (Pair<Class<*>, List<VoipFeature>>) -> List<VoipFeature> = { it.second }

/**
 * Wrapped in a Callable so the cause is read at subscription. The first failing input wins, in the
 * order SDK, internet, Wi-Fi, user. With the SDK started, net true and wifi false, the cause is
 * the Wi-Fi text; a null net counts as offline. The text goes through TrClass, so the app's
 * translation for the key replaces the default.
 */
internal fun checkNotReadyCauseCallable(sip: SIPManager, state: SIPSMInput.NotReady) = Callable<Completable> {
    val (key, text) = with(state.inputs) {
        when {
            initResult?.first != InitializeState.SUCCESS -> "voip_not_ready_sdk" to "Phone not started"
            net != true -> "voip_not_ready_net" to "No internet connection"
            wifi != true -> "voip_not_ready_wifi" to "Connect to the hotel's Wi-Fi to use the phone"
            else -> "voip_not_ready_user" to "Phone turned off"
        }
    }
    Completable.fromAction { sip.pushUnlessInCall(CallState.NotReady(sip, TrClass.t(key, text))) }
}

/**
 * Leaves a ringing, connecting or connected call's state in place; any other state is replaced.
 */
private fun SIPManager.pushUnlessInCall(newState: CallState) {
    if (state.value !is CallState.Disconnectable) pushState(newState)
}

/**
 * Wake and Wi-Fi locks tagged with the SIP tag; the state machine releases them when it ends.
 */
internal fun SIPManager.createLocks() = WakeWiFiLocks(appContext, SIPManager.TAG)

/**
 * Runs while the config is Enabled: NotReady pushes its cause, Registration registers (after a failure: pushes
 * RegistrationError, then tries again 30 s later), Idle pushes Idle. A call in progress keeps its state.
 */
internal fun SIPManager.buildEnabledStateMachine(): Completable = Observables.combineLatest(
        configSubject, abtoInitState, initAbto, networkObservable.isConnected, wifiRequirement, phoneHelper.userChoice,
        Observable.merge(registrationManager.registrationListener, registrationManager.fakeRegistrationEmitter)
) { config, initResult, initDone, net, wifi, user, registration -> newSIPMasterState(user, config, initDone, initResult, net, wifi, registration) }
        .distinctUntilChanged()
        .scan { old, new -> new.also { if (shouldLog) log(compare(old, new)) } }
        .observeOn(AndroidSchedulers.mainThread())
        .switchMapCompletable { input ->
            when (input) {
                is SIPSMInput.NotReady -> checkNotReadyCause(input)
                is SIPSMInput.Registration -> {
                    // Only the latest input runs, because switchMapCompletable disposes the
                    // previous work; a new input during the 30 s wait cancels that retry. A
                    // Registration input is expected to carry an Enabled config. Anything else
                    // makes this cast throw, which ends the machine with an error and releases the
                    // locks.
                    val config = input.inputs.config as VoipConfig.Enabled
                    // Only a RegistrationFailed result waits; any other registration state
                    // registers at once.
                    val failed = input.registration as? RegistrationFailed
                    if (failed == null) readyToRegisterPleaseDo(config)
                    else Completable.fromAction { pushState(CallState.RegistrationError(this, config, SIPRegistrationError(failed))) }
                            .andThen(Completable.timer(30, TimeUnit.SECONDS))
                            .andThen(readyToRegisterPleaseDo(config))
                }
                is SIPSMInput.Idle -> Completable.fromAction { pushUnlessInCall(CallState.Idle(this)) }
                else -> Completable.complete()
            }
        }
        .doFinally { locks.release() }

/** The default Disabled config is the one before any is fetched. */
internal val skipUntilConfigKnown: (VoipConfig) -> Boolean = { it == VoipConfig.Disabled() }
/**
 * skipUntilConfigKnown matches only Disabled("Disabled"), so Disabled("No SIP account") is not
 * skipped. Likewise, this check is true while the settings equal a default VoiceSettings().
 */
internal val skipUntilSipSettingsKnown: (Pair<VoiceSettings, String>) -> Boolean = { it.first == VoiceSettings() }
/**
 * True while the token is blank, and a token of spaces counts as blank.
 */
internal val skipUntilFcmTokenKnown: (Pair<VoiceSettings, String>) -> Boolean = { it.second.isBlank() }

/**
 * Pairs each settings value with the token from the same combination.
 */
internal fun sipSettingsWithFcmToken(): (VoiceSettings, String) -> Pair<VoiceSettings, String> = { settings, token -> settings to token }

/**
 * Maps ipPBX to domain, extension to user, countryCodesPBX to countryCodes and wifiPBX to
 * requiredWifis. The config is built inside fromCallable, so this runs on subscription. Without a
 * domain, user or password it gives Disabled("No SIP account").
 */
internal val fetchSipConfig: (Pair<VoiceSettings, String>) -> Single<VoipConfig> = { (s, token) ->
    Single.fromCallable<VoipConfig> {
        VoipConfig.Enabled(s.ipPBX, s.extension, s.password, s.countryCodesPBX, s.wifiPBX, s.protocol, token)
                .let { if (isFilled(it)) it else VoipConfig.Disabled("No SIP account") }
    }
}
