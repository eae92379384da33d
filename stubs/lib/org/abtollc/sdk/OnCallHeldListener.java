// Plain stand-in of the abto SIP SDK and its PBX (not served).
package org.abtollc.sdk;

public interface OnCallHeldListener {
    enum HoldState {
        ACTIVE(0), LOCAL_HOLD(1), REMOTE_HOLD(2);
        public final int value;
        HoldState(int value) { this.value = value; }
    }

    void onCallHeld(HoldState state);
}
