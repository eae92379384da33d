/*
 * Wraps an AbtoPhone SDK instance so the SDK can be configured, its SIP registration changes can
 * be watched as an Rx stream, and its registration can be cleared. The lazy registrationListener
 * installs the SDK's registration callback only when someone first subscribes. All subscribers
 * share that one callback, and it is removed when the stream is cancelled. clearRegistration
 * unregisters and pushes Unregistered(-1) into fakeRegistrationEmitter, which is a separate
 * subject and is not part of registrationListener.
 */
package com.zalletra.voip.abto

import android.os.RemoteException

import com.carlosefonseca.common.extensions.CFDuration
import com.zalletra.voip.abto.SIPRegistrationManager.SDKRegistrationState.*
import com.zalletra.voip.common.trimToNull

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.util.Calendar

import com.jakewharton.rx.replayingShare

import org.abtollc.sdk.AbtoPhone
import org.abtollc.sdk.AbtoPhoneCfg
import org.abtollc.sdk.OnRegistrationListener
import org.abtollc.utils.Log
import org.abtollc.utils.codec.Codec

class SIPRegistrationManager(private val abto: AbtoPhone) {

    /**
     * replayingShare keeps one upstream subscription for all subscribers and hands the most recent
     * state to each new subscriber.
     */
    val registrationListener: Observable<SDKRegistrationState> by lazy {
        Observable.create<SDKRegistrationState> { emitter ->
            log("abto.setRegistrationStateListener(…)")
            // RegistrationInit is emitted before the SDK callback is set, so subscribers get a
            // state even before the SDK reports anything.
            emitter.onNext(RegistrationInit)
            abto.setRegistrationStateListener(object : OnRegistrationListener {
                override fun onRegistrationFailed(accId: Long, statusCode: Int, statusText: String) {
                    com.carlosefonseca.common.utils.Log.r(TAG, "Registration Listener: Registration RegistrationFailed. $statusCode-$statusText")
                    emitter.onNext(RegistrationFailed(accId, statusCode, statusText))
                }

                override fun onRegistered(accId: Long) {
                    val currentAccountId = abto.currentAccountId
                    // This reads the SDK's current account, not the callback's accId. For example,
                    // "<sip:100@host>" becomes "sip:100@host", and it is null when there is no
                    // account config.
                    val acc = abto.config.getAccount(currentAccountId)?.acc_id?.replace("<","")?.replace(">","")
                    com.carlosefonseca.common.utils.Log.r(TAG, "Registration Listener: Registered as '$acc'")
                    emitter.onNext(Registered(accId, acc))
                }

                override fun onUnRegistered(accId: Long) {
                    com.carlosefonseca.common.utils.Log.r(TAG, "Registration Listener: Unregistered")
                    emitter.onNext(Unregistered(accId))
                }

            })
            // Once the shared stream is cancelled, the listener is cleared. A later subscription
            // installs it again and emits RegistrationInit again.
            emitter.setCancellable {
                log("abto.setRegistrationStateListener(null)")
                abto.setRegistrationStateListener(null)
            }
        }.replayingShare()
    }

    /**
     * A PublishSubject does not replay, so subscribers only get events pushed after they
     * subscribe.
     */
    val fakeRegistrationEmitter: PublishSubject<SDKRegistrationState> = PublishSubject.create()

    /** Returns the current account's id without angle brackets, or null if there is no current account. */
    fun getRegisteredUser() = abto.currentAccountId.takeIf { it >= 0 }?.let { abto.config.getAccount(it)?.acc_id?.replace("<","")?.replace(">","") }

    private fun log(msg: String) {
        com.carlosefonseca.common.utils.Log.i(TAG, msg)
    }

    /**
     * Picks TCP or UDP signalling, ranks codecs with GSM at the top (900) and G729 at the bottom
     * (0), and sets a 55-second register timeout, which is 55000 ms.
     */
    fun configure(shouldUseTCP: Boolean) {
        log("abto.config.apply")
        abto.config.run {
            if (shouldUseTCP) {
                setSignallingTransport(AbtoPhoneCfg.SignalingTransportType.TCP)
            } else {
                setSignallingTransport(AbtoPhoneCfg.SignalingTransportType.UDP)
            }

            setCodecPriority(Codec.G729, 0)
            setCodecPriority(Codec.GSM, 900)
            setCodecPriority(Codec.PCMU, 200)
            setCodecPriority(Codec.PCMA, 100)
            setCodecPriority(Codec.H264, 220)
            setCodecPriority(Codec.H263_1998, 210)
            setRegisterTimeout(CFDuration(55, Calendar.SECOND).asMillis.toInt())
            setSipPort(0)
            enableRingtone(false)
        }
        Log.setLogLevel(5)
        Log.setUseFile(true)
    }

    /**
     * Nothing runs until subscription, and a RemoteException from unregister reaches the
     * subscriber as onError.
     */
    fun clearRegistrationCompletable(): Completable = Completable.fromAction { clearRegistration() }

    @Throws(RemoteException::class)
    fun clearRegistration() {
        abto.unregister()
        // This is pushed as soon as unregister returns, without waiting for the SDK's
        // onUnRegistered. It uses -1, the same accId as RegistrationInit.
        fakeRegistrationEmitter.onNext(Unregistered(-1))
    }

    companion object {
        val TAG: String = SIPRegistrationManager::class.java.simpleName
    }

    sealed class SDKRegistrationState(val accId: Long) {
        object RegistrationInit : SDKRegistrationState(-1)
        class Unregistered(accId: Long) : SDKRegistrationState(accId)
        class Registered(accId: Long, val contact: String?) : SDKRegistrationState(accId) {
            override fun toString(): String {
                return "${super.toString()}[$contact]"
            }
        }

        class RegistrationFailed(accId: Long, val statusCode: Int, val statusText: String) : SDKRegistrationState(accId) {
            override fun toString(): String {
                // If statusText is blank, the first element of sipCode(statusCode) is used
                // instead. This gives output such as "RegistrationFailed[403:…]".
                return "${super.toString()}[$statusCode:${statusText.trimToNull() ?: sipCode(statusCode).first}]"
            }
        }

        /**
         * Gives the bare subclass name, so RegistrationInit prints as "RegistrationInit".
         */
        override fun toString(): String {
            return this::class.java.simpleName
        }
    }

    /**
     * Turns a failed registration into an IOException with a message built from its three fields,
     * so it can be thrown or sent as an Rx error.
     */
    data class SIPRegistrationError(val accId: Long, val statusCode: Int, val statusText: String) :
            IOException("RegistrationError[$accId, $statusCode, $statusText]") {

        constructor(failed: RegistrationFailed) : this(failed.accId, failed.statusCode, failed.statusText)
    }
}
