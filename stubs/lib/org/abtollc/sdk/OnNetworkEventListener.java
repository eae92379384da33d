// Plain stand-in of the abto SIP SDK and its PBX (not served).
package org.abtollc.sdk;

public interface OnNetworkEventListener { void onNetworkEvent(String event); }
