// Plain stand-in of the abto SIP SDK and its PBX (not served).
// Keeps the accounts and what the PBX reads; codecs, port, timeout and ringtone are taken as they come.
package org.abtollc.sdk;

import java.util.ArrayList;
import java.util.List;
import org.abtollc.utils.codec.Codec;

public class AbtoPhoneCfg {
    public enum SignalingTransportType {
        UDP(0), TCP(1);
        public final int value;
        SignalingTransportType(int value) { this.value = value; }
    }

    public static class Account {
        public String sipDomain, username, password, contactDetails, acc_id;
        public Integer transport;
    }

    private final List<Account> accounts = new ArrayList<>();
    long currentAccountId = -1;
    private SignalingTransportType transport = SignalingTransportType.UDP;
    private String contactDetails = "", userAgent;

    public void setSignallingTransport(SignalingTransportType type) { transport = type; }
    public void setContactDetails(String details) { contactDetails = details; }
    public void setUserAgent(String agent) { userAgent = agent; }
    public String getUserAgent() { return userAgent; }
    public String getContactDetailsUri() { return contactDetails; }

    public long addAccount(String domain, String proxy, String user, String password, String authId,
                           String displayName, int expire, boolean presence, boolean makeCurrent) {
        Account acc = new Account();
        acc.sipDomain = domain;
        acc.username = user;
        acc.password = password;
        acc.transport = transport.value;
        acc.contactDetails = contactDetails;
        acc.acc_id = "<sip:" + user + "@" + domain + ">";
        accounts.add(acc);
        if (makeCurrent) currentAccountId = accounts.size() - 1;
        return accounts.size() - 1;
    }

    public Account getAccount(long id) { return id >= 0 && id < accounts.size() ? accounts.get((int) id) : null; }
    public String getAccountDomain(long id) { return id >= 0 && id < accounts.size() ? accounts.get((int) id).sipDomain : ""; }
    public void setCodecPriority(Codec codec, int priority) {}
    public void setRegisterTimeout(int millis) {}
    public void setSipPort(int port) {}
    public void enableRingtone(boolean enable) {}
}
