package com.hp.sdn.app.sentinel.api.dm;

import com.hp.sdn.app.sentinel.model.DisabledEntity;
import com.hp.sdn.app.sentinel.model.GlobalConfs;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.NicInfo;
import com.hp.sdn.app.sentinel.model.QuarantineProps;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.security.GeneralSecurityException;
import java.util.List;

/** Smallest version for CachedRepository (issue 5b writes the full type). */
public interface NorthernLightDbService {

    List<SnmpKey> getAllDeviceSNMPCred() throws ConnectionException, GeneralSecurityException;

    QuarantineProps findQuarantineProps() throws ConnectionException;

    NicInfo getNicInfo() throws ConnectionException;

    boolean getSiGlobalConf() throws ConnectionException;

    List<DisabledEntity> getAllDisabledEntities() throws ConnectionException;

    String getGlobalConf(GlobalConfs conf);

    List<NetworkDevice> loadAllDevices() throws ConnectionException;
}
