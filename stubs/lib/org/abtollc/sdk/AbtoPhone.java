// Plain stand-in of the abto SIP SDK and its PBX (not served).
// Answers through the listeners the app sets, on the main Looper like the SDK; failRegistrations and the
// remote* methods let a caller (a test) play the PBX and the other side of a call.
package org.abtollc.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class AbtoPhone {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AbtoPhoneCfg config = new AbtoPhoneCfg();
    private OnInitializeListener init;
    private OnRegistrationListener registration;
    private OnCallConnectedListener connected;
    private OnCallDisconnectedListener disconnected;
    private OnCallErrorListener error;
    private OnRemoteAlertingListener alerting;
    private OnIncomingCallListener incoming;
    private OnCallLogAddedListener callLog;
    private boolean registered;
    private int lastCallId, activeCallId = -1, incomingCallId = -1, failStatus;
    private String remote, failText;
    public boolean initialized, speakerOn, muted;
    public String sentTones = "";

    public AbtoPhoneCfg getConfig() { return config; }
    public long getCurrentAccountId() { return config.currentAccountId; }
    public int getActiveCallId() { return activeCallId; }
    public int getActiveCallIdInProgress() { return activeCallId; }
    public boolean isIncomingCall(int callId) { return callId == incomingCallId; }
    public float getMicrophoneLevel() { return 1f; }
    public float getSpeakerLevel() { return 1f; }

    public void setInitializeListener(OnInitializeListener l) { init = l; }
    public void setRegistrationStateListener(OnRegistrationListener l) { registration = l; }
    public void setCallConnectedListener(OnCallConnectedListener l) { connected = l; }
    public void setCallDisconnectedListener(OnCallDisconnectedListener l) { disconnected = l; }
    public void setCallErrorListener(OnCallErrorListener l) { error = l; }
    public void setRemoteAlertingListener(OnRemoteAlertingListener l) { alerting = l; }
    public void setIncomingCallListener(OnIncomingCallListener l) { incoming = l; }
    public void setCallLogAddedListener(OnCallLogAddedListener l) { callLog = l; }
    // This PBX never holds a call, sends tones, or reports network or presence events.
    public void setOnCallHeldListener(OnCallHeldListener l) {}
    public void setToneReceivedListener(OnToneReceivedListener l) {}
    public void setNetworkEventListener(OnNetworkEventListener l) {}
    public void setPresenceListener(OnPresenceListener l) {}

    public void initialize() {
        initialized = true;
        main.post(() -> { if (init != null) init.onInitializeState(OnInitializeListener.InitializeState.SUCCESS, ""); });
    }

    public void destroy() { initialized = registered = false; }

    public void register() {
        long acc = getCurrentAccountId();
        int status = failStatus;
        String text = failText;
        registered = status == 0;
        main.post(() -> {
            if (registration == null) return;
            if (status == 0) registration.onRegistered(acc);
            else registration.onRegistrationFailed(acc, status, text);
        });
    }

    public void unregister() {
        long acc = getCurrentAccountId();
        registered = false;
        main.post(() -> { if (registration != null) registration.onUnRegistered(acc); });
    }

    public int startCall(String number, long accId) throws RemoteException {
        if (!registered) throw new RemoteException("Not registered");
        remote = number;
        return activeCallId = ++lastCallId;
    }

    public void answerCall(int statusCode, boolean video) { remoteAnswer(); }
    public void rejectCall() { endCall(486); }
    public void hangUp() { endCall(200); }
    public void sendTone(char tone) { sentTones += tone; }
    public void setSpeakerphoneOn(boolean on) { speakerOn = on; }
    public void setMicrophoneMute(boolean mute) { muted = mute; }

    /** From now on the PBX answers REGISTER with this status; 0 accepts again. */
    public void failRegistrations(int statusCode, String statusText) {
        failStatus = statusCode;
        failText = statusText;
    }

    public void remoteIncomingCall(String contact) {
        long acc = getCurrentAccountId();
        remote = contact;
        incomingCallId = activeCallId = ++lastCallId;
        main.post(() -> incoming.OnIncomingCall(contact, acc));
    }

    public void remoteAlerting(int statusCode) {
        long acc = getCurrentAccountId();
        main.post(() -> alerting.onRemoteAlerting(acc, statusCode));
    }

    public void remoteAnswer() {
        String r = remote;
        main.post(() -> connected.onCallConnected(r));
    }

    public void remoteHangUp() { endCall(200); }

    public void remoteCallError(int statusCode, String message) {
        String r = remote;
        main.post(() -> error.onCallError(r, statusCode, message));
        endCall(statusCode);
    }

    private void endCall(int statusCode) {
        String r = remote;
        int id = activeCallId;
        activeCallId = -1;
        main.post(() -> {
            disconnected.onCallDisconnected(r, id, statusCode);
            if (callLog != null) callLog.onCallLogAdded(r, statusCode);
        });
    }
}
