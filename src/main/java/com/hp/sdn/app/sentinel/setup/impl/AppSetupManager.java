/*
 * Reports and applies the state of the application's setup steps, which cover the TippingPoint
 * configuration and the device SNMP credentials. getSetupInfo works out the current step and keeps
 * a persisted boolean for the SNMP step in the configuration obtained at activation.
 * updateSetupStep applies a submitted step only when licensed, and it refuses to add SNMP
 * credentials when any already exist. activate must run before getSetupInfo, because
 * propertyManager is set only there.
 */
package com.hp.sdn.app.sentinel.setup.impl;

import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.bl.api.config.AppSetupService;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.exceptions.NotLicensedException;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.model.SetupInfo;
import com.hp.sdn.app.sentinel.model.SetupStep;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.sins.dd.SnmpKeyService;

import java.util.List;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class AppSetupManager implements AppSetupService {
	private final static Logger logger = LoggerFactory.getLogger(AppSetupManager.class.getName());
	ConfigProperties propertyManager;
	
	@Reference
	ApplicationContext appctx;
	
	@Reference
	LicensingService licenseManager;
	
	@Reference
	TippingPointService tpManager;

	@Reference
	DeviceManagement deviceManager;
	
	@Reference
	SnmpKeyService ksvc;
	
	private static final String SNMP_SET = "setup.snmpstatus";
	
	private static final String E_SNMPDATA_EXISTS = "Cannot process data from App Setup, SNMP credentials already exists";
	
	/**
	 * Per-instance copy of the persisted SNMP-step flag. Each call to getSetupInfo overwrites it
	 * from the configuration.
	 */
	private boolean snmpStatus;
	
	@Activate 
	protected void activate(){
		// Later reads and commits of the SNMP-step property go through this configuration object.
		propertyManager = appctx.config();
		logger.info(" activated");
	}
	
	public SetupInfo getSetupInfo() {
		snmpStatus = propertyManager.getBoolean(SNMP_SET, false);
    	logger.debug("Property {} read from db is {}", SNMP_SET, snmpStatus);
		SetupStep setupStep = SetupStep.NOT_CONFIGURED;
		TippingPointConfig tpInfo = tpManager.getTpConfig();
		// The step rises from NOT_CONFIGURED to TIPPING_POINT once the configuration has its
		// required values. Any existing credentials then raise it to SNMP, even without a
		// TippingPoint configuration. Example: configured with no keys gives TIPPING_POINT, and
		// unconfigured with two keys gives SNMP.
		if(tpInfo.areRequiredValuesSet()) {
			setupStep = SetupStep.TIPPING_POINT;
			if(logger.isDebugEnabled()) {
				logger.debug("Tipping point is configured - {}", tpInfo.toString());
			}
		}
		List<SnmpKey> devSecInfolst = deviceManager.getDeviceSecurityInfo();
		if(!devSecInfolst.isEmpty()) {
			setupStep = SetupStep.SNMP;
			// The stored flag catches up when credentials exist but it was still false. It is set
			// to true and committed, and nothing here ever sets it back to false.
			if(!snmpStatus) {
		       	logger.debug("Property {} from DB is {}, but Credlist size is {}", SNMP_SET, snmpStatus, devSecInfolst.size());
		       	logger.debug("Setting Property {} to true", SNMP_SET);
		       	snmpStatus = true;
		       	propertyManager.setProperty(SNMP_SET, snmpStatus);
		       	propertyManager.commit();
				
			}
		}
		SetupInfo sInfo = new SetupInfo(setupStep, tpInfo, devSecInfolst);
		sInfo.setSnmpStepStatus(snmpStatus);
		return sInfo; 
	}

	public void updateSetupStep(SetupInfo setupInfo) {
		// The license is checked before any step is examined, so an unlicensed call changes
		// nothing.
		if(!licenseManager.isLicensed()) {
			throw new NotLicensedException("Not Licensed");
		}
		SetupStep sStep = setupInfo.getSetupStep();
		// Only TIPPING_POINT and SNMP are acted on; any other step returns without changes.
		if(sStep == SetupStep.TIPPING_POINT) {
			// Set the data in tipping point object
			TippingPointConfig tpConfig = setupInfo.getTpInfo();
			tpManager.setTpConfig(tpConfig);
		} else if(sStep == SetupStep.SNMP) {
			// Set the data and update the devices
			// Reject if SNMP credentials already exist
			List<SnmpKey> keyList = deviceManager.getDeviceSecurityInfo();
			// Any credential already present fails the whole request with CONFLICT, so the SNMP
			// step can be applied only once, while the list is empty.
			if(!keyList.isEmpty()) {
				throw new CompletionException(CompletionException.FailureReason.CONFLICT, E_SNMPDATA_EXISTS);
			}
			else {
				// Each key is added to the device manager first and then to the SNMP key service,
				// in list order. If one call throws, the keys added before it stay, because this
				// method does not undo them.
				for(SnmpKey key : setupInfo.getDevSecInfoList()) {
					deviceManager.addDeviceSecurityInfo(key);
					ksvc.addSnmpKey(key);
				}
			}
		}
	}
	
	protected void bindAppctx(ApplicationContext appctx) {
		this.appctx = appctx;
	}

	protected void unbindAppctx(ApplicationContext context) {
		if (appctx == context) {
			appctx = null;
		}
	}
	
	protected void bindLicenseManager(LicensingService licenseManager) {
		this.licenseManager = licenseManager;
	}

	protected void unbindLicenseManager(LicensingService service) {
		if (licenseManager == service) {
			licenseManager = null;
		}
	}
	
	protected void bindTpManager(TippingPointService tpManager) {
		this.tpManager = tpManager;
	}

	protected void unbindTpManager(TippingPointService service) {
		if (tpManager == service) {
			tpManager = null;
		}
	}
	
	protected void bindDeviceManager(DeviceManagement deviceManager) {
		this.deviceManager = deviceManager;
	}

	protected void unbindDeviceManager(DeviceManagement management) {
		if ( deviceManager == management) {
			deviceManager = null;
		}
	}
	
	protected void bindKsvc(SnmpKeyService ksvc) {
		this.ksvc = ksvc;
	}

	protected void unbindKsvc(SnmpKeyService service) {
		if (ksvc == service) {
			ksvc = null;
		}
	}
}
