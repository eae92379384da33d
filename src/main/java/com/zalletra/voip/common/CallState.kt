/*
 * States of the phone, each holding the VoipInterface it belongs to. Marker interfaces group them.
 * Disconnectable marks a ringing, connecting or connected call, which pushUnlessInCall keeps in
 * place and the call screen shows as calling or connected. Disconnected and DisconnectedError mark
 * ended calls, and the error states carry their cause.
 */
package com.zalletra.voip.common

abstract class CallState(val voip: VoipInterface) {
    /** A call that can still end. */
    interface Disconnectable
    /**
     * Implemented by calls that ended normally: hung up, rejected or missed.
     */
    interface Disconnected
    /**
     * Implemented by calls that ended in failure, with that failure as e.
     */
    interface DisconnectedError {
        val e: Throwable
    }

    /**
     * Logs show only the class name, such as "InRinging"; Disabled adds its description.
     */
    override fun toString(): String = javaClass.simpleName

    class Disabled(voip: VoipInterface, val description: String) : CallState(voip) {
        override fun toString() = "Disabled($description)"
    }

    class NotReady(voip: VoipInterface, val cause: String) : CallState(voip)
    class RegistrationError(voip: VoipInterface, val config: VoipConfig.Enabled, val e: Throwable) : CallState(voip)

    class Idle(voip: VoipInterface) : CallState(voip)
    class OutConnecting(voip: VoipInterface, val call: GenericCall) : CallState(voip), Disconnectable
    class OutRinging(voip: VoipInterface, val call: GenericCall) : CallState(voip), Disconnectable
    class OutConnected(voip: VoipInterface, val call: GenericCall) : CallState(voip), Disconnectable
    /**
     * call may be null here, unlike in the other outgoing states.
     */
    class OutDisconnected(voip: VoipInterface, val call: GenericCall?) : CallState(voip), Disconnected
    class OutDisconnectedError(voip: VoipInterface, val call: GenericCall, override val e: Throwable) : CallState(voip), DisconnectedError
    class InRinging(voip: VoipInterface, val call: GenericCall) : CallState(voip), Disconnectable
    class InConnecting(voip: VoipInterface, val call: GenericCall) : CallState(voip), Disconnectable
    class InConnected(voip: VoipInterface, val call: GenericCall) : CallState(voip), Disconnectable
    class InDisconnected(voip: VoipInterface, val call: GenericCall?) : CallState(voip), Disconnected
    class InDisconnectedError(voip: VoipInterface, val call: GenericCall, override val e: Throwable) : CallState(voip), DisconnectedError
    class InRejected(voip: VoipInterface, val call: GenericCall) : CallState(voip), Disconnected
    class InMissed(voip: VoipInterface, val call: GenericCall) : CallState(voip), Disconnected
}
