/*
 * Reads and sets objects on one switch over SNMP through a command processor built from the switch
 * address and the key's credentials and connection settings. Every operation goes through get,
 * walk or set, and each of those goes through request, which refuses work after stop and wraps
 * IOException in SnmpException. A table column is walked into a map from row index to value, and
 * single cells are then read by appending that index to another column's OID.
 */
package com.hp.sdn.app.sentinel.snmp;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.VlanInfo;
import com.hp.util.ip.IpAddress;
import com.hp.util.snmp.SnmpClient;
import com.hp.util.snmp.command.SnmpCommandException;
import com.hp.util.snmp.command.SnmpCommandProcessor;
import com.hp.util.snmp.command.SnmpError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SnmpDriver over SNMPv3 with one switch's credentials; each request waits the key's timeout
 * and makes its retries.
 */
public class DefaultDriver implements SnmpDriver {

    private static final Logger logger = LoggerFactory.getLogger(DefaultDriver.class.getName());

    private final IpAddress ip;
    private final SnmpKey key;
    private final SnmpCommandProcessor scp;
    private volatile boolean stopped;

    public DefaultDriver(IpAddress ip, SnmpKey key, SnmpClient client) throws IOException {
        this.ip = ip;
        this.key = key;
        this.scp = new SnmpCommandProcessor(ip, key.getSnmpCredentials(), key.getConnectionConfig(), client);
    }

    @Override
    public String getSysDescr() throws SnmpException {
        return (String) get(SnmpUtils.SYS_DESCR);
    }

    @Override
    public SnmpKey getDeviceSecInfo() {
        return key;
    }

    @Override
    public boolean isOOBM() throws SnmpException {
        // Calls request rather than get, so a switch without the out-of-band port object yields
        // false instead of NO_SUCH_OBJECT; the port's ifIndex is then compared with the ifIndex of
        // the address this driver talks to.
        Object oobm = request(() -> scp.get(SnmpUtils.OOBM_IF_INDEX, key.getTimeout()));
        return oobm != null && oobm.equals(request(() -> scp.get(SnmpUtils.ipAddressIfIndex(ip), key.getTimeout())));
    }

    @Override
    public List<VlanInfo> getVlans() throws SnmpException {
        List<VlanInfo> vlans = new ArrayList<>();
        walk(SnmpUtils.VLAN_STATIC_NAME)
                .forEach((vid, name) -> vlans.add(new VlanInfo(Integer.parseInt(vid), (String) name)));
        return vlans;
    }

    @Override
    public List<VlanInfo> getLcVlans() throws SnmpException {
        Map<String, Object> names = walk(SnmpUtils.VLAN_STATIC_NAME);
        List<VlanInfo> vlans = new ArrayList<>();
        for (String index : walk(SnmpUtils.VLAN_STATUS).keySet()) {
            // index: time mark, VLAN id
            String vid = index.substring(index.indexOf('.') + 1);
            // An active VLAN with no static name gets an empty name; for example, index "0.10"
            // gives vid "10".
            vlans.add(new VlanInfo(Integer.parseInt(vid), (String) names.getOrDefault(vid, "")));
        }
        return vlans;
    }

    @Override
    public boolean checkIfAggregateInstance() throws SnmpException {
        return walk(SnmpUtils.OF_INSTANCE_NAME).containsValue(SnmpUtils.AGGREGATE_INSTANCE);
    }

    @Override
    public List<Integer> getMemberVlans(DataPathId dpid) throws SnmpException {
        List<Integer> vids = new ArrayList<>();
        for (Map.Entry<String, Object> e : walk(SnmpUtils.OF_INSTANCE_DPID).entrySet()) {
            // Only the first instance with this datapath id is read, because of the break below,
            // so the result is empty when no instance matches.
            if (dpid.equals(DataPathId.valueOf((String) e.getValue()))) {
                // The member list is one comma-separated string; " 10,,20" gives [10, 20] because
                // blanks are skipped and ids are trimmed.
                for (String vid : ((String) get(SnmpUtils.OF_INSTANCE_MEMBER_VLANS + "." + e.getKey())).split(",")) {
                    if (!vid.isBlank()) {
                        vids.add(Integer.valueOf(vid.trim()));
                    }
                }
                break;
            }
        }
        return vids;
    }

