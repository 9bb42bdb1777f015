/*
 * Exposes the endpoint service as a component whose lookup, hit-update and disabled-list calls are
 * delegated to an EndPointManager built during activation. Activation registers serializers for
 * DataPathId and DisabledEndPoints with the coordination service, obtains the replicated map of
 * disabled endpoints per datapath, and hands that map to the manager. Enabling endpoints edits the
 * shared map and posts an EndPointChangeEvent; the handler registered for that event then applies
 * the release to the manager. Deactivation undoes the registrations and, on the leader while the
 * app is uninstalling or disabling, clears the shared map.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.Health;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPoint;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.ExceptionEndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.HitData;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.messages.EndPointChangeEvent;
import com.hp.sdn.app.sentinel.model.dt.DisabledEndPoints;
import com.hp.sdn.app.sentinel.model.dt.DisabledEndpointInfo;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.sdn.system.SystemRole;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.Namespace;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;
import com.hp.util.tuple.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class EndPointManagerComponent implements EndPointService {
	private final static Logger logger = LoggerFactory.getLogger(EndPointManagerComponent.class.getName());

	/**
	 * References set and cleared by the bind and unbind methods below; volatile so the health
	 * monitor reads their current values.
	 */
	@Reference
	volatile ControllerService cs;

	@Reference
	volatile ApplicationContext appCtx;

	@Reference
	volatile NotificationService notifSvc;

	@Reference
	volatile LicensingService licSvc;

	@Reference
	volatile PolicyCatalogService policyCatalogService;

	@Reference
	volatile ExceptionEndPointService eem;

	@Reference
	volatile CoordinationService coordSvc;

	@Reference
	volatile AppService appSvc;

	@Reference
	volatile HealthService healthSvc;

    /**
     * Registered with the health service in activate and removed by its id in deactivate.
     */
    EndPointHealthMonitor endptmonitor = new EndPointHealthMonitor();
    /**
     * Null until activate runs, so every delegating method depends on activation having completed.
     */
    EndPointManager epMgr;

    /**
     * Used only to query the application's state while deactivating.
     */
    private static final String APP_ID = "com.hp.sdn.app.networkprotector";
    /**
     * Identifier reported by the health monitor and used to remove it again.
     */
    private static final String HEALTH_ID = EndPointManagerComponent.class.getCanonicalName();

    /**
     * Reads a datapath id back by casting the next object from a Java object stream; wrapped into
     * the serializer registered for DataPathId.
     */
    private final StandardSerializer.ReadStrategy<DataPathId> dpIdStratergy = new StandardSerializer.ReadStrategy<DataPathId>() {
		@Override
		public DataPathId read(
				ObjectInputStream in) throws ClassNotFoundException,
				IOException {
        return (DataPathId) in.readObject();
		}
    };

    /**
     * Same read strategy as above, for the per-datapath disabled endpoint sets stored as map
     * values.
     */
    private final StandardSerializer.ReadStrategy<DisabledEndPoints> disEpStratergy = new StandardSerializer.ReadStrategy<DisabledEndPoints>() {
		@Override
		public DisabledEndPoints read(
				ObjectInputStream in) throws ClassNotFoundException,
				IOException {
       return (DisabledEndPoints) in.readObject();
		}
    };

    /**
     * The same instance is added and removed, so removeHandler matches what addHandler registered.
     */
    EndPointStateChangeHandler epsh = new EndPointStateChangeHandler();

    /**
     * Names the replicated map shared between nodes for this component.
     */
    private static final Namespace EP_MGR = Namespace.forReplicatedProcess(
            EndPointManagerComponent.class    );

    /**
     * Datapath id to the endpoints disabled on it; null until activate fetches it.
     */
    private DistributedMap<DataPathId, DisabledEndPoints> epDistMap = null;

    /**
     * Registered by instance in activate and unregistered by class in deactivate.
     */
    final Serializer<DataPathId> dpIdSerializer = StandardSerializer.getInstance(dpIdStratergy);
    final Serializer<DisabledEndPoints> disEpSerializer = StandardSerializer.getInstance(disEpStratergy);

	@Activate
	protected void activate() throws Exception {
		logger.info("Activating EndpointManager");

		// Threshold policy store built from the application context, wrapped in a contributor that
		// the manager receives.
		ThresholdPolicyStore tstore  = new ThresholdPolicyStore(appCtx.get());

		ThresholdPolicyContributor tpc = new ThresholdPolicyContributor(tstore, appCtx);

        // Serializers are registered before getMap so keys and values of the replicated map can be
        // encoded; the map must exist before the manager that receives it is built.
        coordSvc.registerSerializer(dpIdSerializer, DataPathId.class);
        coordSvc.registerSerializer(disEpSerializer, DisabledEndPoints.class);
        epDistMap = coordSvc.getMap(EP_MGR);

        appCtx.addHandler(EndPointChangeEvent.class, epsh);

		epMgr = new EndPointManager(cs, appCtx, notifSvc, licSvc, policyCatalogService, tpc, eem, epDistMap);
		// Manager is initialised before the health monitor is added, so health is reported only
		// after setup succeeds.
		epMgr.init();

        healthSvc.addHealthMonitor(endptmonitor);
        logger.info("EndPointManager Activated");
	}

	@Deactivate
	protected void deactivate() {
		logger.info("Deactivating Endpoint manager");
		// State is read first, before the handler is removed and the manager is closed, so the
		// clear decision below uses it.
		Application.State state = appSvc.state(APP_ID);
		appCtx.removeHandler(EndPointChangeEvent.class, epsh);
		epMgr.close();

		/* Clear the Global map when app is either
		 * 		1. Uninstalled or
		 * 		2. Disabled
		 */
		if ((appCtx.getRole() == SystemRole.LEADER&& state==Application.State.UNINSTALLING) ||
				(appCtx.getRole() == SystemRole.LEADER && state==Application.State.DISABLING)) {
			epDistMap.clear();
        }

        coordSvc.unregisterSerializer(DataPathId.class);
        coordSvc.unregisterSerializer(DisabledEndPoints.class);
		// Guarded because unbindHealthSvc may already have cleared the reference.
		if(healthSvc != null) {
			healthSvc.removeHealthMonitor(endptmonitor.id());
		}
		logger.info("Deactivated");
	}

	@Override
	public EndPoint getEndPoint(MacAddress mac, IpAddress ip) {
		return epMgr.getEndPoint(mac, ip);
	}

	@Override
	public void update(HitData data) {
		// Null hit data is rejected here before reaching the manager.
		Check.notNull(data);
		epMgr.update(data);
	}

	public ExceptionEndPointService getExceptionEntryManager() {
		return epMgr.getExceptionEntryManager();
	}


    /**
     * Synchronized so two enable calls don't interleave their read-modify-write of map values.
     * Each datapath's set is searched; the set is written back under its key only when delete
     * reports a removal. The release event is posted even when no map entry held the endpoint.
     */
    public synchronized void enableEndPoint(IpAddress ipAddr, MacAddress macAddr) {
        logger.info("Delete Endpoint, IP: {}, MAC: {}", ipAddr, macAddr);
        for (Map.Entry<DataPathId, DisabledEndPoints> entry : epDistMap.entrySet()) {
        	DisabledEndPoints disEps = entry.getValue();
        	if (disEps.delete(new DisabledEndpointInfo(ipAddr, macAddr))) {
        		logger.info("Deleting endpoint IP: {}, MAC: {} from Distributed Map", ipAddr, macAddr);
        		epDistMap.put(entry.getKey(), disEps);
        	}
        }
		// The payload order, IP first then MAC, is what the handler's cast expects.
		appCtx.post(new EndPointChangeEvent(EndPointChangeEvent.Type.ENDPOINT_RELEASE, Pair.valueOf(ipAddr, macAddr)));
	}

	/**
	 * Empties the whole shared map, then posts a release-all event with no payload.
	 */
	public void enableBlockedEndpoints() {
		epDistMap.clear();
		appCtx.post(new EndPointChangeEvent(EndPointChangeEvent.Type.ENDPOINT_RELEASE_ALL, null));
	}

	@Override
	public List<DisabledEndpointInfo> getDisabledEndpoints() {
		return epMgr.getDisabledEndpoints();
	}

    /**
     * Turns release events into calls on the local manager; the sender node is only logged.
     */
    class EndPointStateChangeHandler implements MessageHandler<EndPointChangeEvent>{
		@Override
		public void handle(EndPointChangeEvent msg) {
			logger.info("Received EndPointChangeEvent from: {}", msg.getNode().getHost().address().toString());
			EndPointChangeEvent.Type type = (EndPointChangeEvent.Type) msg.type();
			logger.info("Event type: {}", type);
			switch (type) {
				case ENDPOINT_RELEASE: {
					// Unchecked cast that relies on the (IP, MAC) pair posted by enableEndPoint.
					Pair<IpAddress, MacAddress> epInfo = (Pair<IpAddress, MacAddress>)msg.payload();
					epMgr.enableEndPoint(epInfo.getFirst(),
							epInfo.getSecond());
					break;
				}

				case ENDPOINT_RELEASE_ALL: {
					epMgr.enableBlockedEndpoints();
					break;
				}

				// Any other event type is ignored.
				default :
					break;
			}
		}
	}

    /**
     * Reports critical while any of eight references is null; the health service itself is not
     * checked.
     */
    class EndPointHealthMonitor implements HealthMonitorable {

        public String id() {
            return HEALTH_ID;
        }

        public Health health() {
            if (appCtx == null ||
                notifSvc == null ||
                cs == null ||
                licSvc == null ||
                eem == null ||
                policyCatalogService == null ||
                coordSvc == null ||
                appSvc == null){
                String healthMsg = "Dependencies for Endpoint Manager Component are null";
                logger.error(healthMsg + ", changing app health to critical");
                return Health.critical(healthMsg);
            }
            else {
                return Health.healthy();
            }


        }
    }


	private void changeAppCtxToNull() {
		appCtx = null;
	}

	protected void bindCs(ControllerService cs) {
		this.cs = cs;
	}

	/**
	 * Clears the field only when the departing service is the one held, so an unbind arriving
	 * after a rebind leaves the new reference in place; the other unbind methods follow the same
	 * rule.
	 */
	protected void unbindCs(ControllerService service) {
		if (cs == service) {
			cs = null;
		}
	}

	protected void bindAppCtx(ApplicationContext appCtx) {
		this.appCtx = appCtx;
	}

	protected void unbindAppCtx(ApplicationContext context) {
		if (appCtx == context) {
			appCtx = null;
		}
	}

	protected void bindNotifSvc(NotificationService notifSvc) {
		this.notifSvc = notifSvc;
	}

	protected void unbindNotifSvc(NotificationService service) {
		if (notifSvc == service) {
			notifSvc = null;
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

	protected void bindPolicyCatalogService(PolicyCatalogService policyCatalogService) {
		this.policyCatalogService = policyCatalogService;
	}

	protected void unbindPolicyCatalogService(PolicyCatalogService service) {
		if (policyCatalogService == service) {
			policyCatalogService = null;
		}
	}

	protected void bindEem(ExceptionEndPointService eem) {
		this.eem = eem;
	}

	protected void unbindEem(ExceptionEndPointService service) {
		if (eem == service) {
			eem = null;
		}
	}
	protected void bindCoordSvc(CoordinationService coordSvc) {
		this.coordSvc = coordSvc;
	}

	protected void unbindCoordSvc(CoordinationService service) {
		if (coordSvc == service) {
			coordSvc = null;
		}
	}
	protected void bindAppSvc(AppService appSvc) {
		this.appSvc = appSvc;
	}

	protected void unbindAppSvc(AppService service) {
		if (appSvc == service) {
			appSvc = null;
		}
	}

	protected void bindHealthSvc(HealthService healthSvc) {
		this.healthSvc = healthSvc;
	}

	protected void unbindHealthSvc(HealthService service) {
		if (healthSvc == service) {
			healthSvc = null;
		}
	}
}
