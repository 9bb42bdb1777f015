package com.hp.sdn.app.sentinel.transport.impl;

import com.hp.sdn.app.sentinel.api.dm.SnmpService;
import com.hp.sdn.app.sentinel.api.transport.SITunnelConfig;
import com.hp.sdn.app.sentinel.dm.impl.TunnelFactory;
import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.snmp.SnmpDriver;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.util.ip.IpAddress;
import com.hp.util.snmp.command.SnmpError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and removes the GRE tunnels of service insertion over SNMP, through the switch's
 * driver: the same tunnel (key 0xCAFE) that discovery sets up. The caller posts the tunnel
 * events.
 */
public final class SIConfigManager implements SITunnelConfig {

    private static final Logger log = LoggerFactory.getLogger(SIConfigManager.class);

    private final SnmpService snmpSvc;

    private SIConfigManager(SnmpService snmpSvc) {
        this.snmpSvc = snmpSvc;
    }

    /** A tunnel configurator over the given SNMP service. */
    public static SITunnelConfig getInstance(SnmpService snmpSvc, MessageDispatcher md) {
        return new SIConfigManager(snmpSvc);
    }

    @Override
    public Tunnel createTunnel(IpAddress remote, IpAddress local) throws SnmpException {
        Tunnel t = new TunnelFactory(local, remote, null, driver(remote)).getGRETunnel();
        log.info("Created SI tunnel {}", t);
        return t;
    }

    @Override
    public boolean destroyTunnel(Tunnel tunnel) throws SnmpException {
        driver(tunnel.remoteIp()).removeSITunnel(tunnel.localIp(), tunnel.key());
        log.info("Removed SI tunnel {}", tunnel);
        return true;
    }

    /** The switch's driver; no stored credentials fit the switch: SnmpException. */
    private SnmpDriver driver(IpAddress ip) throws SnmpException {
        SnmpDriver d = snmpSvc.getDriver(ip, true);
        if (d == null) {
            throw new SnmpException(SnmpError.UNKNOWN_ERROR);
        }
        return d;
    }
}
