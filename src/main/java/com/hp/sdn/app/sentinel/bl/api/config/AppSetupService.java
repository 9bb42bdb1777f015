package com.hp.sdn.app.sentinel.bl.api.config;

import com.hp.sdn.app.sentinel.model.SetupInfo;

/**
 * The setup wizard: reports how far setup has come and applies one step's settings.
 */
public interface AppSetupService {

    SetupInfo getSetupInfo();

    /** Applies the step's settings; refused when the application is not licensed. */
    void updateSetupStep(SetupInfo setupInfo);
}
