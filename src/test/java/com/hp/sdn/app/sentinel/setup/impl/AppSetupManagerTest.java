/*
 * Each test starts the launched application on a new temporary data directory and takes the setup
 * service from it. The first test shows that the setup step follows stored settings. It is
 * NOT_CONFIGURED at first, TIPPING_POINT once a TippingPoint config is saved, and SNMP once an
 * SNMP key is added, which the setup info then lists. The second test shows that updating the
 * setup step without a licence throws NotLicensedException and leaves the TippingPoint config
 * unset.
 */
package com.hp.sdn.app.sentinel.setup.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.bl.api.config.AppSetupService;
import com.hp.sdn.app.sentinel.exceptions.NotLicensedException;
import com.hp.sdn.app.sentinel.model.SetupInfo;
import com.hp.sdn.app.sentinel.model.SetupStep;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.launcher.Launcher;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppSetupManagerTest {

    private AppSetupService setup;

    @Before
    public void start() throws Exception {
        Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", Files.createTempDirectory("sentinel").toString())));
        setup = Launcher.service(AppSetupService.class);
    }

    @After
    public void stop() {
        Launcher.stop();
    }

    @Test
    public void setupStepFollowsStoredSettings() {
        assertEquals(SetupStep.NOT_CONFIGURED, setup.getSetupInfo().getSetupStep());
        // Saved through the TippingPoint service: the fetch from this closed port fails and is logged.
        Launcher.service(TippingPointService.class).setTpConfig(new TippingPointConfig("127.0.0.1", 1, "u", "p"));
        assertEquals(SetupStep.TIPPING_POINT, setup.getSetupInfo().getSetupStep());
        // An SNMPv3 key with SHA authentication and AES privacy.
        SnmpKey key = SnmpKey.forSnmpV3("k1", "admin", "auth-secret", SnmpKey.AuthType.SHA, "priv-secret",
                SnmpKey.PrivType.AES, 1000, 1);
        Launcher.service(DeviceManagement.class).addDeviceSecurityInfo(key);
        SetupInfo info = setup.getSetupInfo();
        assertEquals(SetupStep.SNMP, info.getSetupStep());
        // The setup info lists exactly the one key that was added.
        assertEquals(List.of(key), info.getDevSecInfoList());
    }

    @Test
    public void updateIsRefusedWhileUnlicensed() {
        TippingPointConfig cfg = new TippingPointConfig("127.0.0.1", 1, "u", "p");
        try {
            // Carries a TippingPoint config, which must not be stored when the licence check
            // refuses.
            setup.updateSetupStep(new SetupInfo(SetupStep.TIPPING_POINT, cfg, List.of()));
            fail("expected the licence check to refuse");
        } catch (NotLicensedException e) {
            // The refused update left no required TippingPoint values set.
            assertFalse(Launcher.service(TippingPointService.class).getTpConfig().areRequiredValuesSet());
        }
    }
}
