// Plain stand-in of the abto SIP SDK and its PBX (not served).
package org.abtollc.sdk;

public interface OnCallDisconnectedListener { void onCallDisconnected(String remoteContact, int callId, int statusCode); }
