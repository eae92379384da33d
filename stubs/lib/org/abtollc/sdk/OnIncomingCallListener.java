// Plain stand-in of the abto SIP SDK and its PBX (not served).
package org.abtollc.sdk;

public interface OnIncomingCallListener { void OnIncomingCall(String remoteContact, long accId); }
