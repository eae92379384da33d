/*
 * Supplies the SIPManager that CallScreenActivity and VoipHelper resolve through Koin.
 */
package com.zalletra.plugins

import com.zalletra.voip.abto.SIPManager

interface VOIPIntegration {
    val sipManager: SIPManager
}
