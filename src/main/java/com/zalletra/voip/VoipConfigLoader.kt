/*
 * Turns entity settings into a VoipConfig wrapped in a Single: a Disabled config with a reason
 * when enablePBX is false, otherwise an Enabled config with default arguments.
 */
package com.zalletra.voip

import com.zalletra.app.EntitySettingsStatus
import com.zalletra.voip.common.VoipConfig
import io.reactivex.Single

object VoipConfigLoader {
    fun loadConfig(entitySettings: EntitySettingsStatus.EntitySettings): Single<VoipConfig> = when {
        !entitySettings.appConfig.voiceConfiguration.enablePBX -> {
            Single.just(VoipConfig.Disabled("Not Enabled in the setting"))
        }
        else -> Single.just(VoipConfig.Enabled())
    }
}
