// Plain stand-in of the abto SIP SDK and its PBX (not served).
package org.abtollc.sdk;

public interface OnInitializeListener {
    enum InitializeState { FAIL, SUCCESS }

    void onInitializeState(InitializeState state, String message);
}
