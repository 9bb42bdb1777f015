/*
 * Provides the transport service by wiring two packet paths. One is an OpenFlow message handler on
 * a direct executor; the other is a service-insertion controller on the IPv4 loopback address at a
 * fixed port, with its own cached worker pool. Both paths get the same packet listener list and
 * cached repository, and heart-beat listeners go to the service-insertion side. permit and inject
 * route a packet context back through whichever channel type it names. Activation builds these in
 * order and registers a health check last, and deactivation stops them and removes the check.
 */
package com.hp.sdn.app.sentinel.transport.impl;

import com.google.common.annotations.VisibleForTesting;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.OpenflowMessage;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Health;
import com.hp.sdn.app.sentinel.api.transport.HeartBeatListener;
import com.hp.sdn.app.sentinel.api.transport.PacketContext;
import com.hp.sdn.app.sentinel.api.transport.PacketListener;
import com.hp.sdn.app.sentinel.api.transport.RankingProvider;
import com.hp.sdn.app.sentinel.api.transport.ServiceInsertionService;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.concurrency.DirectExecutor;
import com.hp.sdn.app.sentinel.dm.impl.CachedRepository;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.net.GREPacket;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.misc.Validator;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.IpAddress;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service
public class TransportManager implements TransportService {

    private static final Logger LOG = LoggerFactory.getLogger(TransportManager.class.getName());

    private static final String HEALTH_ID = TransportManager.class.getName();
    private static final String E_UNHEALTHY = HEALTH_ID + " component is unhealthy";

    @Reference private ControllerService cs;
    @Reference private MessageDispatcher msgDispatcher;
    @Reference private HealthService hs;

    /**
     * 67108864 is 64 × 1024 × 1024; the receive-buffer default uses the same value.
     */
    static final int DEFAULT_SO_SNDBUF = 67108864;
    @Property(intValue = DEFAULT_SO_SNDBUF)
    static final String PROP_SO_SNDBUF = "socket.send.buffer";
    private int soSndBuf = DEFAULT_SO_SNDBUF;

    static final int DEFAULT_SO_RCVBUF = 67108864;
    @Property(intValue = DEFAULT_SO_RCVBUF)
    static final String PROP_SO_RCVBUF = "socket.receive.buffer";
    private int soRcvBuf = DEFAULT_SO_RCVBUF;
    
    private int DEFAULT_LISTEN_PORT = 32390;
    private final IpAddress DEFAULT_LISTEN_ADDR = IpAddress.LOOPBACK_IPv4 ;
    
	static final int DEFAULT_INSPECTQ_SIZE = 65536;

    static final int DEFAULT_NUM_WORKERS = 4; 
    
	@Property(intValue=DEFAULT_NUM_WORKERS)
	static final String PROP_NUM_WORKERS = "num.worker.threads";
	private int nThreads = DEFAULT_NUM_WORKERS; 

	private final int windowLenSecs = 60;
	private final int numSlots = 30;
	
    private static final Validator<Integer> POSITIVE_VALIDATOR = new Validator<Integer>() {
        @Override
        public boolean isValid(Integer value) {
            return value > 0;
        }
    };

    private Executor ofThreadPool;
    /**
     * Final and created in the constructor, unlike the other workers, which are built in activate;
     * deactivate shuts it down.
     */
    private final ExecutorService siThreadPool;

    /**
     * Copy-on-write, so listeners can be added or removed while other threads iterate; iterators
     * work on a snapshot and never throw ConcurrentModificationException.
     */
    private final List<PacketListener> pktListeners;
    private final List<HeartBeatListener> heartBeatListeners;
    
    private OfMessageHandler ofmHandler;
    private SIController siController;
    private CachedRepository crepo;
    private Map<String, Object> config;
    
