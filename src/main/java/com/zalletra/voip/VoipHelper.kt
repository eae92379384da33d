/*
 * Gives code outside Koin the voice managers, each resolved from Koin on every read, and restarts
 * the SIP phone.
 */
package com.zalletra.voip

import com.carlosefonseca.common.extensions.subscribeErrors
import com.zalletra.plugins.VOIPIntegration
import com.zalletra.voip.abto.SIPManager
import org.koin.standalone.KoinComponent
import org.koin.standalone.get

enum class VoipStatus { NoCheckin, Ready, NotSetup, Disabled }

object VoipHelper : KoinComponent {
    val voipManager: VoipManager get() = get()

    val sipManager: SIPManager get() = get<VOIPIntegration>().sipManager

    fun reset() {
        // Subscribes to the restart and only logs its errors under the VoipHelper tag.
        sipManager.restartSIP().subscribeErrors("VoipHelper", "reset")
    }
}
