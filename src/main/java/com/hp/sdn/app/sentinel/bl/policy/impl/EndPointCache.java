package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.sdn.app.sentinel.bl.api.policy.EndPoint;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.util.TimeUtils;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * This class is used to store the end points in hash maps which may be used elsewhere. They help to abstract the details of different
 * collections being used so that an interface may be exposed to the calling classes.
 */
public class EndPointCache {
    
    // stores the end points seen by SENTINEL
    private final ConcurrentMap<EndPointId, EndNode> endPoints = new ConcurrentHashMap<>(250);
    
    //list of known hosts that should be exempted from any action
    private final ConcurrentMap<IpAddress, Boolean> exceptionHosts= new ConcurrentHashMap<>(16,0.7f,4);

    //list of disabled or quarantined hosts
    private final ConcurrentMap<EndPointId, EndNode> disabledEp= new ConcurrentHashMap<>();

    //list of disabled or quarantined hosts that need to be released after a timeout
    private final ConcurrentMap<EndPointId,Long> resumeMap= new ConcurrentHashMap<>(16,0.7f,4);
    TimeUtils tu = TimeUtils.getInstance();
    /**
     * Creates a EndNode object for the mac and ip address
     * @param mac the MAC address of the end point
     * @param ip The IP address of the end point
     * @return the new (or existing) EndNode object
     */
    EndNode getOrCreateEndNode(final MacAddress mac, final IpAddress ip) {
        // Two threads racing on the same id both get the one node that putIfAbsent stored. The
        // losing thread's new node is discarded.
        final EndPointId epid=new EndPointId(mac,ip);
        EndNode ep = endPoints.get(epid);
        if (null == ep) {
            final EndNode nep = new EndNode(epid);
            ep=endPoints.putIfAbsent(epid, nep);
            if (null == ep){
                ep=nep;
            }
        }
        return ep;
    }
    
    /**
     * Same race handling as above. ts is used only when this call creates the node.
     */
    EndNode getOrCreateEndNode(final MacAddress mac, final IpAddress ip, long ts) {
        final EndPointId epid=new EndPointId(mac,ip);
        EndNode ep = endPoints.get(epid);
        if (null == ep) {
            final EndNode nep = new EndNode(epid,ts);
            ep=endPoints.putIfAbsent(epid, nep);
            if (null == ep){
                ep=nep;
            }
        }
        return ep;
    }

    public EndPoint getEndNode(EndPointId epid){
        return endPoints.get(epid);
    }

    public Map<IpAddress, Boolean> getExceptionHosts() {
        return exceptionHosts;
    }

    /**
     * Returns the live map, and callers add and remove entries in it directly.
     */
    public ConcurrentMap<EndPointId,EndNode> getDisabledEndPointMap() {
        return disabledEp;
    }

    /**
     * timeout is an absolute eviction time in milliseconds, not a duration. A second call for the
     * same id replaces the earlier time.
     */
    public void addToResumeMap(EndNode en, long timeout){
        resumeMap.put(en.id(), timeout);
    }
    public void removeFromResumeMap(EndPointId eid){
        resumeMap.remove(eid);
    }
    public Set<EndPointId> prune(){
        Long now=tu.currentTimeMillis();
        // The result is a private HashMap-backed set, used only by the caller.
        Set<EndPointId> evicted = Collections.newSetFromMap(new HashMap<EndPointId, Boolean>());
        for (EndPointId eid:resumeMap.keySet()){
            Long evictionTime=resumeMap.get(eid);
            // The entry may be removed between keySet() and get(), for example by
            // removeFromResumeMap, so null is skipped.
            if (evictionTime != null){
                // The comparison is strict: an entry is evicted only once now is past its time,
                // not when it is equal.
                // Removed only if unchanged, so a later time set meanwhile is kept.
                if (now>evictionTime && resumeMap.remove(eid, evictionTime)){
                    evicted.add(eid);
                }
            }
        }
        return evicted;
    }

}
