/*
 * Checks that quarantine settings given to dm reach the ACL flows of every connected datapath and
 * are saved to the database. Each ACL flow is reduced to the last octet of its IPv4 destination so
 * that rule sets can be compared as small string sets. The saved record is read through
 * NorthernLightDbService, and because it is saved only after the rules are sent, waiting on its
 * TTL marks the end of an update.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import static org.junit.Assert.assertEquals;

import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.api.dm.NorthernLightDbService;
import com.hp.sdn.app.sentinel.model.QuarantineProps;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo.ResponseType;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo.ServerType;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.IpAddress;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

public class QuarantinePropsTest extends DeviceTestBase {

    /**
     * Builds addresses in one /24 from their last octets; calling ips() with no arguments gives an
     * empty set.
     */
    private static Set<IpAddress> ips(String... last) {
        return Stream.of(last).map(n -> IpAddress.valueOf("192.0.2." + n)).collect(Collectors.toSet());
    }

    private Set<String> aclTargets(DataPathInfo dp) {
        // The regular expression keeps only the digits after the IPV4_DST prefix, so a flow ending
        // in .4, becomes "4".
        return flows(dp, ACL).stream().map(f -> f.replaceAll(".*IPV4_DST=192\\.0\\.2\\.(\\d+).*", "$1"))
                .collect(Collectors.toSet());
    }

    /** The settings as stored; the handler stores them after it has sent the ACL rules. */
    private static QuarantineProps stored() {
        try {
            return Launcher.service(NorthernLightDbService.class).findQuarantineProps();
        } catch (ConnectionException e) {
            // Wrapped in an unchecked exception so callers such as the await conditions don't have
            // to declare ConnectionException.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void newSettingsReachEveryDatapathAndTheDatabase() {
        DataPathInfo a = ovs(1);
        DataPathInfo b = ovs(2);
        connect(a, b);

        QuarantinePropsInfo redirect = new QuarantinePropsInfo(IpAddress.valueOf("192.0.2.1"),
                IpAddress.valueOf("192.0.2.2"), ips("3", "4"), ResponseType.REDIRECT, ServerType.EXTERNAL, 60);
        dm.setQuarantinePropsInfo(redirect);
        // The redirect addresses 1 and 2 and the allowed addresses 3 and 4 must all appear; b is
        // awaited first, then a is asserted directly.
        await(() -> aclTargets(b).equals(Set.of("1", "2", "3", "4")));
        assertEquals(Set.of("1", "2", "3", "4"), aclTargets(a));
        // stored() returns null until the first settings are saved, hence the null check before
        // getTtl.
        await(() -> stored() != null && stored().getTtl() == 60);

        QuarantinePropsInfo nxdomain = new QuarantinePropsInfo(IpAddress.valueOf("192.0.2.1"),
                IpAddress.valueOf("192.0.2.2"), ips("4", "5"), ResponseType.NXDOMAIN, ServerType.INTERNAL, 30);
        dm.setQuarantinePropsInfo(nxdomain);
        // Waiting for TTL 30 marks the second update as done; only the allowed 4 and 5 keep rules,
        // so the rules for 1, 2 and 3 must have been removed.
        await(() -> stored().getTtl() == 30);
        assertEquals(Set.of("4", "5"), aclTargets(a));
        assertEquals(Set.of("4", "5"), aclTargets(b));
        assertEquals(nxdomain.toDebugString(), dm.getQuarantinePropsInfo().toDebugString());
        assertEquals(ips("4", "5"), stored().getAllowedIps());
        assertEquals(ResponseType.NXDOMAIN, stored().getResType());
    }

    @Test
    public void swappedRedirectAddressesKeepTheirRules() {
        DataPathInfo a = ovs(1);
        DataPathInfo b = ovs(2);
        connect(a, b);

        dm.setQuarantinePropsInfo(new QuarantinePropsInfo(IpAddress.valueOf("192.0.2.9"),
                IpAddress.valueOf("192.0.2.10"), ips(), ResponseType.REDIRECT, ServerType.EXTERNAL, 60));
        await(() -> aclTargets(b).equals(Set.of("9", "10")));
        // Swapping the two redirect addresses leaves the same pair, so once TTL 30 is stored the
        // rules for 9 and 10 must still be on both datapaths.
        dm.setQuarantinePropsInfo(new QuarantinePropsInfo(IpAddress.valueOf("192.0.2.10"),
                IpAddress.valueOf("192.0.2.9"), ips(), ResponseType.REDIRECT, ServerType.EXTERNAL, 30));
        await(() -> stored().getTtl() == 30);
        assertEquals(Set.of("9", "10"), aclTargets(a));
        assertEquals(Set.of("9", "10"), aclTargets(b));
    }
}
