// Plain stand-in of the abto SIP SDK and its PBX (not served).
package org.abtollc.sdk;

public interface OnRegistrationListener {
    void onRegistrationFailed(long accId, int statusCode, String statusText);
    void onRegistered(long accId);
    void onUnRegistered(long accId);
}
