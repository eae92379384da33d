/*
 * Registers a Koin module that provides a single VOIPIntegration whose SIPManager is built from
 * the stored app context, a new AbtoPhone and the t translation function. For an incoming call,
 * the manager is given an intent for CallScreenActivity with FLAG_ACTIVITY_NEW_TASK, which
 * SIPManager.setIncomingCallOnIntent fills with the remote party and call id.
 */
package com.zalletra.voip

import android.content.Intent
import com.carlosefonseca.common.CFApp
import com.zalletra.app.t
import com.zalletra.plugins.VOIPIntegration
import com.zalletra.voip.abto.SIPManager
import org.abtollc.sdk.AbtoPhone
import org.koin.dsl.module.module

val sipModule = module {
    single<VOIPIntegration> { VOIPIntegrationImplementation() }
}

class VOIPIntegrationImplementation : VOIPIntegration {
    /**
     * The manager is built when this object is, so the single binding yields one SIPManager per
     * Koin container.
     */
    override val sipManager = SIPManager(
            phoneHelper = PhoneHelper(),
            onSpeakerValue = false,
            appContext = CFApp.storedContext,
            networkObservable = NetworkObservable(CFApp.storedContext),
            abto = AbtoPhone(),
            translationFunction = ::t,
            incomingAbtoCallIntent = { ctx, remote, callId ->
                SIPManager.setIncomingCallOnIntent(Intent(ctx, CallScreenActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), remote, callId)
            })
}
