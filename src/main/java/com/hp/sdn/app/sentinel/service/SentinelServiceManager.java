/*
 * Wires the application's OSGi declarative-services dependencies into one component and starts and
 * stops the SentinelGuice setup around them. The container fills each volatile service field
 * through its bind method and clears it through its unbind method. Activation swaps the thread
 * context class loader, hands this instance to SentinelGuice, sets the shared static active flag,
 * and then announces startup. It announces through notificationService and by posting an
 * AllComponentsStartedEvent on appctx. Deactivation clears the flag before calling
 * SentinelGuice.destroy, so isActive reports false while teardown runs.
 */
package com.hp.sdn.app.sentinel.service;

import com.hp.api.ServiceNotFoundException;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.api.dm.RuleRefresherService;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.ExceptionEndPointService;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.messages.AllComponentsStartedEvent;
import com.hp.sdn.app.sentinel.notif.NotificationConfig;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.app.LogConfig;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TPProtocolService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.misc.ServiceRest;
import com.hp.sdn.teaming.TeamingAdminService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public final class SentinelServiceManager {

	// Instance variables
	@Reference(name="TransportService")
	volatile TransportService tsvc;
	
	/**
	 * Each reference field below is written by its matching bind method and cleared by its unbind
	 * method. The fields are volatile so that a value set on the container's binding thread is
	 * seen by other threads that read it later through this instance.
	 */
	@Reference(name="DeviceManagement")
	volatile DeviceManagement deviceManager;
	
	@Reference(name = "DataStoreService")
	volatile DataStoreService<DataStoreContext> datastoreSvc;
	
	@Reference(name = "LogConfig", referenceInterface=LogConfig.class)
	volatile LogConfig logConfigSvc;
	
	@Reference(name = "AppService", referenceInterface=AppService.class)
	volatile AppService appSvc;
	
	@Reference(name = "CoordinationService")
	volatile CoordinationService coordinationService = null;
	
	@Reference(name = "ServiceRest")
	volatile ServiceRest restClient = null;

	@Reference(name = "SystemInformationService")
	volatile SystemInformationService systemInfoSvc = null;
	
	@Reference
	volatile LicensingService licSvc = null;
	
	@Reference(name = "TeamingAdminService")
	volatile TeamingAdminService teamAdminSvc = null;

	@Reference(name = "ApplicationContext")
	volatile ApplicationContext appctx = null;
	
	@Reference(name = "StatisticsService")
	volatile StatisticsService statsService = null;
	
	@Reference
	volatile NotificationService notificationService = null;

	@Reference(name="NotificationConfig")
	volatile NotificationConfig notificationConfig = null;

	@Reference(name="TippingPointService")
	volatile TippingPointService tpService = null;
	
	@Reference(name="TPFiltersService")
	volatile TPFiltersService tpFiltersMgr = null;
	
	@Reference(name="TPDBService")
	volatile TPDBService tpDBMgr = null;

	@Reference(name="TPProtocolService")
	volatile TPProtocolService tpProtoSvc = null;
	
	@Reference
	RuleRefresherService ruleRefSvc = null;
	
	@Reference
	volatile EndPointService epSvc;
	
	@Reference
	volatile ExceptionEndPointService exceptionSvc;
	
	/**
	 * Static, so the flag is shared by every instance of this class in the class loader. It is
	 * true only between a successful sentinelActivation and the next deactivate.
	 */
	private static volatile boolean active = false;
	
	private static final Logger LOG = LoggerFactory.getLogger(SentinelServiceManager.class);
	
	/**
	 * Activate the application using OSGI declarative services.
	 *
	 * @param props configuration properties
	 */
	@Activate
	final void activate(Map<String, Object> props) {
		LOG.info("Aruba Protector Service Component Activating");
		
		// Use this component's class loader as context class loader during activation.
		Thread currentThread = Thread.currentThread();
		// The current loader is saved so that the finally block can put it back even when
		// activation throws. That way the calling container thread leaves activation with the
		// loader it came in with.
		ClassLoader savedCL = currentThread.getContextClassLoader();
		currentThread.setContextClassLoader(this.getClass().getClassLoader());
		
		try {
			sentinelActivation(props);
		} catch (RuntimeException | Error e) {
			LOG.warn("Aruba Protector initialization error", e);
			throw e;
		} finally {
			// Restore the classloader
			currentThread.setContextClassLoader(savedCL);
		}
		// This point is reached only when sentinelActivation returned normally, because any
		// failure is rethrown above. The alert and the started event are therefore sent only after
		// a successful setup.
		LOG.info("Aruba Protector Service Component Activated");
		notificationService.alertLog("Aruba Protector Service Component Activated", Severity.INFO);
		appctx.post(new AllComponentsStartedEvent());
	}

	private void sentinelActivation(Map<String, Object> props) {
		Runtime runtime = Runtime.getRuntime();
		LOG.debug("Runtime info:\n    availableProcessors: {}\n    maxMemory: {}\n    totalMemory: {}\n    freeMemory: {}\n",
					runtime.availableProcessors(), runtime.maxMemory(),
					runtime.totalMemory(), runtime.freeMemory());
		LOG.info("Initializing GUICE with this {}", this);
		
		// The instance is passed to SentinelGuice before getInjector is called. The active flag is
		// set only after both calls return, so a failure in either leaves isActive false.
		SentinelGuice.setSentinelService(this);
		SentinelGuice.getInjector();
		active = true;
	}
	
	@Modified
	void modified(Map<String, Object> props) {
		LOG.info("Aruba Protector's OSGI properties has been modified");
	}

	@Deactivate
	final void deactivate(Map<String,String> properties) {
		LOG.info("Aruba Protector Service Component Deactivated");
		// Clearing the flag before destroy makes isActive return false for any caller that checks
		// it during teardown.
		active = false;
		SentinelGuice.destroy();
		LOG.info("Aruba Protector Service Component deactivation is complete");
		// The notification service may already have been unbound by the time this runs, so the
		// alert is sent only when the field is still set.
		if (null != notificationService) {
			notificationService.alertLog("Aruba Protector Service Component deactivation is complete", Severity.INFO);
		}
	}

	protected final void bindTransportService(TransportService svc) {
		LOG.debug("Binding transport service.");
		tsvc = svc;
	}

	protected final void unbindTransportService(TransportService svc) {
		LOG.debug("Unbinding transport service");
		// The field is cleared only if the departing service is the one currently held. An unbind
		// for an instance that a later bind already replaced therefore leaves the newer service in
		// place.
		if (svc == tsvc) {
			tsvc = null;
		}
	}
	
	protected final void bindDeviceManagement(DeviceManagement svc) {
		LOG.debug("Binding device manager.");
		deviceManager = svc;
		try {
			// getDevices is evaluated as a log argument even when debug logging is off. A
			// ServiceNotFoundException is only logged, so the binding itself still succeeds.
			LOG.debug("Devices: {}", svc.getDevices());
		} catch (ServiceNotFoundException e) {
			LOG.debug("ServiceNotFoundException", e);
		}
	}
	
	protected final void unbindDeviceManagement(DeviceManagement svc) {
		LOG.debug("Unbinding device manager");
		if (svc == deviceManager) {
			deviceManager = null;
		}
	}
	
	
	protected void bindDataStoreService(DataStoreService<DataStoreContext> svc) {
		datastoreSvc = svc;
	}

	protected void unbindDataStoreService(DataStoreService<DataStoreContext> svc) {
		if (datastoreSvc == svc) {
			datastoreSvc = null;
		}
	}

	protected void bindAppService(AppService service) {
		LOG.info("Binding Application Manager service.");
		// Unlike the other bind methods, this keeps the first bound AppService and ignores later
		// binds while one is held. After that service is unbound, the field stays null until the
		// next bind.
		if (appSvc != null) {
			return;
		}
		appSvc = service;
	}

	protected void unbindAppService(AppService service) {
		if (appSvc != service) {
			return;
		}
		appSvc = null;
	}

	
	protected void bindCoordinationService(CoordinationService svc) {
		coordinationService = svc;
	}

	protected void unbindCoordinationService(CoordinationService svc) {
		if (coordinationService == svc) {
			coordinationService = null;
		}
	}

	protected void bindServiceRest(ServiceRest svc) {
		restClient = svc;
	}

	protected void unbindServiceRest(ServiceRest svc) {
		if (restClient == svc) {
			restClient = null;
		}
	}
	
	
	protected void bindTippingPointService(TippingPointService svc) {
		tpService = svc;
	}

	protected void unbindTippingPointService(TippingPointService svc) {
		if (tpService == svc) {
			tpService = null;
		}
	}
	
	protected void bindTPFiltersService(TPFiltersService svc) {
		tpFiltersMgr = svc;
	}

	protected void unbindTPFiltersService(TPFiltersService svc) {
		if (tpFiltersMgr == svc) {
			tpFiltersMgr = null;
		}
	}
	
	protected void bindTPDBService(TPDBService svc) {
		tpDBMgr = svc;
	}

	protected void unbindTPDBService(TPDBService svc) {
		if (tpDBMgr == svc) {
			tpDBMgr = null;
		}
	}
	
	
	protected void bindTPProtocolService(TPProtocolService svc) {
		tpProtoSvc = svc;
	}

	protected void unbindTPProtocolService(TPProtocolService svc) {
		if (tpProtoSvc == svc) {
			tpProtoSvc = null;
		}
	}

	/**
	 * Reads the shared static flag, so the result does not depend on which instance, if any, is
	 * asked.
	 */
	public static boolean isActive() {
		return active;
	}
	
	protected void bindLogConfig(LogConfig logConfigSvc) {
		this.logConfigSvc = logConfigSvc;
	}
	protected void unbindLogConfig(LogConfig config) {
		if (logConfigSvc == config) {
			logConfigSvc = null;
		}
	}
	
	protected void bindSystemInformationService(SystemInformationService systemInfoSvc) {
		this.systemInfoSvc = systemInfoSvc;
	}
	protected void unbindSystemInformationService(SystemInformationService service) {
		if (systemInfoSvc == service) {
			systemInfoSvc = null;
		}
	}
	
	protected void bindLicSvc(LicensingService licSvc) {
		this.licSvc = licSvc;
	}
	protected void unbindLicSvc(LicensingService service) {
		if (licSvc == service) {
			licSvc = null;
		}
	}

	protected void bindTeamingAdminService(TeamingAdminService teamAdminSvc) {
		this.teamAdminSvc = teamAdminSvc;
	}
	protected void unbindTeamingAdminService(TeamingAdminService service) {
		if (teamAdminSvc == service) {
			teamAdminSvc = null;
		}
	}
	protected void bindApplicationContext(ApplicationContext appctx) {
		this.appctx = appctx;
	}
	protected void unbindApplicationContext(ApplicationContext context) {
		if (appctx == context) {
			appctx = null;
		}
	}
	
	protected void bindStatisticsService(StatisticsService statsService) {
		this.statsService = statsService;
	}
	protected void unbindStatisticsService(StatisticsService service) {
		if (statsService == service) {
			statsService = null;
		}
	}
	
	protected void bindNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}
	protected void unbindNotificationService(NotificationService service) {
		if (notificationService == service) {
			notificationService = null;
		}
	}
	
	protected void bindNotificationConfig(NotificationConfig notificationConfig) {
		this.notificationConfig = notificationConfig;
	}
	protected void unbindNotificationConfig(NotificationConfig config) {
		if (notificationConfig == config) {
			notificationConfig = null;
		}
	}
	
	protected void bindRuleRefSvc(RuleRefresherService ruleRefSvc) {
		this.ruleRefSvc = ruleRefSvc;
	}
	protected void unbindRuleRefSvc(RuleRefresherService service) {
		if (ruleRefSvc == service) {
			ruleRefSvc = null;
		}
	}
	
	protected void bindEpSvc(EndPointService epSvc) {
		this.epSvc = epSvc;
	}
	protected void unbindEpSvc(EndPointService service) {
		if (epSvc == service) {
			epSvc = null;
		}
	}
	
	protected void bindExceptionSvc(ExceptionEndPointService exceptionSvc) {
		this.exceptionSvc = exceptionSvc;
	}
	protected void unbindExceptionSvc(ExceptionEndPointService service) {
		if (exceptionSvc == service) {
			exceptionSvc = null;
		}
	}

}