    @Override
    public long getSITunnel(IpAddress localIp, long greKey) throws SnmpException {
        Map<String, Object> remotes = walk(SnmpUtils.SI_TUNNEL_REMOTE);
        // The GRE key is cast to int here and again when the row is created, so a later call with
        // the same long key finds that row and returns its index unchanged.
        String index = findTunnel(remotes, localIp, (int) greKey);
        if (index != null) {
            return Long.parseLong(index);
        }
        // A new row takes one past the highest existing index, with a minimum of 1: indexes 1 and
        // 3 give 4, and an empty table gives 1.
        long next = 1;
        for (String i : remotes.keySet()) {
            next = Math.max(next, Long.parseLong(i) + 1);
        }
        // The remote address, the key and the createAndGo status are sent in one set request, so
        // the new row gets its values together with its creation.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(SnmpUtils.SI_TUNNEL_REMOTE + "." + next, localIp);
        row.put(SnmpUtils.SI_TUNNEL_KEY + "." + next, (int) greKey);
        row.put(SnmpUtils.SI_TUNNEL_STATUS + "." + next, SnmpUtils.CREATE_AND_GO);
        set(row);
        logger.info("SI tunnel {} from {} to {} created, key {}", next, ip, localIp, greKey);
        return next;
    }

    @Override
    public boolean removeSITunnel(IpAddress localIp, int greKey) throws SnmpException {
        // Only the status cell is set, to destroy, which removes the row; when no row matches,
        // nothing is sent and false is returned.
        String index = findTunnel(walk(SnmpUtils.SI_TUNNEL_REMOTE), localIp, greKey);
        if (index == null) {
            return false;
        }
        set(Map.of(SnmpUtils.SI_TUNNEL_STATUS + "." + index, SnmpUtils.DESTROY));
        logger.info("SI tunnel {} from {} to {} removed", index, ip, localIp);
        return true;
    }

    @Override
    public int getControllerVlan(IpAddress switchIp) throws SnmpException {
        // Two reads are made: first the ifIndex that IP-MIB gives for the address, then the VLAN
        // id stored for that ifIndex. If either value is missing, get throws NO_SUCH_OBJECT.
        Object ifIndex = get(SnmpUtils.ipAddressIfIndex(switchIp));
        return (Integer) get(SnmpUtils.IF_VLAN_ID + "." + ifIndex);
    }

    @Override
    public void stop() {
        // A request already running is not interrupted; only requests started afterwards fail,
        // with UNKNOWN_ERROR.
        stopped = true;
    }

    /** The index of the tunnel row to {@code localIp} with {@code greKey}, or null. */
    private String findTunnel(Map<String, Object> remotes, IpAddress localIp, int greKey) throws SnmpException {
        // Only rows whose remote address matches cost an extra get of their key cell; a matching
        // row without a key cell throws instead of being skipped.
        for (Map.Entry<String, Object> e : remotes.entrySet()) {
            if (localIp.equals(e.getValue())
                    && Integer.valueOf(greKey).equals(get(SnmpUtils.SI_TUNNEL_KEY + "." + e.getKey()))) {
                return e.getKey();
            }
        }
        return null;
    }

    /** A value the switch must have. */
    private Object get(String oid) throws SnmpException {
        // An absent object comes back as null and is turned into NO_SUCH_OBJECT here, so callers
        // can cast the result without checking for null.
        Object v = request(() -> scp.get(oid, key.getTimeout()));
        if (v == null) {
            throw new SnmpException(SnmpError.NO_SUCH_OBJECT);
        }
        return v;
    }

    private Map<String, Object> walk(String column) throws SnmpException {
        return request(() -> scp.walk(column, key.getTimeout()));
    }

    private void set(Map<String, Object> values) throws SnmpException {
        request(() -> {
            scp.set(values, key.getTimeout());
            return null;
        });
    }

    private interface Request<T> {
        T run() throws IOException;
    }

    private <T> T request(Request<T> r) throws SnmpException {
        if (stopped) {
            throw new SnmpException(SnmpError.UNKNOWN_ERROR);
        }
        try {
            return r.run();
        } catch (IOException e) {
            // The processor's own SNMP error is kept when it reports one, and any other
            // IOException becomes UNKNOWN_ERROR; the cause is attached so that getMessage appends
            // its text.
            SnmpException se = new SnmpException(e instanceof SnmpCommandException
                    ? ((SnmpCommandException) e).getError() : SnmpError.UNKNOWN_ERROR);
            se.initCause(e);
            throw se;
        }
    }
}
