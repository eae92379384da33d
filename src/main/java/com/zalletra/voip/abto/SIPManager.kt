/*
 * Drives SIP calling through the Abto phone SDK and exposes it as a reactive VoipInterface. SIP
 * settings and a push token are combined into a VoipConfig. Each assignment to config is published
 * on configSubject, whose listener either destroys the SDK or runs the enabled state machine,
 * which prepares an account and registers. Calls start in dial, answer or handleIntent. The SDK
 * listener callbacks then move them through CallState values on the shared state subject, using
 * the call field to remember the current call. Every state change in this class goes through
 * pushState, and a scan over state builds call log entries that are reported to the phone helper
 * when a call ends.
 */
package com.zalletra.voip.abto

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.RemoteException
import com.carlosefonseca.common.extensions.CFDuration
import com.carlosefonseca.common.extensions.subscribeErrors
import com.carlosefonseca.common.extensions.subscribeInfRetryOnError
import com.carlosefonseca.common.extensions.subscribeLogs
import com.carlosefonseca.common.extensions.timeout
import com.carlosefonseca.common.utils.Log
import com.carlosefonseca.common.utils.WakeWiFiLocks
import com.zalletra.voip.abto.SIPRegistrationManager.SDKRegistrationState
import com.zalletra.voip.common.CallLogEntry
import com.zalletra.voip.common.CallLogType
import com.zalletra.voip.common.CallState
import com.zalletra.voip.common.ContactNumber
import com.zalletra.voip.common.ContactType
import com.zalletra.voip.common.GenericCall
import com.zalletra.voip.common.IPhoneHelper
import com.zalletra.voip.common.NetworkObservableInterface
import com.zalletra.voip.common.TrClass
import com.zalletra.voip.common.VoipConfig
import com.zalletra.voip.common.VoipFeature
import com.zalletra.voip.common.VoipInterface
import com.zalletra.voip.common.debugLog
import com.zalletra.voip.common.retryIoExceptionsWithInternetSecs
import com.zalletra.voip.common.toDescriptiveString
import com.zalletra.voip.common.toFieldsString
import com.jakewharton.rx.replayingShare
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import org.abtollc.sdk.AbtoPhone
import org.abtollc.sdk.AbtoPhoneCfg
import org.abtollc.sdk.OnCallConnectedListener
import org.abtollc.sdk.OnCallDisconnectedListener
import org.abtollc.sdk.OnCallErrorListener
import org.abtollc.sdk.OnCallHeldListener
import org.abtollc.sdk.OnIncomingCallListener
import org.abtollc.sdk.OnInitializeListener
import org.abtollc.sdk.OnInitializeListener.InitializeState.SUCCESS
import org.abtollc.sdk.OnRemoteAlertingListener
import org.abtollc.sdk.OnToneReceivedListener
import org.threeten.bp.DateTimeUtils
import org.threeten.bp.Duration
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId

/**
 * Runs as an Android Service, but its call handling happens in the SDK listener callbacks it
 * implements, which setAbtoListeners registers. The constructor supplies the speaker setting
 * restored at the start of each call and the factory for the intent that shows incoming calls.
 */
