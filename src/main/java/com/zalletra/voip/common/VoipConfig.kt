/*
 * Phone configuration, either Disabled with a reason or Enabled with the SIP account. Also the
 * contact and call log types the phone reports.
 */
package com.zalletra.voip.common

import java.util.Date
import org.threeten.bp.OffsetDateTime

sealed class VoipConfig {
    data class Disabled(val description: String = "Disabled") : VoipConfig()
    /**
     * Every field defaults to null, so Enabled() holds no account and isFilled rejects it.
     */
    data class Enabled(
            val domain: String? = null,
            val user: String? = null,
            val password: String? = null,
            val countryCodes: List<String>? = null,
            val requiredWifis: List<String>? = null,
            val protocol: String? = null,
            val notificationToken: String? = null
    ) : VoipConfig() {
        /**
         * The check ignores case: "tcp" gives true, "UDP" gives false, and a null protocol gives
         * null.
         */
        val sipTcpTransport: Boolean? get() = protocol?.let { it.equals("TCP", true) }
    }
}

/**
 * True only when domain, user and password are all non-blank; a password of spaces gives false.
 */
fun isFilled(config: VoipConfig.Enabled): Boolean = listOf(config.domain, config.user, config.password).none { it.isNullOrBlank() }

enum class ContactType { Internal, External }

/**
 * Contacts are Internal unless told otherwise.
 */
data class ContactNumber(val internalNumber: String, val type: ContactType = ContactType.Internal)

enum class CallLogType { Incoming, Outgoing }

data class CallLogEntry(
        val contact: ContactNumber,
        val type: CallLogType,
        val timestamp: Date,
        val duration: Long,
        val pickupTimestamp: OffsetDateTime? = null
)
