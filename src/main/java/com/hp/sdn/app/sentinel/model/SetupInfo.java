/*
 * Carries one snapshot of the setup wizard. The step, TippingPoint settings and SNMP key list are
 * fixed at construction, while the SNMP step flag starts false and can only be set afterwards.
 */
package com.hp.sdn.app.sentinel.model;

import java.util.List;

/**
 * The setup wizard's state: its step, the TippingPoint settings and the device SNMP credentials.
 */
public class SetupInfo {

    private final SetupStep setupStep;
    private final TippingPointConfig tpInfo;
    private final List<SnmpKey> devSecInfoList;
    private boolean snmpStepStatus;

    public SetupInfo(SetupStep setupStep, TippingPointConfig tpInfo, List<SnmpKey> devSecInfoList) {
        this.setupStep = setupStep;
        this.tpInfo = tpInfo;
        // The list is stored as given, so the caller's later changes to it show through the
        // getter.
        this.devSecInfoList = devSecInfoList;
    }

    public SetupStep getSetupStep() {
        return setupStep;
    }

    public TippingPointConfig getTpInfo() {
        return tpInfo;
    }

    public List<SnmpKey> getDevSecInfoList() {
        return devSecInfoList;
    }

    public void setSnmpStepStatus(boolean snmpStepStatus) {
        this.snmpStepStatus = snmpStepStatus;
    }
}
