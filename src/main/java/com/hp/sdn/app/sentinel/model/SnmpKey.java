package com.hp.sdn.app.sentinel.model;

import com.hp.util.snmp.ConnectionConfig;
import com.hp.util.snmp.SnmpCredentials;

import java.util.Objects;

/**
 * SNMPv3 credentials for reaching the switches: user, authentication and privacy protocols and
 * passwords, timeout (ms) and retries. Keys are equal when user, protocols and passwords are;
 * the entry id, timeout and retries are left out.
 */
public class SnmpKey {

    /** SNMPv3 authentication protocols. */
    public enum AuthType { MD5, SHA }

    /** SNMPv3 privacy protocols. */
    public enum PrivType { DES, AES }

    private final String entryId;
    private final String userName;
    private final String authPassword;
    private final AuthType authType;
    private final String privPassword;
    private final PrivType privType;
    private final int timeout;
    private final int retries;

    private SnmpKey(String entryId, String userName, String authPassword, AuthType authType,
                    String privPassword, PrivType privType, int timeout, int retries) {
        this.entryId = entryId;
        this.userName = userName;
        this.authPassword = authPassword;
        this.authType = authType;
        this.privPassword = privPassword;
        this.privType = privType;
        this.timeout = timeout;
        this.retries = retries;
    }

    public static SnmpKey forSnmpV3(String entryId, String userName, String authPassword, AuthType authType,
                                    String privPassword, PrivType privType, int timeout, int retries) {
        return new SnmpKey(entryId, userName, authPassword, authType, privPassword, privType, timeout, retries);
    }

    /** The authentication protocol of the stored name. */
    public static AuthType getAuthType(String name) {
        return AuthType.valueOf(name);
    }

    /** The privacy protocol of the stored name. */
    public static PrivType getPrivType(String name) {
        return PrivType.valueOf(name);
    }

    public String getEntryId() {
        return entryId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAuthorizationPassword() {
        return authPassword;
    }

    public AuthType getAuthorizationType() {
        return authType;
    }

    public String getPrivacyPassword() {
        return privPassword;
    }

    public PrivType getPrivacyType() {
        return privType;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getRetries() {
        return retries;
    }

    /** The SNMP library's credentials for this key. */
    public SnmpCredentials getSnmpCredentials() {
        return new SnmpCredentials(userName,
                authType == null ? null : SnmpCredentials.AuthProtocol.valueOf(authType.name()), authPassword,
                privType == null ? null : SnmpCredentials.PrivProtocol.valueOf(privType.name()), privPassword);
    }

    /** How to reach the switches with this key: its retries; the agent port is the SNMP library's setting. */
    public ConnectionConfig getConnectionConfig() {
        return new ConnectionConfig(retries);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SnmpKey)) {
            return false;
        }
        SnmpKey k = (SnmpKey) o;
        return Objects.equals(userName, k.userName) && authType == k.authType && privType == k.privType
                && Objects.equals(authPassword, k.authPassword) && Objects.equals(privPassword, k.privPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, authType, privType, authPassword, privPassword);
    }

    /** Names the entry and user; the passwords stay out of logs. */
    @Override
    public String toString() {
        return "SnmpKey[" + entryId + ", " + userName + ", " + authType + "/" + privType + ", " + timeout + "ms x"
                + retries + "]";
    }
}
