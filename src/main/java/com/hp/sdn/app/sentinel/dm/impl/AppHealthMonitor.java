/*
 * Reports this application's health to the platform health service and raises alerts through the
 * notification service. activate registers the inner monitor, creates the database connection
 * checker and caches whether the np-service package is installed; the health service then calls
 * health() on the monitor. While the application is ACTIVE, a failed database check or a missing
 * packet daemon makes the result critical. A missing local redirect web server only raises an
 * alert, once per outage. The bind and unbind methods set and clear the referenced services.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.google.common.base.Strings;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.Health;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.utils.UnixShell;
import com.hp.util.persistence.cassandra.entitymgr.ConnectionChecker;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AppHealthMonitor {
    @Reference
    HealthService healthSvc;
    
    @Reference
    AppService appSvc;
    
    @Reference
    NotificationService notifSvc;
    
    @Reference
    DeviceManagement devMgr;
    
    ConnectionChecker dbConnChecker;
    
    private final static Logger log = LoggerFactory.getLogger(AppHealthMonitor.class);
    
    final HealthMonitor healthMonitor = new HealthMonitor();
    
    /**
     * Returned by id() and passed to removeHealthMonitor in deactivate, so both refer to the same
     * registered monitor.
     */
    static final String APP_ID = "com.hp.sdn.app.networkprotector";
    /**
     * dpkg -l prints one status line per package, and that output is searched with PAT_REGX.
     */
    String[] DEB_LIST_CMD = { "dpkg", "-l", "np-service" };
    /**
     * pgrep -f matches against full command lines and prints the matching PIDs, so empty output
     * means no such process is running.
     */
    String[] PKT_DMN_CMD = { "pgrep", "-f", "sentunneld" };
    String[] WEB_SRV_CMD = { "pgrep", "-f", "npwebserver" };
    /**
     * Matches the dpkg status code ii (installed) followed by the package name, as in a line
     * starting "ii  np-service".
     */
    private final String PAT_REGX = "ii\\s*np-service";
	
    AtomicBoolean BL_WS_DOWN = new AtomicBoolean(false);
    AtomicBoolean GL_WS_DOWN = new AtomicBoolean(false);
	/**
	 * Remembers that the local redirect server was reported down, so the warning goes out once per
	 * outage and the recovery message only after a warning.
	 */
	AtomicBoolean LOCAL_WS_DOWN = new AtomicBoolean(false);
	/**
	 * Set at activation and rechecked on each health poll until it becomes true; once true it is
	 * never cleared, so dpkg is not run again.
	 */
	AtomicBoolean IS_DEB_INSTALLED = new AtomicBoolean(false);
    
    @Activate
    protected void activate() throws Exception{
        healthSvc.addHealthMonitor( healthMonitor );
        dbConnChecker = new ConnectionChecker();
        IS_DEB_INSTALLED.set(isDebInstalled());
        log.info( "activated" );
    }

    @Deactivate
    void deactivate() throws Exception{
        healthSvc.removeHealthMonitor( APP_ID );
        log.info( "deactivated" );
    }
    
    class HealthMonitor implements HealthMonitorable {

        @Override
        public String id() {
            return APP_ID;
        }

        @Override
        public Health health() {
            // In any other application state, all checks are skipped and the result is healthy.
            if(appSvc.state(APP_ID) == Application.State.ACTIVE){
                try{
                    dbConnChecker.checkDbConnection();
                }catch(RuntimeException e){
                    log.error("Cassandra not responding or dead");
                    notifSvc.alertLog("Cassandra not responding or dead", Severity.CRITICAL);
                    return Health.critical("Cassandra not responding or dead");
                }
                
                if(!IS_DEB_INSTALLED.get()) {
                	IS_DEB_INSTALLED.set(isDebInstalled());
                }
                
                // Process checks run only when the package is installed; without it the result
                // stays healthy.
                if(IS_DEB_INSTALLED.get()) {
	                if(!isPacketDaemonRunning()){
	                    log.error("Packet daemon - sentunneld not running, changing health status to critical");
	                    notifSvc.alertLog("Packet daemon not running", Severity.CRITICAL);
	                    return Health.critical("Packet daemon not running");
	                }
	                
	                // A down web server never lowers the health; each change of state flips
	                // LOCAL_WS_DOWN and sends one alert.
	                if(!isWebServerRunning()){
	                	if(!LOCAL_WS_DOWN.get()){
	                		LOCAL_WS_DOWN.set(true);
	                		log.warn("Local redirect server not running");
	                		notifSvc.alertLog("Local redirect server not running", Severity.WARNING);
	                	}
	                }else if(LOCAL_WS_DOWN.get()){
	            		LOCAL_WS_DOWN.set(false);
	            		log.warn("Local redirect server is running");
	            		notifSvc.alertLog("Local redirect server is running", Severity.INFO);
	                }
                }
            }
            return Health.healthy();
        }
        
        private boolean isPacketDaemonRunning(){
        	try {
				String sentunneldPid = UnixShell.execCmd(PKT_DMN_CMD);
				return (!Strings.isNullOrEmpty(sentunneldPid)) ? true : false;
			} catch (IOException e) {
				log.error("Validate packet daemon service failed");
				return false;
			}
        }
        
        private boolean isWebServerRunning(){
        	try {
				 String webSvrPid = UnixShell.execCmd(WEB_SRV_CMD);
				 return (!Strings.isNullOrEmpty(webSvrPid)) ? true : false;
			} catch (IOException e) {
				return false;
			}
        }
        
    }
    
    private boolean isDebInstalled(){
    	try {
			String out = UnixShell.execCmd(DEB_LIST_CMD);
			Pattern p = Pattern.compile(PAT_REGX);
			Matcher m = p.matcher(out);
			return m.find();
		} catch (IOException ioe) {
			return false;
		}
    }
    
    protected void bindHealthSvc( HealthService healthSvc ) {
        this.healthSvc = healthSvc;
    }

    /**
     * Clears the field only if it holds the very instance being unbound, so a replacement bound
     * earlier is not wiped; the other unbind methods follow the same rule.
     */
    protected void unbindHealthSvc( HealthService healthSvc ) {
        if(this.healthSvc == healthSvc){
            this.healthSvc = null;
        }
    }
    
    protected void bindAppSvc( AppService appSvc ) {
        this.appSvc = appSvc;
    }

    protected void unbindAppSvc( AppService appSvc ) {
        if(this.appSvc == appSvc){
            this.appSvc = null;
        }
    }
    
    protected void bindNotifSvc( NotificationService notifSvc ) {
        this.notifSvc = notifSvc;
    }

    protected void unbindNotifSvc( NotificationService notifSvc ) {
        if(this.notifSvc == notifSvc){
            this.notifSvc = null;
        }
    }
    
    protected void bindDevMgr( DeviceManagement devMgr ) {
        this.devMgr = devMgr;
    }

    protected void unbindDevMgr( DeviceManagement devMgr ) {
        if(this.devMgr == devMgr){
            this.devMgr = null;
        }
    }
    
}
