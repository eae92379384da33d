/*
 * Contracts between the app and a phone backend. VoipInterface exposes the phone's state and
 * offered features as observables, holds its config and acts on a GenericCall. IPhoneHelper
 * supplies app-side inputs and receives call log events. NetworkObservableInterface reports
 * connectivity.
 */
package com.zalletra.voip.common

import android.content.Intent
import com.zalletra.common.objects.VoiceSettings
import io.reactivex.Observable
import io.reactivex.Single

interface VoipInterface {
    val state: Observable<CallState>
    var config: VoipConfig
    /**
     * CallScreenActivity shows a button only while its feature is in the latest list.
     */
    val features: Observable<List<VoipFeature>>
    val registeredUser: String?
    fun dial(number: ContactNumber): Single<Boolean>
    fun answer(call: GenericCall)
    fun reject(call: GenericCall)
    fun disconnectIncomingCall(call: GenericCall)
    fun disconnectOutgoingCall(call: GenericCall)
    fun sendDigits(call: GenericCall, digits: String)
    fun onFinish()
    /**
     * CallScreenActivity passes its launching and later intents here and only logs a failure.
     */
    fun handleIntent(intent: Intent?): Single<Boolean>
    val isOnSpeaker: Observable<Boolean>
    fun toggleSpeaker()
    val isMuted: Observable<Boolean>
    fun toggleMute()
    fun destroy()
}

interface GenericCall {
    val isIncoming: Boolean
    val otherNumber: String
}

enum class VoipFeature { Dial, Answer, Reject, HangUp, Speaker, Mute, Digits }

interface IPhoneHelper {
    val sipSettings: Observable<VoiceSettings>
    val fcmToken: Observable<String>
    /** Whether the guest wants the phone on. */
    val userChoice: Observable<Boolean>
    fun getSipDisplayNumber(number: String): String
    fun InternalContact(number: String): ContactNumber
    /**
     * Without missed, PhoneHelper logs the call as rejected.
     */
    fun missedCallEvent(entry: CallLogEntry, missed: Boolean = false)
    fun pickedUpCallEvent(entry: CallLogEntry)
}

interface NetworkObservableInterface {
    val isConnected: Observable<Boolean>
    /** Emits the required SSIDs with the SSID of the Wi-Fi the device is on. */
    fun isConnectedToWifi(ssids: List<String>): Observable<Pair<List<String>, String?>>
}
