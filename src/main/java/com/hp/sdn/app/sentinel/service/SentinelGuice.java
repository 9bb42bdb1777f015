/*
 * Holds one process-wide Guice injector whose ExternalServices module hands out services owned by
 * a SentinelServiceManager. The instance is created lazily under LOCK. setSentinelService stores
 * the manager that every provider method reads, and each provider returns null while that manager,
 * or the part it needs, is unset. destroy() drops the instance and shuts down its GuiceInjector,
 * and the next static call builds a fresh one with no manager set.
 */
package com.hp.sdn.app.sentinel.service;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.ExceptionEndPointService;
import com.hp.sdn.app.sentinel.bl.policy.impl.ExceptionEntryDBSerializer;
import com.hp.sdn.app.sentinel.config.AsyncConfigStore;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.guice.GuiceInjector;
import com.hp.sdn.app.sentinel.lic.LicenseComplianceDao;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.notif.NotificationConfig;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.resolver.ExceptionEntry;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.svcs.app.ConfigStoreFactory;
import com.hp.sdn.app.sentinel.svcs.app.PropertyManager;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TPProtocolService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.misc.ServiceRest;
import com.hp.sdn.teaming.TeamingAdminService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.PublishSubscribeService;
import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;
import com.netflix.astyanax.Keyspace;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentinelGuice
{
    private static final Logger LOG = LoggerFactory.getLogger(SentinelGuice.class.getName());
    public static final String VLAN_GROUP_NAME = "vlanGroup.json";

    /**
     * As an inner class, each provider reads the enclosing instance's sentinel field when it is
     * called, not when the module is built.
     */
    final class ExternalServices extends AbstractModule {

        @Override
        public void configure() {
        }

        /**
         * Singleton scope keeps the first provided value for the injector's life, so a later
         * setSentinelService does not change it.
         */
        @Provides
        @Singleton
        MetricRegistry getMetricRegistry() {
            return sentinel != null && sentinel.appctx != null ? sentinel.appctx.metricRegistry() : null;
        }

        /**
         * This keyspace and the unnamed one both call appctx.get(), but each is its own singleton
         * binding.
         */
        @Provides
        @Named("CQLKeyspace")
        @Singleton
        Keyspace getCQLKeyspace() {
            return sentinel != null && sentinel.appctx != null ? sentinel.appctx.get() : null;
        }

        @Provides
        @Singleton
        Keyspace getKeyspace() {
            return sentinel != null && sentinel.appctx != null ? sentinel.appctx.get() : null;
        }

        /**
         * Unscoped, so each injection reads the datastoreSvc of the manager set at that moment.
         */
        @Provides
        DataStoreService<DataStoreContext> getDataStoreService() {
            return sentinel == null ? null : sentinel.datastoreSvc;
        }
        
        @Provides
        @Singleton
        protected ConfigStoreFactory getCfgStorFactory() throws Exception
        {
            // ApplicationContext does not extend ConfigStoreFactory, so the cast succeeds only when
            // the runtime object implements ConfigStoreFactory.
            return sentinel != null && sentinel.appctx != null ? (ConfigStoreFactory)sentinel.appctx : null;
        }

        /**
         * Unscoped, so each injection builds a new serializer and asks the factory for the store
         * named exceptionip.json. The factory comes from a direct method call, not through Guice.
         */
        @Provides
        AsyncConfigStore<HashMap<String, ExceptionEntry>> getExceptionStore() throws Exception 
        {
            ExceptionEntryDBSerializer serializer = new ExceptionEntryDBSerializer();
            return getCfgStorFactory().getStore(serializer, "exceptionip.json");
		}
        
        @Provides
        ConfigProperties getConfigProperties() {
            return sentinel != null && sentinel.appctx != null ? sentinel.appctx.config() : null;
        }

        @Provides
        PropertyManager getPropertyManager() {
            // This is the same config() object as getConfigProperties, cast to PropertyManager, so
            // a config object that does not implement it raises ClassCastException.
            return sentinel != null && sentinel.appctx != null ? (PropertyManager)sentinel.appctx.config() : null;
        }

        @Provides
        protected LicenseComplianceDao getLicenseComplianceDao() {
            // The licensing service is checked as well, since the DAO is fetched from it.
            return sentinel != null && sentinel.licSvc != null ? sentinel.licSvc.getLicComplDao() : null;
        }

        @Provides
        StatisticsService getStatisticsService() {
            return sentinel == null ? null : sentinel.statsService;
        }

        @Provides
        TransportService getTransportService() {
            return sentinel == null ? null : sentinel.tsvc;
        }

        @Provides
        DeviceManagement getDeviceManager() {
            return sentinel == null ? null : sentinel.deviceManager;
        }

        @Provides
        TippingPointService getTippingPointService() {
            return sentinel == null ? null : sentinel.tpService;
        }

        @Provides
        TPFiltersService getTPFiltersService() {
            return sentinel == null ? null : sentinel.tpFiltersMgr;
        }

        @Provides
        TPDBService getTPDBService() {
            return sentinel == null ? null : sentinel.tpDBMgr;
        }

        @Provides
        TPProtocolService getTPProtocolService() {
            return sentinel == null ? null : sentinel.tpProtoSvc;
        }

        @Provides
        LicensingService getLicenseService() {
            return sentinel == null ? null : sentinel.licSvc;
        }

        @Provides
        EndPointService getEndPointService() {
            return sentinel == null ? null : sentinel.epSvc;
        }

        @Provides
        ExceptionEndPointService getExceptionEpService() {
            return sentinel == null ? null : sentinel.exceptionSvc;
        }

        @Provides
        AppService getAppService() {
            return sentinel == null ? null : sentinel.appSvc;
        }

        @Provides
        CoordinationService getCoordinationService() {
            return sentinel == null ? null : sentinel.coordinationService;
        }

        @Provides
        PublishSubscribeService getPubSubService() {
            return sentinel == null ? null : sentinel.coordinationService.getPublishSubscribeService();
        }

        @Provides
        ServiceRest getServiceRest() {
            return sentinel == null ? null : sentinel.restClient;
        }

        @Provides
        SystemInformationService getSystemInformationService() {
            return sentinel == null ? null : sentinel.systemInfoSvc;
        }

        @Provides
        TeamingAdminService getTeamingAdminService() {
            return sentinel == null ? null : sentinel.teamAdminSvc;
        }
        @Provides
        NotificationService getNotificationService() {
            return sentinel == null ? null : sentinel.notificationService;
        }
        @Provides
        NotificationConfig getNotificationConfig() {
            return sentinel == null ? null : sentinel.notificationConfig;
        }
    }

    private static final Object LOCK = new Object();
    /**
     * volatile pairs with the double-checked locking in getInstance, so other threads see a fully
     * built instance.
     */
    private static volatile SentinelGuice INSTANCE;
    private final Injector injector;
    /**
     * Built with the instance; the module's providers are bound to this same SentinelGuice.
     */
    private final GuiceInjector guiceInjector = new GuiceInjector(new ExternalServices());
    /**
     * Written by setSentinelService and read by every provider; volatile so providers on other
     * threads see the latest manager.
     */
    private volatile SentinelServiceManager sentinel;

    /**
     * Create a custom environment injector.
     */
    private SentinelGuice() {
        injector = guiceInjector.getInjector();
    }

    private static SentinelGuice getInstance() {
        if (INSTANCE == null)  {
            synchronized (LOCK) {
                // The second check under LOCK stops two threads that both saw null from building
                // two injectors.
                if (INSTANCE == null) {
                    INSTANCE = new SentinelGuice();
                }
            }
        }
        return INSTANCE;
    }

    public static void setSentinelService(SentinelServiceManager sentinelService) {
        getInstance().sentinel = sentinelService;
    }

    public static Injector getInjector() {
        return getInstance().injector;
    }

    public static void destroy() {
        // When no instance exists, getInstance builds one here only for it to be shut down.
        SentinelGuice inst = getInstance();
        // INSTANCE is cleared before shutdown, so a later getInjector call builds a fresh injector
        // instead of getting the one being shut down.
        INSTANCE = null;
        inst.guiceInjector.shutdown();
    }
}
