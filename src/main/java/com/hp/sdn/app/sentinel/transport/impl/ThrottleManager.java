/*
 * Publishes a throttle status service whose state lives in a TransportProbe built from the
 * application's metric registry, the message dispatcher, the transport service and the
 * notification service. On activation the probe is created first. The configuration is then read
 * into the fields below, and the probe is configured from those fields and started. Each later
 * configuration change repeats the read-and-configure steps against the same probe. The metric
 * filter limits the probe to one total-statistics metric, and the three status queries simply
 * forward to the probe, so they work only between activate and deactivate.
 */
package com.hp.sdn.app.sentinel.transport.impl;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.hp.sdn.app.sentinel.api.transport.ThrottleService;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.misc.Validator;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true, immediate=true)
@Service
public class ThrottleManager implements ThrottleService   {

	private static final Logger logger = 
    		LoggerFactory.getLogger(ThrottleManager.class.getName());	
	
    @Reference(name="MessageDispatcher", referenceInterface=MessageDispatcher.class)
    MessageDispatcher msgDispatcher;
	
    @Reference(name="TransportService")
    TransportService tsvc;
	
    @Reference(name="NotificationService")
    NotificationService ntfScv;
	
    @Reference(name="ApplicationContext")
    ApplicationContext appctx;
    
    static final int DEFAULT_RATE_THRESHOLD= 0;
    		
    @Property(intValue = DEFAULT_RATE_THRESHOLD)
    static final String PROP_RATE_THRESHOLD = "rate.threshold";
    
    /**
     * Starts at the CPU-based value, so before any configuration arrives the threshold is never
     * zero; a 4-processor host, for example, begins at 80000.
     */
    private int rateThreshold = calcRateThreshold();
    
    //size of sliding window
    static final int DEFAULT_MONITOR_INTERVAL= 1000;
    
    @Property(intValue = DEFAULT_MONITOR_INTERVAL)
    static final String PROP_MONITOR_INTERVAL = "rate.monitor.interval";
    
    private int windowMillis=DEFAULT_MONITOR_INTERVAL;
    
   static final int DEFAULT_TOLERANCE = 2;
    
   @Property(intValue = DEFAULT_TOLERANCE)
   static final String PROP_TOLERANCE = "tolerance.threshold";
    
    private int tolerance = DEFAULT_TOLERANCE;

    static final int DEFAULT_COOLDOWN_MILLIS = 5*60*1000; // 5 minutes
    
    @Property(intValue = DEFAULT_COOLDOWN_MILLIS)
    static final String PROP_COOLDOWN_MILLIS = "cooldown.interval";
    
    private int coolMillis = DEFAULT_COOLDOWN_MILLIS;

    
    static final boolean DEFAULT_THROTTLE_DISABLED = false;
    
    @Property(boolValue = DEFAULT_THROTTLE_DISABLED)
    static final String PROP_THROTTLE_DISABLED = "throttle.disabled";
    
    private boolean throttleByPass= DEFAULT_THROTTLE_DISABLED;
    
    
    static final boolean DEFAULT_EMAIL_DISABLED = false;
    
    @Property(boolValue = DEFAULT_EMAIL_DISABLED)
    static final String PROP_EMAIL_DISABLED = "email.disabled";
    
    private boolean emailByPass = DEFAULT_EMAIL_DISABLED;
    
    
    static final int DEFAULT_TOP_N_COUNT = 3;
    
    @Property(intValue=DEFAULT_TOP_N_COUNT)
    static final String PROP_TOP_N_COUNT = "topn.count";
    
    private int topN = DEFAULT_TOP_N_COUNT;
           
  /**
   * Created in activate and cleared in deactivate; the status delegates and applyConfig's
   * reschedule calls all dereference it, so it must be set before they run.
   */
  TransportProbe transportProbe;
    
    /**
     * Accepts only values above zero; used for cooldown, window, tolerance and top-N.
     */
    private static final Validator<Integer> POSITIVE_VALIDATOR = new Validator<Integer>() {
        @Override
        public boolean isValid(Integer value) {
            return value > 0;
        }
    };
    
    /**
     * Unlike the positive validator, lets 0 through, because applyConfig treats a changed
     * threshold of 0 as a request to recompute it from the processor count.
     */
    private static final Validator<Integer> RATE_THRESHOLD_VALIDATOR = new Validator<Integer>() {
        @Override
        public boolean isValid(Integer value) {
            return value >=0;
        }
    };

    /**
     * Matches a single metric by its exact name; every other registered metric is rejected by this
     * filter.
     */
    private static final MetricFilter metFilter = new MetricFilter() {
    	private static final String NAME = 
    			"com.hp.sdn.app.sentinel.statistics.total";
    	
		@Override
		public boolean matches(String name, Metric metric) {
			return name.equals(NAME);
		}
    };   
    
    public ThrottleManager() {}
    
    @Activate
    protected void activate(final Map<String, Object> config) {
        logger.info("Activating ThrottleManager");
        Check.notNull(appctx);
        Check.notNull(msgDispatcher);
        
        // The probe must exist before applyConfig runs, because a changed cooldown or window in
        // the incoming configuration calls reschedulePruner or rescheduleMetricPoller on it.
        transportProbe = new TransportProbe(appctx.metricRegistry(), metFilter, msgDispatcher, tsvc, ntfScv) ;
        
        applyConfig(config);
        
        // Email is passed negated, so the default emailByPass of false hands true to the probe.
        transportProbe.configure(throttleByPass, rateThreshold, tolerance, coolMillis, windowMillis, topN, !emailByPass);
        
        // Started only after configure, so its first run already has the thresholds from this
        // configuration.
        transportProbe.start();
        

        logger.info("ThrottleManager Component activated");
    }

