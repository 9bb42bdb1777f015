package com.hp.sdn.app.sentinel.net;

import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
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
    private static final String ARP = "/proc/net/arp";
    private static final MacAddress LOOPBACK_MAC = MacAddress.valueOf("00:00:00:00:00:00");

    /** The default gateway: its address and the MAC this host's neighbour table holds for it. */
    public static final class DefaultGateway {
        private final IpAddress ip;
        private final MacAddress mac;

        DefaultGateway(IpAddress ip, MacAddress mac) {
            this.ip = ip;
            this.mac = mac;
        }

        public MacAddress getMac() {
            return mac;
        }

        @Override
        public String toString() {
            return "DefaultGateway[" + ip + " " + mac + "]";
        }
    }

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

    /** The default route's gateway, or null without a default route or a known MAC for it. */
    public static DefaultGateway getGateway() {
        try {
            List<String> routes = Files.readAllLines(Paths.get(ROUTES));
            for (String line : routes.subList(1, routes.size())) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 2 && f[1].equals("00000000")) {
                    // the gateway in hex, least significant byte first
                    int gw = Integer.reverseBytes(Integer.parseUnsignedInt(f[2], 16));
                    IpAddress ip = IpAddress.valueOf(ByteBuffer.allocate(4).putInt(gw).array());
                    for (String arp : Files.readAllLines(Paths.get(ARP))) {
                        String[] a = arp.trim().split("\\s+");
                        if (a.length > 3 && a[0].equals(ip.toShortString()) && !a[2].equals("0x0")) {
                            return new DefaultGateway(ip, MacAddress.valueOf(a[3]));
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            log.debug("No default gateway: {}", e.toString());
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
        // Java reports the loopback interface's all-zero address as none
        return hw != null ? MacAddress.valueOf(hw) : nif != null && nif.isLoopback() ? LOOPBACK_MAC : null;
    }
}
