/*
 * Gives the SIP phone the app's side: the latest voice settings, the push token, whether the guest
 * wants the phone on, how numbers are shown, and in-memory lists of missed and picked-up calls.
 * NetworkObservable turns Android's connectivity broadcasts into observables of being online and
 * of the current Wi-Fi SSID.
 */
package com.zalletra.voip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.carlosefonseca.common.utils.Log
import com.zalletra.common.objects.VoiceRepo
import com.zalletra.common.objects.VoiceSettings
import com.zalletra.voip.common.*
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import pushservice.PushService

class PhoneHelper : IPhoneHelper {
    /** The latest settings published. */
    override val sipSettings: Observable<VoiceSettings> = BehaviorSubject.create<VoiceSettings>().also { VoiceRepo.newVoiceSettingsPublishSubject.subscribe(it) }
    override val fcmToken: Observable<String> = PushService.token.toObservable()
    /**
     * Starts as true, so the phone counts as wanted until false is pushed.
     */
    override val userChoice: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(true)
    val missedCalls = mutableListOf<CallLogEntry>()
    val pickedUpCalls = mutableListOf<CallLogEntry>()

    /**
     * Takes the user part of a SIP URI: "<sip:301@host>" and "sip:301;transport=tcp" both give
     * "301". A number without "sip:" comes back unchanged.
     */
    override fun getSipDisplayNumber(number: String) = Regex("sip:([^@>;]+)").find(number)?.groupValues?.get(1) ?: number

    override fun InternalContact(number: String) = ContactNumber(number)

    /**
     * missed only picks the word in the log; both kinds go to missedCalls.
     */
    override fun missedCallEvent(entry: CallLogEntry, missed: Boolean) {
        Log.i("PhoneHelper", "${if (missed) "Missed" else "Rejected"} call: $entry")
        missedCalls += entry
    }

    override fun pickedUpCallEvent(entry: CallLogEntry) {
        Log.i("PhoneHelper", "Call: $entry")
        pickedUpCalls += entry
    }
}

/** Follows Android's connectivity broadcasts. */
@Suppress("DEPRECATION")
class NetworkObservable(private val context: Context) : NetworkObservableInterface {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Each subscriber registers its own receiver, which is unregistered when that subscriber
     * disposes, and a failing unregister is swallowed. startWith emits at once, so the current
     * state is read without waiting for a broadcast.
     */
    private val changes = Observable.create<Unit> { emitter ->
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = emitter.onNext(Unit)
        }
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        emitter.setCancellable { runCatching { context.unregisterReceiver(receiver) } }
    }.startWith(Unit)

    /**
     * Emits only when the online state flips, such as true after false.
     */
    override val isConnected: Observable<Boolean> = changes.map { connectivity.activeNetworkInfo?.isConnected == true }.distinctUntilChanged()

    /**
     * Android reports the SSID in quotes, which are trimmed here. The pair is emitted on every
     * connectivity change, not only when the SSID differs, and the SSID is null when there is no
     * connection info.
     */
    override fun isConnectedToWifi(ssids: List<String>) = changes.map { ssids to wifi.connectionInfo?.ssid?.trim('"') }
}