    public TransportManager() {
    	siThreadPool = Executors.newCachedThreadPool(NamedThreadFactory.namedThreads("bl-processor"));
        pktListeners = new CopyOnWriteArrayList<PacketListener>();
        heartBeatListeners = new CopyOnWriteArrayList<HeartBeatListener>();
    }
    
    private final HealthMonitorable healthChecker = new TransportHealthChecker();

    @Activate
    protected void activate(Map<String, Object> config) {
        LOG.info("Activate called on TransportManager");

        applyConfig(config);
 
        this.config = new HashMap<String, Object>(config);

        ofThreadPool = new DirectExecutor();
        crepo = CachedRepository.getInstance();
        ofmHandler = new OfMessageHandler(ofThreadPool, cs,pktListeners, crepo);
        ofmHandler.start();

        SIControllerConfig cfg = new SIControllerConfig.Builder()
		        .blWorkerCount(1)
		        .dispatcher(msgDispatcher)
		        .heartBeatListener(heartBeatListeners)
		        .blExecutorService(siThreadPool)
		        .repository(crepo)
		        .pktLiseners(pktListeners)
		        .listenAddr(DEFAULT_LISTEN_ADDR)
		        .listenPort(DEFAULT_LISTEN_PORT)
		        .slidingWindowLenSecs(windowLenSecs)
		        .numSlots(numSlots)
		        .build();
        // An IOException from construction is rethrown unchecked so activation fails, and the
        // health monitor below is then never registered.
        try {
			siController = new SIController(cfg);
			LOG.info("SIController activated listening on host-port [{}] [{}]",
					cfg.getListenAddr(), cfg.getPort());
        }
		catch(IOException ex) {
			LOG.error("Failed to start SIController on ip {} port {}",
					cfg.getListenAddr(), cfg.getPort());
			throw new RuntimeException(ex);
		}
        // Registered last, after siController exists; its id, the class name, is what deactivate
        // later passes to removeHealthMonitor.
        hs.addHealthMonitor(healthChecker);
        LOG.info("TransportManager activated");
    }

    @Modified
    protected void modified(Map<String, Object> config) {
        // Only the stored copy is replaced; applyConfig is not called, so buffer sizes and worker
        // count keep the values read at activation.
        this.config = new HashMap<String, Object>(config);
    }
    

    /**
     * The fallback passed to each read is the constant default rather than the current field
     * value.
     */
    private void applyConfig(Map<String, Object> config) {
        soSndBuf = ConfigUtils.readInt(config, PROP_SO_SNDBUF, POSITIVE_VALIDATOR, DEFAULT_SO_SNDBUF);
        soRcvBuf = ConfigUtils.readInt(config, PROP_SO_RCVBUF, POSITIVE_VALIDATOR, DEFAULT_SO_RCVBUF);
        nThreads = ConfigUtils.readInt(config, PROP_NUM_WORKERS, POSITIVE_VALIDATOR, DEFAULT_NUM_WORKERS);
    }

    @Deactivate
    protected void deactivate() {
        
        // The OpenFlow handler is stopped only while the controller service is still bound.
        if (cs != null) {
            ofmHandler.stop();
        }
          
        siController.shutdown();
        // shutdownNow interrupts running tasks and drops queued ones.
        siThreadPool.shutdownNow();

        pktListeners.clear();
        heartBeatListeners.clear();
        hs.removeHealthMonitor(HEALTH_ID);

        LOG.info("deactivated");
    }
    
    @Override
	public void addPacketListener(PacketListener pl) {
		pktListeners.add(pl);
	}

	@Override
	public void removePacketListener(PacketListener pl) {
        pktListeners.remove(pl);
	}
	
	@Override
	public void addHeartBeatListener(HeartBeatListener hbl) {
		heartBeatListeners.add(hbl);
	}
	
	@Override
	public RankingProvider getRankingProvider() {
		return siController.getRankingProvider();
	}

	@Override
	public void removeHeartBeatListener(HeartBeatListener hbl) {
		heartBeatListeners.remove(hbl);
	}