    @Modified
    protected void modified(final Map<String, Object> config) {
        applyConfig(config);
        // Tolerance and top-N get no reschedule call of their own in applyConfig, so this
        // configure call is what hands their new values to the running probe.
        transportProbe.configure(throttleByPass, rateThreshold, tolerance, coolMillis, windowMillis, topN, !emailByPass);
    }

    @Deactivate
    protected void deactivate() {
    	transportProbe.stop();
        // Dropped after stop; the status delegates need a new activation before they can be called
        // again.
        transportProbe = null;
        logger.debug("Component deactivated");
    }

    /**
     * Reads each setting with its current field value as the default and compares the result with
     * that field. Only differing values are stored, and a differing cooldown or window also
     * reschedules the probe task that depends on it. Returns true when at least one setting
     * differed.
     */
    boolean applyConfig(Map<String, Object> config) {
        boolean shouldBounce = false;
        
        int newcoolTime = ConfigUtils.readInt(config, PROP_COOLDOWN_MILLIS, POSITIVE_VALIDATOR, coolMillis);
        if (newcoolTime != coolMillis) {
        	shouldBounce = true;
            setCoolMillis(newcoolTime);
            transportProbe.reschedulePruner(newcoolTime);
        }
        
        int newRatethreshold = ConfigUtils.readInt(config, PROP_RATE_THRESHOLD, RATE_THRESHOLD_VALIDATOR, rateThreshold);
        if (newRatethreshold != rateThreshold) {
        	shouldBounce = true;
        	// Worked example on a 2-processor host: the field starts at 20000 and a configured 0
        	// differs from it. The 0 is replaced by calcRateThreshold() = 20000, and the change
        	// flag is set even though the stored value ends up the same.
        	if(newRatethreshold==0)
        	{
        		newRatethreshold = calcRateThreshold();
        	}
        	setRateThreshold(newRatethreshold);
        }
        
        boolean newbyPass = ConfigUtils.readBoolean(config, PROP_THROTTLE_DISABLED, throttleByPass);
        if (newbyPass != throttleByPass) {
        	setThrottleByPass(newbyPass);
        	shouldBounce = true;
        }
        
        boolean newEmailByPass = ConfigUtils.readBoolean(config, PROP_EMAIL_DISABLED, emailByPass);
        if (newEmailByPass != emailByPass) {
        	emailByPass = newEmailByPass;
        	shouldBounce = true;
        }
        
        int newWindowMillis = ConfigUtils.readInt(config, PROP_MONITOR_INTERVAL, POSITIVE_VALIDATOR, windowMillis);
        if (newWindowMillis != windowMillis) {
        	shouldBounce = true;
        	windowMillis = newWindowMillis;
        	transportProbe.rescheduleMetricPoller(newWindowMillis,TimeUnit.MILLISECONDS);
        }       
           
        int newTolerance = ConfigUtils.readInt(config, PROP_TOLERANCE, POSITIVE_VALIDATOR, tolerance);
        if (newTolerance != tolerance) {
        	tolerance = newTolerance;
        	shouldBounce = true;
        }
          
        int ntopn = ConfigUtils.readInt(config, PROP_TOP_N_COUNT, POSITIVE_VALIDATOR, topN);
        if (ntopn != topN) {
        	topN = ntopn;
        	shouldBounce = true;
        }
        return shouldBounce;
    }

    void setRateThreshold(int rate) {
        rateThreshold = rate;
    }

    void setCoolMillis(int coolMillis) {
        this.coolMillis = coolMillis;
    }
    
    void setThrottleByPass(boolean throttleByPass) {
    	this.throttleByPass = throttleByPass;
    }

    void setTolerance(int tolerance) {
    	this.tolerance = tolerance;
    }

    
	@Override
	public boolean isAppThrottled() {
		return transportProbe.isAppThrottled();
	}

	@Override
	public long lastThrottleTime() {
		return transportProbe.lastThrottleTime();
	}

	@Override
	public int throttleCount() {
		return transportProbe.throttleCount();
	}
	
    /**
     * Maps the processor count to a default rate threshold: 1 gives 1000, 2 to 3 give 20000, 4 to
     * 7 give 80000, and 8 or more give 120000. The Java runtime never reports fewer than one
     * processor.
     */
    private int calcRateThreshold() {
    	int numProcessors = Runtime.getRuntime().availableProcessors() ;
    	if (numProcessors == 1)
    		return 1000;
    	else if (numProcessors >= 2 && numProcessors <=3)
    		return 20000;
    	else if(numProcessors >=4 && numProcessors <8)
    		return 80000;
    	else 
    		return 120000;
    }
    
    protected void bindMessageDispatcher(MessageDispatcher msgDispatcher) {
        this.msgDispatcher = msgDispatcher;
    }

    /**
     * Clears the field only when the departing instance is the one held, so a replacement bound
     * before the old one is unbound is kept; the other unbind methods follow the same rule.
     */
    protected void unbindMessageDispatcher(MessageDispatcher dispatcher) {
        if (msgDispatcher == dispatcher) {
            msgDispatcher = null;
        }
    }
    
    protected void bindTransportService(TransportService tsvc) {
        this.tsvc = tsvc;
    }

    protected void unbindTransportService(TransportService service) {
        if (tsvc == service) {
            tsvc = null;
        }
    }
    
    protected void bindNotificationService(NotificationService ntfScv) {
        this.ntfScv = ntfScv;
    }

    protected void unbindNotificationService(NotificationService service) {
        if (ntfScv == service) {
            ntfScv = null;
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
}