@Suppress("MemberVisibilityCanBePrivate")
@SuppressLint("Registered")
class SIPManager(
        internal val phoneHelper: IPhoneHelper,
        private val onSpeakerValue: Boolean,
        internal val appContext: Context,
        internal val networkObservable: NetworkObservableInterface,
        val abto: AbtoPhone,
        translationFunction: (String, String) -> String,
        val incomingAbtoCallIntent: (Context, String, Int) -> Intent
) : Service(), VoipInterface, OnCallConnectedListener, OnCallDisconnectedListener, OnCallHeldListener, OnRemoteAlertingListener, OnToneReceivedListener, OnCallErrorListener, OnIncomingCallListener {

    internal var shouldLog: Boolean = true

    /**
     * Holds the current call state and replays the latest value to new subscribers, starting with
     * Disabled("Init"). The Wi-Fi, features and call log streams below are all derived from it.
     */
    override val state: BehaviorSubject<CallState> = BehaviorSubject.createDefault<CallState>(CallState.Disabled(this, "Init"))
    /**
     * Receives every value assigned through the config setter. The distinctUntilChanged in
     * configListenerDisposable drops repeated values.
     */
    internal val configSubject = BehaviorSubject.createDefault<VoipConfig>(VoipConfig.Disabled())

    /**
     * Hands the constructor's translation function to TrClass when the manager is built.
     */
    init {
        TrClass.setTranslationFunction(translationFunction)
    }

    /**
     * The call currently being handled. dial, handleIntent and onCallConnected set it, and the SDK
     * callbacks read it to pick the state to push. Nothing here sets it back to null, so it keeps
     * the last call until the next one replaces it.
     */
    var call: SIPCall? = null

    /**
     * Created on first access and reused afterwards.
     */
    internal val registrationManager: SIPRegistrationManager by lazy { SIPRegistrationManager(abto) }
    /**
     * The setter stores the value and publishes it on configSubject, whose listener runs
     * synchronously. For Disabled it then also pushes a Disabled state with the config's
     * description, so one disable can produce two Disabled states in a row.
     */
    override var config: VoipConfig = VoipConfig.Disabled()
        set(value) {
            field = value
            configSubject.onNext(value)
            if (value is VoipConfig.Disabled) {
                pushState(CallState.Disabled(this, value.description))
            }
        }

    override fun onCreate() {
        Log.i(TAG, "onCreate called")
        super.onCreate()
    }

    /**
     * Read through to the registration manager on each access; nothing is cached here.
     */
    override val registeredUser: String? get() = registrationManager.getRegisteredUser()

    /**
     * Both SDK streams subscribe on the main thread and are shared with replayingShare. One
     * upstream subscription serves every subscriber, and the latest value is replayed to late
     * ones.
     */
    internal val abtoInitState = Observable.create(abtoInitStateOnSubscribe(this)).subscribeOn(AndroidSchedulers.mainThread()).replayingShare()
    internal val initAbto = Observable.create(initAbtoOnSubscribe(this)).subscribeOn(AndroidSchedulers.mainThread()).replayingShare()

    /**
     * Registers this manager for call, hold, alerting, tone, error and incoming-call events, plus
     * the call log, network and presence listener properties. Callbacks reach this class only
     * after this has run.
     */
    internal fun setAbtoListeners() {
        abto.setCallConnectedListener(this)
        abto.setCallDisconnectedListener(this)
        abto.setOnCallHeldListener(this)
        abto.setRemoteAlertingListener(this)
        abto.setToneReceivedListener(this)
        abto.setCallErrorListener(this)
        abto.setCallLogAddedListener(abtoCallLogAddedListener)
        abto.setNetworkEventListener(abtoNetworkEventListener)
        abto.setPresenceListener(abtoPresenceListener)
        abto.setIncomingCallListener(this)
    }

    /**
     * Each state emission re-reads the required Wi-Fi list from the current config; an empty list
     * is used when the config is not Enabled. switchMap starts a new connectivity check only when
     * that list changes.
     */
    internal val wifiRequirement = state
            .map { (config as? VoipConfig.Enabled)?.requiredWifis ?: emptyList() }
            .distinctUntilChanged()
            .switchMap { networkObservable.isConnectedToWifi(it).map(connectedToWifiRequirement) }
            .distinctUntilChanged()

    /**
     * Built on first access. distinctUntilChanged compares the mapped value before featuresOnly
     * extracts the list, so state changes that map to the same value emit nothing.
     */
    override val features: Observable<List<VoipFeature>> by lazy {
        state
                .map(stateToFeatures)
                .distinctUntilChanged()
                .map(featuresOnly)
    }

    /**
     * Picks the state machine stage in a fixed order: a Disabled config wins, then unmet
     * requirements give NotReady, then a Registered SDK gives Idle, and everything else is
     * Registration. For example, an Enabled config with every requirement flag true and
     * registration null yields Registration. registration is kept outside SIPInputs, so the
     * requirement check ignores it.
     */
    internal fun newSIPMasterState(
            userChoice: Boolean? = null,
            config: VoipConfig,
            initDone: Boolean? = null,
            initResult: Pair<OnInitializeListener.InitializeState, String>? = null,
            net: Boolean? = null,
            wifi: Boolean? = null,
            registration: SDKRegistrationState? = null
    ): SIPSMInput {
        val inputs = SIPInputs(userChoice = userChoice, config = config, initDone = initDone, initResult = initResult, net = net, wifi = wifi)
        return when {
            (config is VoipConfig.Disabled) -> SIPSMInput.Disabled(inputs = inputs)
            (!inputs.registrationRequirements) -> SIPSMInput.NotReady(inputs = inputs, registration = registration)
            (registration is SDKRegistrationState.Registered) -> SIPSMInput.Idle(inputs = inputs, registration = registration)
            else -> SIPSMInput.Registration(inputs = inputs, registration = registration)
        }
    }

    /**
     * The Completable comes from a callable run at each subscription, not when this method is
     * called.
     */
    internal fun checkNotReadyCause(state: SIPSMInput.NotReady) = Completable.defer(checkNotReadyCauseCallable(this, state))

    /**
     * Prepares or reuses the SDK account, then sets the user agent and registers. IO errors are
     * retried while internet is available, and the whole chain must finish within one minute.
     */
    internal fun readyToRegisterPleaseDo(newConfig: VoipConfig.Enabled) =
            prepareRegistration(newConfig)
                    .andThen(Completable.fromAction {
                        // The new config's notification token is appended to the user agent before
                        // each register call, so a changed token goes out with the next
                        // registration.
                        abto.config.setUserAgent("pn-provider=fcm;pn-param=YOUR_FIREBASE_PROJECT_ID;pn-prid=" + newConfig.notificationToken)
                        abto.register()
                    })
                    .retryIoExceptionsWithInternetSecs(TAG, networkObservable, "Registering SIP")
                    .timeout(CFDuration(1, Calendar.MINUTE), TAG, "stateUpdate switchMapCompletable Registration")
            .doOnError { e -> pushState(CallState.RegistrationError(this, newConfig, e)) }
            .doOnComplete {
                Log.i(TAG, "SIP Registration Complete. Contact Details: ${abto.config.contactDetailsUri}")
            }
            .onErrorComplete()

    /**
     * Builds a log block such as "SIP3:  NotReady ➜ Registration" followed by one line per key.
     * Each line shows either the unchanged value or the old and new values joined by an arrow.
     */
    internal fun compare(oldState: SIPSMInput, newState: SIPSMInput): String = """SIP3:  ${oldState.name} ➜ ${newState.name}
            |${cmpKey("config", oldState.inputs.config, newState.inputs.config)}
            |${cmpKey("sdk", oldState.inputs.initDone, newState.inputs.initDone, oldState.inputs.initResult?.first, newState.inputs.initResult?.first)}
            |${cmpKey("net+wifi", oldState.inputs.net, newState.inputs.net, oldState.inputs.wifi, newState.inputs.wifi)}
            |${cmpKey("registration", oldState.registration, newState.registration)}""".trimMargin()

    /**
     * Compares by reference, so an equal but distinct object still shows up as a change.
     */
    private fun <T> cmpKey(key: String, old: T, o: T) =
            " - $key: ${if (old !== o) "$old ➜ $o" else o}"

    /**
     * Reports the two pairs together whenever either one differs, for example "[null+null] ➜
     * [true+SUCCESS]".
     */
    private fun <T> cmpKey(key: String, old: T, o: T, old2: T?, new2: T?) =
            " - $key: ${if (old === o && old2 === new2) "[$o+$new2]" else "[$old+$old2] ➜ [$o+$new2]"}"

    /**
     * Runs on subscription. It first acquires the wake and Wi-Fi locks, then makes sure the SDK's
     * current account matches the config.
     */
    private fun prepareRegistration(config: VoipConfig.Enabled): Completable {
        return Completable.fromCallable {
            locks.acquire()
            val domain = config.domain
            val user = config.user
            val password = config.password
            // Requires sipTcpTransport to be set, since `!!` throws on null and fails this
            // Completable. true selects TCP and false selects UDP.
            val type = if (config.sipTcpTransport!!) AbtoPhoneCfg.SignalingTransportType.TCP else AbtoPhoneCfg.SignalingTransportType.UDP

            // check SIP account parameters and update current SIP account
            var acc = abto.config.getAccount(abto.getCurrentAccountId())
            // The existing account is reused only when domain, user, password and transport all
            // match and its contact details are empty. Any mismatch, or no account at all, sets
            // the transport, clears the contact details and adds a fresh account.
            if (acc != null
                    && acc.sipDomain == domain
                    && (acc.username == user)
                    && (acc.password == password)
                    && (acc.transport != null && acc.transport == type.value)
                    && acc.contactDetails == "") {
                log("PrepareRegistration: Reusing account(#${abto.getCurrentAccountId()}): " + acc.toFieldsString())
            } else {
                abto.config.setSignallingTransport(type)
                abto.config.setContactDetails("")
                // The index returned by addAccount is used here only to read the account back for
                // logging.
                val newAccountIndx = abto.config.addAccount(domain, null, user, password, null, "", 300, false, true)
                acc = abto.config.getAccount(newAccountIndx)
                log("PrepareRegistration: AddAccount(#$newAccountIndx) ${acc.toFieldsString()}")
            }
        }
    }

    /**
     * Dials only Internal numbers while the config is Enabled and emits true. Any other
     * combination emits false without touching the SDK.
     */
    override fun dial(number: ContactNumber): Single<Boolean> = Single.fromCallable {
        if (config is VoipConfig.Enabled && number.type == ContactType.Internal) {
            dial(number.internalNumber)
            true
        } else false
    }

    /**
     * Blank numbers return silently. Unsupported formats throw, which errors the Single returned
     * by the public dial.
     */
    private fun dial(number: String) {
        if (number.isBlank()) return
        val hostName = abto.config.getAccountDomain(abto.currentAccountId)
        // Without an account domain, only numbers that already carry "@" can be addressed.
        // Anything else is logged and dropped.
        if (hostName.isEmpty() && "@" !in number) {
            Log.d("Specify remote side address as 'number@domain:port'")
            return
        }

        // Computed only by the "sip:" branches, so digit-only numbers never call the phone helper
        // here.
        val extractNumber by lazy { phoneHelper.getSipDisplayNumber(number) }

        // parse number
        val (fullNumber, otherNumber) = when {
            // With host h: "123" becomes "\"123\" <sip:123@h>" and is shown as 123. "<sip:123@x>"
            // is used as is. "<sip:123>" loses its last character and becomes "<sip:123@h>". Any
            // other input throws.
            number.isNotEmpty() && number.all { it.isDigit() } -> {
                "\"$number\" <sip:$number@$hostName>" to number
            }
            "sip:" in number -> when {
                "@" in number -> number to extractNumber
                else -> "${number.dropLast(1)}@$hostName>" to extractNumber
            }
            else -> throw IllegalStateException("Unsupported number $number!")
        }

        if ("@" !in fullNumber)
            throw IllegalStateException("Invalid format! '$fullNumber'")

        // call is assigned before startCall so that SDK callbacks fired for this call can find it.
        // A RemoteException publishes OutDisconnectedError for the same call object.
        val sipCall = SIPCall(false, fullNumber, otherNumber)
        try {
            resetSpeakerAndMic()
            call = sipCall
            abto.startCall(fullNumber, abto.currentAccountId)
            pushState(CallState.OutConnecting(this, sipCall))
        } catch (e: RemoteException) {
            Log.w("dial", e)
            pushState(CallState.OutDisconnectedError(this, sipCall, e))
        }
    }

    internal val locks: WakeWiFiLocks by lazy { createLocks() }

    /**
     * 200 is the SIP OK response that accepts the ringing call. Speaker and mic are reset first so
     * the call starts with the defaults.
     */
    override fun answer(call: GenericCall) {
        resetSpeakerAndMic()
        abto.answerCall(200, false)
        pushState(CallState.InConnecting(this, call))
    }

    /**
     * This and the next two actions tell the SDK first and then push the matching state. The SDK
     * callbacks that may follow check the current state before pushing again.
     */
    override fun reject(call: GenericCall) {
        abto.rejectCall()
        pushState(CallState.InRejected(this, call))
    }

    override fun disconnectIncomingCall(call: GenericCall) {
        abto.hangUp()
        pushState(CallState.InDisconnected(this, call))
    }

    override fun disconnectOutgoingCall(call: GenericCall) {
        abto.hangUp()
        pushState(CallState.OutDisconnected(this, call))
    }

    /**
     * Sends one tone per character, in order; an empty string sends nothing.
     */
    override fun sendDigits(call: GenericCall, digits: String) {
        digits.forEach { abto.sendTone(it) }
    }

    /**
     * Restores the constructor's speaker default and unmutes. Both the subjects and the SDK are
     * updated, so the UI and the audio path agree.
     */
    private fun resetSpeakerAndMic() {
        onSpeaker = onSpeakerValue

        isMuted.onNext(false)
        abto.setMicrophoneMute(false)

    Log.i(TAG, "microphoneLevel: ${abto.microphoneLevel}, speakerVolume: ${abto.speakerLevel}")
    }

    /**
     * Acts only when the SDK reports an in-progress call id above zero and a call is tracked. The
     * SDK, not the stored call, decides whether the incoming or outgoing hang-up path is used.
     */
    override fun onFinish() {
        val call = call
        if (abto.activeCallIdInProgress > 0 && call != null) {
            if (abto.isIncomingCall(abto.activeCallIdInProgress)) {
                Log.r(TAG, "OnFinish. Will disconnectIncomingCall")
                disconnectIncomingCall(call)
            } else {
                Log.r(TAG, "OnFinish. Will disconnectOutgoingCall")
                disconnectOutgoingCall(call)
            }
        }
    }

    /**
     * Incoming calls store the phone helper's display form of the number. activeCallId stays null
     * when the call is created from an intent.
     */
    private fun incomingSipCall(otherNumber: String, activeCallId: Int? = null) = SIPCall(true, otherNumber, phoneHelper.getSipDisplayNumber(otherNumber), activeCallId)

    /**
     * Emits false for a null intent or any action other than the incoming-call action. For that
     * action the remote_contact extra must be present, because `!!` throws and errors the Single.
     */
    override fun handleIntent(intent: Intent?) = Single.fromCallable {
        when {
            intent == null -> false
            else -> {
                log("$intent: ${intent.extras.toDescriptiveString()}")
                when (intent.action) {
                    ACTION_INCOMING_CALL -> {
                        val otherNumber = intent.getStringExtra("remote_contact")!!
                        val sipCall = incomingSipCall(otherNumber)
                        call = sipCall
                        pushState(CallState.InRinging(this, sipCall))
                        true
                    }
                    else -> false
                }
            }
        }
    }

    /**
     * Publishes the state. After any Disconnected or DisconnectedError state it schedules a return
     * to Idle two seconds later, so the UI shows the ended call briefly.
     */
    internal fun pushState(newState: CallState) {
        state.onNext(newState)
        if (newState is CallState.Disconnected || newState is CallState.DisconnectedError) {
            Completable
                    .timer(2, TimeUnit.SECONDS)
                    .doOnComplete {
                        log("[pushState Disconnected] ${state.value} -> Idle")
                        // Checked again after the delay, so a newer state pushed within the two
                        // seconds, such as a new call, is not overwritten by Idle. Pushing Idle
                        // starts no further timer.
                        if (state.value is CallState.Disconnected || state.value is CallState.DisconnectedError) {
                            pushState(CallState.Idle(this))
                        }
                    }
                    .subscribeErrors(TAG, "pushState Disconnected -> Idle")
        }
    }

    internal fun log(msg: String) {
        Log.i(TAG, msg)
    }

    /**
     * An incoming call reuses the tracked call, or builds one with the SDK's active call id if
     * none exists. An outgoing call must already be tracked by dial and gets the connected contact
     * as its other number; otherwise this throws.
     */
    override fun onCallConnected(remoteContact: String) {
        debug("onCallConnected[$remoteContact] [call:$call]")
        val incomingCall = abto.isIncomingCall(abto.activeCallId)

        val sipCall = when {
            incomingCall -> call ?: incomingSipCall(remoteContact, abto.activeCallId)
            else -> call?.copy(otherNumber = remoteContact) ?: throw IllegalStateException("Outgoing call but `call` is null!")
        }
        call = sipCall

        when {
            incomingCall -> pushState(CallState.InConnected(this, sipCall))
            else -> pushState(CallState.OutConnected(this, sipCall))
        }
    }

    /**
     * Returns without change unless the current state is Disconnectable. A null call is logged but
     * still passed into the pushed state. Direction comes from the SDK's view of callId.
     */
    override fun onCallDisconnected(remoteContact: String, callId: Int, statusCode: Int) {
        debug("onCallDisconnected[$remoteContact, $callId, Status:$statusCode, state:${state.value}]")
        if (state.value !is CallState.Disconnectable) return

        val call = call
        if (call == null) Log.w(TAG, "Call is null!")

        when {
            abto.isIncomingCall(callId) -> pushState(CallState.InDisconnected(this, call))
            else -> pushState(CallState.OutDisconnected(this, call))
        }
    }

    /**
     * Wraps the SIP 503 case for outgoing calls; the message is prefixed with "Destination
     * Unavailable.".
     */
    class DestinationUnreachableException(msg: String) : Exception("Destination Unavailable. $msg")

    /**
     * Direction comes from the tracked call if there is one, else from the SDK. 486 and 487, the
     * standard SIP busy and request-terminated codes, count as an ordinary end when the state is
     * Disconnectable. The outgoing branch also singles out 500 with an invalid URI, and 503. Every
     * other code becomes an error state. requireNotNull throws when no call is tracked.
     */
    override fun onCallError(remoteContact: String, statusCode: Int, message: String) {
        val msg = "$statusCode $remoteContact, $statusCode:$message [call:$call]"
        debug("onCallError: $msg")
        val incomingCall = call?.isIncoming ?: abto.isIncomingCall(abto.activeCallId)
        when {
            incomingCall -> when (statusCode) {
                in 486..487 -> {
                    if (state.value !is CallState.Disconnectable) return
                    pushState(CallState.InDisconnected(this, requireNotNull(call)))
                }
                else -> pushState(CallState.InDisconnectedError(this, requireNotNull(call), RuntimeException("CallError: $msg")))
            }
            else -> when {
                // An invalid-URI 500 clears the stored registration before reporting the error, so
                // the next registration starts fresh.
                statusCode == 500 && message.contains("Sip uri is invalid for call", ignoreCase = true) -> {
                    registrationManager.clearRegistration()
                    pushState(CallState.OutDisconnectedError(this, requireNotNull(call) { "Call is null!" }, RuntimeException("CallError: $msg")))
                }
                statusCode == 503 -> pushState(CallState.OutDisconnectedError(this, requireNotNull(call), DestinationUnreachableException(msg)))
                statusCode in 486..487 -> {
                    if (state.value !is CallState.Disconnectable) return
                    pushState(CallState.OutDisconnected(this, requireNotNull(call)))
                }
                else -> pushState(CallState.OutDisconnectedError(this, requireNotNull(call) { "Call is null!" }, RuntimeException("CallError: $msg")))
            }
        }
    }

    /**
     * Builds the activity intent with the constructor's factory, using the SDK's active call id,
     * and starts it from the application context. arg1 is not used.
     */
    override fun OnIncomingCall(remoteContact: String, arg1: Long) {
        appContext.startActivity(incomingAbtoCallIntent(appContext, remoteContact, abto.activeCallId))
    }

    private fun debug(msg: String) {
        Log.i(TAG, msg)
    }

    private fun debugW(msg: String, e: Throwable? = null) {
        Log.w(TAG, msg, e)
    }

    /**
     * Only logs; hold changes leave the call state unchanged. Values outside the three known cases
     * are logged with their number and name.
     */
    override fun onCallHeld(state: OnCallHeldListener.HoldState) {
        val text = when (state) {
            OnCallHeldListener.HoldState.LOCAL_HOLD -> "Local Hold"
            OnCallHeldListener.HoldState.REMOTE_HOLD -> "Remote Hold"
            OnCallHeldListener.HoldState.ACTIVE -> "Active"
            else -> "onCallHeld:Other -> ${state.value}:${state.name}"
        }
        debug("onCallHeld: $text")
    }

    /**
     * Accepts only 100, 180 and 183, and throws for any other code. Only an outgoing 180 changes
     * state, pushing OutRinging; for example, an outgoing 180 logs "Calling" and pushes
     * OutRinging.
     */
    override fun onRemoteAlerting(accId: Long, statusCode: Int) {
        val incomingCall = abto.isIncomingCall(abto.activeCallId)
        Log.i(TAG, "IsIncomingCall? $incomingCall")

        val status = when (statusCode) {
            100 -> "Trying"
            180 -> if (incomingCall) "Ringing" else "Calling"
            183 -> "Session in progress"
            else -> throw IllegalStateException("Invalid status code $statusCode")
        }
        debug("onRemoteAlerting-status: $status")

        // Lazy, so a missing call throws only on the one path that pushes OutRinging.
        val sipCall by lazy { call ?: throw IllegalArgumentException("Call is null!") }

        when (statusCode) {
            100 -> {
            }
            180 -> when {
                incomingCall -> {
                }
                else -> pushState(CallState.OutRinging(this, sipCall))
            }
            183 -> {
            }
            else -> throw IllegalStateException("Invalid status code $statusCode")
        }
    }

    override fun onToneReceived(tone: Char) {
        debug("DTMF received: $tone")
    }

    /**
     * Disabling the config pushes Disabled and makes the config listener destroy the SDK. After
     * five seconds the settings subscription is disposed and re-created, which fetches and assigns
     * a fresh config.
     */
    fun restartSIP(): Completable {
        return Completable
                .fromAction { config = VoipConfig.Disabled("Restarting…") }
                .delay(5, TimeUnit.SECONDS)
                .doOnComplete {
                    sipDisposable.dispose()
                    sipDisposable = sipObservable
                            .subscribeInfRetryOnError(TAG, "SIP Config updater")
                }
    }

    /**
     * Subscribes at construction and retries forever on error. Disabled configs push a Disabled
     * state even before skipWhile drops the early values. switchMapCompletable disposes the
     * running stage whenever a new distinct config arrives.
     */
    val configListenerDisposable =
            configSubject
                    .distinctUntilChanged()
                    .debugLog(TAG, "Master StateMachine: New Config")
                    .doOnNext { config ->
                        if (config is VoipConfig.Disabled)
                            pushState(CallState.Disabled(this, config.toString()))
                    }
                    .skipWhile(skipUntilConfigKnown)
                    .switchMapCompletable { newConfig ->
                        when (newConfig) {
                            is VoipConfig.Disabled -> {
                                // A Disabled config destroys the SDK and then never completes, so
                                // the stream idles until the next config replaces it.
                                log("abto.destroy()")
                                abto.destroy()
                                Completable.never()
                            }
                            else -> enabledStateMachine
                        }
                    }
                    .subscribeInfRetryOnError(TAG, "New Master StateMachine")

    /**
     * Built once, so every Enabled config re-subscribes the same Completable instead of building a
     * new one.
     */
    private val enabledStateMachine: Completable by lazy { buildEnabledStateMachine() }



    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand called")
        val result = super.onStartCommand(intent, flags, startId)
        if (intent != null && intent.action == "sip.incoming_call") {
            OnIncomingCall("test", startId.toLong())
        }
        return result
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun destroy() {

    }

    /**
     * The four stages chosen by newSIPMasterState. name is the runtime class's simple name and is
     * used in compare's log lines.
     */
    sealed class SIPSMInput {
        internal val name get() = javaClass.simpleName
        abstract val inputs: SIPInputs
        abstract val registration: SDKRegistrationState?

        data class Disabled(
                override val inputs: SIPInputs,
                override val registration: SDKRegistrationState? = null
        ) : SIPSMInput()

        data class NotReady(
                override val inputs: SIPInputs,
                override val registration: SDKRegistrationState? = null
        ) : SIPSMInput()

        data class Registration(
                override val inputs: SIPInputs,
                override val registration: SDKRegistrationState? = null
        ) : SIPSMInput()

        data class Idle(
                override val inputs: SIPInputs,
                override val registration: SDKRegistrationState? = null
        ) : SIPSMInput()
    }

    data class SIPInputs(
            val userChoice: Boolean?,
            val config: VoipConfig,
            val initDone: Boolean? = null,
            val initResult: Pair<OnInitializeListener.InitializeState, String>? = null,
            val net: Boolean? = null,
            val wifi: Boolean? = null
    ) {
        /**
         * Every flag must be exactly true, and the SDK init result must be SUCCESS. A null flag
         * counts as unmet, so NotReady is chosen until each input has reported.
         */
        val registrationRequirements get() = config is VoipConfig.Enabled && initDone == true && initResult?.first == SUCCESS && net == true && wifi == true && userChoice == true
    }

    data class SIPMasterState(
            val config: VoipConfig,
            val initDone: Boolean? = null,
            val initResult: Pair<OnInitializeListener.InitializeState, String>? = null,
            val net: Boolean? = null,
            val wifi: Boolean? = null,
            val registration: SDKRegistrationState? = null)

    companion object {
        internal val TAG = SIPManager::class.java.simpleName
        private const val ACTION_INCOMING_CALL = "INCOMING_ABTO_CALL"

        /**
         * Writes the action and the remote_contact extra that handleIntent reads, plus the call
         * id.
         */
        fun setIncomingCallOnIntent(intent: Intent, remoteContact: String, accId: Int) = intent.setAction(ACTION_INCOMING_CALL).putExtra("remote_contact", remoteContact).putExtra("call_id", accId)
    }

    /**
     * Subscribes at construction and keeps one in-progress log entry as the scan accumulator.
     * InRinging and OutConnecting start the entry, a connected state adds the pickup time, and an
     * end state reports the entry and clears it. Result always holds success here.
     */
    val callLog = state
            .scan(Result.success<CallLogEntry?>(null)) { acc, newState ->
                var response: CallLogEntry? = acc.getOrNull()
                Log.i(TAG, "CALL LOG UPDATER $newState, $acc")
                when (newState) {
                    is CallState.InRejected -> {
                        // These branches need an entry started earlier, because `!!` throws inside
                        // scan otherwise. when takes the first matching branch, so these run
                        // instead of the Disconnected branch.
                        phoneHelper.missedCallEvent(response!!)
                        response = null
                    }
                    is CallState.InMissed -> {
                        phoneHelper.missedCallEvent(response!!, true)
                        response = null
                    }
                    is CallState.Disconnected -> {
                        // With no entry, an In- or OutDisconnected state still logs a zero-length
                        // call for its number; other Disconnected kinds log nothing.
                        if (response == null) {
                            Log.w(TAG, "Call Log", RuntimeException("No entry??"))
                            val direction: CallLogType? = when (newState) {
                                is CallState.InDisconnected -> CallLogType.Incoming
                                is CallState.OutDisconnected -> CallLogType.Outgoing
                                else -> null
                            }
                            if (direction != null) {
                                val call: GenericCall? = when (newState) {
                                    is CallState.InDisconnected -> newState.call
                                    is CallState.OutDisconnected -> newState.call
                                    else -> null
                                }
                                call?.otherNumber?.let {
                                    phoneHelper.pickedUpCallEvent(CallLogEntry(phoneHelper.InternalContact(it), direction, Date(), 0))
                                }
                            }
                        } else {
                            // Duration runs from pickup, or from the entry's creation time if the
                            // call never connected. For example, pickup at 10:00:00 and disconnect
                            // at 10:01:30 give 90 seconds.
                            val start = response.pickupTimestamp ?: DateTimeUtils.toInstant(response.timestamp).atZone(ZoneId.systemDefault()).toOffsetDateTime()
                            val duration = Duration.between(start, OffsetDateTime.now())
                            phoneHelper.pickedUpCallEvent(response.copy(duration = duration.seconds))
                        }
                        response = null
                    }
                    is CallState.InRinging -> response = CallLogEntry(phoneHelper.InternalContact(newState.call.otherNumber), CallLogType.Incoming, Date(), 0)

                    is CallState.OutConnecting -> response = CallLogEntry(phoneHelper.InternalContact(newState.call.otherNumber), CallLogType.Outgoing, Date(), 0)

                    is CallState.InConnected -> response = response?.copy(pickupTimestamp = OffsetDateTime.now()) ?: CallLogEntry(phoneHelper.InternalContact(newState.call.otherNumber), CallLogType.Incoming, Date(), 0)

                    is CallState.OutConnected -> response = response?.copy(pickupTimestamp = OffsetDateTime.now()) ?: CallLogEntry(phoneHelper.InternalContact(newState.call.otherNumber), CallLogType.Outgoing, Date(), 0)

                }

                return@scan Result.success(response)
            }
            .subscribeLogs(TAG, "CallLog")


    /**
     * Starts at false until the first reset sets the constructor's speaker default.
     */
    override val isOnSpeaker = BehaviorSubject.createDefault<Boolean>(false)
    override fun toggleSpeaker() {
        onSpeaker = !onSpeaker
    }

    override val isMuted = BehaviorSubject.createDefault<Boolean>(false)
    override fun toggleMute() {
        muted = !muted
    }

    /**
     * The getter relies on the subject's default value, so it is never null. The setter keeps the
     * subject and the SDK speakerphone in step.
     */
    private var onSpeaker: Boolean
        get() = isOnSpeaker.value!!
        set(value) {
            isOnSpeaker.onNext(value)
            abto.setSpeakerphoneOn(value)
        }

    /**
     * Waits until both settings and token are known. switchMapSingle drops an in-flight fetch when
     * the inputs change, so only the latest config is assigned.
     */
    private val sipObservable = Observables.combineLatest(
            phoneHelper.sipSettings,
            phoneHelper.fcmToken,
            sipSettingsWithFcmToken())
            .skipWhile(skipUntilSipSettingsKnown)
            .skipWhile(skipUntilFcmTokenKnown)
            .switchMapSingle(fetchSipConfig)
            .doOnNext { config = it }

    /**
     * Starts fetching configs at construction; restartSIP replaces this subscription.
     * sipObservable is declared above because properties initialize in order.
     */
    private var sipDisposable =
            sipObservable
                    .subscribeInfRetryOnError(TAG, "SIP Config updater")

    /**
     * Same pattern as onSpeaker: the subject and the SDK microphone mute are updated together.
     */
    private var muted: Boolean
        get() = isMuted.value!!
        set(value) {
            isMuted.onNext(value)
            abto.setMicrophoneMute(value)
        }
}