	@Override
	public void permit(PacketContext pktCtx) {
		// A tunnel permit sends the GRE packet's own payload back over the connection it came in
		// on; other channel types are ignored.
		switch(pktCtx.channelType()) {
			case INLINE_OF :
				OFRuleUtils.permitPacket(pktCtx.srcContext());
				break;
			case INLINE_TUNNEL :
				GREPacket grep = pktCtx.getGrePacket();
				siController.send(grep, grep.getPayload(), pktCtx.getConId());
				break;
			default:
				break;
		}
	}

	@Override
	public void inject(PacketContext pktCtx) {
		switch(pktCtx.channelType()) {
			case INLINE_OF :
				// For OpenFlow the response packet is wrapped in a new message, the context's own
				// packet-out is blocked, and the message goes to the datapath of the originating
				// event.
				OpenflowMessage msg = OFRuleUtils.injectPacket(pktCtx.srcEvent(),
												pktCtx.getResponsePacket());
				pktCtx.srcContext().packetOut().block();
				this.silentSend(msg, pktCtx.srcEvent().dpid());
				break;
			case INLINE_TUNNEL :
				GREPacket grep = pktCtx.getGrePacket();
				// Unlike permit, the tunnel path sends the response packet rather than the
				// original GRE payload, on the same connection id.
				siController.send(grep, pktCtx.getResponsePacket(), pktCtx.getConId());
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns null when the send throws OpenflowException; the error is logged with the datapath
	 * id and not rethrown.
	 */
	private MessageFuture silentSend(OpenflowMessage msg, DataPathId dpid) {
		MessageFuture mf = null;
		try{
			mf = cs.send(msg, dpid);
		}
		catch (OpenflowException ex) {
            LOG.error("Error sending packet out on [{}]", dpid, ex);
		}
		
		return mf;
	}

	/**
	 * The service-insertion controller itself serves as the tunnel manager.
	 */
	@Override
	public ServiceInsertionService getTunnelManager() {
		return this.siController;
	}
	
    private class TransportHealthChecker implements HealthMonitorable {
        @Override public String id() { return HEALTH_ID; }

        /**
         * Critical when the controller service, dispatcher or service-insertion controller is
         * missing, or when that controller reports itself unhealthy; healthy otherwise.
         */
        @Override public Health health() {
            Health ret = Health.healthy();
            
            if (cs == null || msgDispatcher == null || null == siController) {
                LOG.error("Dependencies for component not met, marking component as critical");
                return Health.critical(E_UNHEALTHY);
            }
            
            if(!siController.isHealthy()) {
            	LOG.error("IO Threadpools have shutdown, marking component as critical");
            	return Health.critical(E_UNHEALTHY);
            }
            
            return ret;
        }
    }
    
    @VisibleForTesting
    void changesiControllertoNull() {
    	siController = null;
    }
    
    @VisibleForTesting
    ControllerService setCs(ControllerService cs) {
    	ControllerService prev = this.cs;
    	this.cs = cs;
    	return prev;
    }

    protected void bindCs(ControllerService cs) {
        this.cs = cs;
    }

    /**
     * Clears the field only if the departing service is the one held, so a newer binding is not
     * lost; the other unbind methods follow the same rule.
     */
    protected void unbindCs(ControllerService service) {
        if (cs == service) {
            cs = null;
        }
    }

    protected void bindMsgDispatcher(MessageDispatcher msgDispatcher) {
        this.msgDispatcher = msgDispatcher;
    }

    protected void unbindMsgDispatcher(MessageDispatcher dispatcher) {
        if (msgDispatcher == dispatcher) {
            msgDispatcher = null;
        }
    }

    protected void bindHs(HealthService hs) {
        this.hs = hs;
    }

    protected void unbindHs(HealthService service) {
        if (hs == service) {
            hs = null;
        }
    }
}
