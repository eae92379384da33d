/*
 * Carries a guest's PBX settings from the stay check to any listener. A PublishSubject replays
 * nothing, so a subscriber only gets settings published after it subscribes.
 */
package com.zalletra.common.objects

import io.reactivex.subjects.PublishSubject

/** A guest's PBX account, as the server gives it with the guest's stay. */
data class VoiceSettings(
    val ipPBX: String? = null,
    val extension: String? = null,
    val password: String? = null,
    val countryCodesPBX: List<String>? = null,
    val wifiPBX: List<String>? = null,
    val protocol: String? = null
)

object VoiceRepo {
    val newVoiceSettingsPublishSubject: PublishSubject<VoiceSettings> = PublishSubject.create()
}
