package com.hp.sdn.app.sentinel.net;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This host's network interfaces: the address and MAC that traffic to a switch leaves from. The
 * team's shared address (null when not teamed) is never chosen.
 */
public final class AddressUtils {

    private static final Logger log = LoggerFactory.getLogger(AddressUtils.class);
    private static final String ROUTES = "/proc/net/route";

    private AddressUtils() {
    }

    /**
     * The local address the route to {@code target} leaves from, with its interface's MAC (null
     * for an interface without one); null when there is no route. A UDP connect only picks the
     * route, it sends nothing.
     */
    public static UniformPair<IpAddress, MacAddress> getOutgoingAddress(IpAddress target, IpAddress teamIp) {
        try (DatagramSocket s = new DatagramSocket()) {
            s.connect(target.toInetAddress(), 53);
            InetAddress local = s.getLocalAddress();
            NetworkInterface nif = NetworkInterface.getByInetAddress(local);
            IpAddress ip = IpAddress.valueOf(local.getAddress());
            return ip.equals(teamIp) ? firstAddress(nif, teamIp) : new UniformPair<>(ip, mac(nif));
        } catch (IOException | RuntimeException e) {
            log.debug("No route to {}: {}", target, e.toString());
            return null;
        }
    }

    /** An address and the MAC of the interface the default route leaves by; null without one. */
    public static UniformPair<IpAddress, MacAddress> getInterfaceBindedToGateway(IpAddress teamIp) {
        try {
            List<String> routes = Files.readAllLines(Paths.get(ROUTES));
            for (String line : routes.subList(1, routes.size())) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 1 && f[1].equals("00000000")) {
                    return firstAddress(NetworkInterface.getByName(f[0]), teamIp);
                }
            }
        } catch (IOException | RuntimeException e) {
            log.debug("No default route: {}", e.toString());
        }
        return null;
    }

    private static UniformPair<IpAddress, MacAddress> firstAddress(NetworkInterface nif, IpAddress teamIp)
            throws SocketException {
        if (nif != null) {
            for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                IpAddress ip = IpAddress.valueOf(a.getAddress());
                if (!a.isLinkLocalAddress() && !ip.equals(teamIp)) {
                    return new UniformPair<>(ip, mac(nif));
                }
            }
        }
        return null;
    }

    private static MacAddress mac(NetworkInterface nif) throws SocketException {
        byte[] hw = nif == null ? null : nif.getHardwareAddress();
        return hw == null ? null : MacAddress.valueOf(hw);
    }
}
