package com.hp.sdn.app.sentinel.msg.impl;

import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's message bus. Messages are delivered on the bus thread in the order they were
 * posted, to the handlers of their class and of its super types. The ApplicationContext hands its
 * handlers and the messages it receives from the team to this bus too, so both are one bus.
 */
@Component(immediate = true)
@Service
public class MessageBus implements MessageDispatcher {

    private static final Logger log = LoggerFactory.getLogger(MessageBus.class);

    private final Map<Class<?>, List<MessageHandler<Object>>> handlers = new ConcurrentHashMap<>();
    private ExecutorService bus;

    @Activate
    protected void activate() {
        bus = Executors.newSingleThreadExecutor(r -> new Thread(r, "sentinel-bus"));
    }

    @Deactivate
    protected void deactivate() {
        bus.shutdown();
        handlers.clear();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void addMsgHandler(Class<T> type, MessageHandler<T> handler) {
        handlers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>())
                .add((MessageHandler<Object>) handler);
    }

    @Override
    public <T> void removeMsgHandler(Class<T> type, MessageHandler<T> handler) {
        List<MessageHandler<Object>> list = handlers.get(type);
        if (list != null) {
            list.remove(handler);
        }
    }

    @Override
    public void clearHandlers() {
        handlers.clear();
    }

    @Override
    public void post(Object message) {
        bus.execute(() -> handlers.forEach((type, list) -> {
            if (type.isInstance(message)) {
                for (MessageHandler<Object> h : list) {
                    try {
                        h.handle(message);
                    } catch (RuntimeException e) {
                        log.error("Handler {} failed on {}", h, message, e);
                    }
                }
            }
        }));
    }
}
