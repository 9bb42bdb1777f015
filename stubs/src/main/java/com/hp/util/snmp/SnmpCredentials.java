// Stand-in for the controller's SNMP library (com.hp.util.snmp): SNMPv3 user-based security
// credentials, as an SNMP4J USM user. The security level follows from the protocols given
// (authPriv, authNoPriv or noAuthNoPriv).
package com.hp.util.snmp;

import java.util.Objects;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public final class SnmpCredentials {

    /** Authentication protocols. */
    public enum AuthProtocol { MD5, SHA }

    /** Privacy protocols (AES: AES-128). */
    public enum PrivProtocol { DES, AES }

    static {
        // SNMP4J no longer enables the older protocols by default.
        SecurityProtocols p = SecurityProtocols.getInstance();
        p.addAuthenticationProtocol(new AuthMD5());
        p.addAuthenticationProtocol(new AuthSHA());
        p.addPrivacyProtocol(new PrivDES());
        p.addPrivacyProtocol(new PrivAES128());
    }

    private final String userName;
    private final AuthProtocol auth;
    private final String authPassword;
    private final PrivProtocol priv;
    private final String privPassword;

    public SnmpCredentials(String userName, AuthProtocol auth, String authPassword, PrivProtocol priv,
                           String privPassword) {
        this.userName = userName;
        this.auth = auth;
        this.authPassword = authPassword;
        this.priv = priv;
        this.privPassword = privPassword;
    }

    public String getUserName() {
        return userName;
    }

    /** SNMP4J's security level for these credentials. */
    public int securityLevel() {
        return auth == null ? SecurityLevel.NOAUTH_NOPRIV : priv == null ? SecurityLevel.AUTH_NOPRIV
                : SecurityLevel.AUTH_PRIV;
    }

    /** The SNMP4J user, not yet localized to an engine. */
    public UsmUser usmUser() {
        OID a = auth == null ? null : auth == AuthProtocol.MD5 ? AuthMD5.ID : AuthSHA.ID;
        OID p = auth == null || priv == null ? null : priv == PrivProtocol.DES ? PrivDES.ID : PrivAES128.ID;
        return new UsmUser(new OctetString(userName), a, a == null ? null : new OctetString(authPassword), p,
                p == null ? null : new OctetString(privPassword));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SnmpCredentials)) {
            return false;
        }
        SnmpCredentials c = (SnmpCredentials) o;
        return Objects.equals(userName, c.userName) && auth == c.auth && priv == c.priv
                && Objects.equals(authPassword, c.authPassword) && Objects.equals(privPassword, c.privPassword);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, auth, priv, authPassword, privPassword);
    }
}
