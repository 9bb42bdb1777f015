/*
 * Builds a Guice injector that starts each AutoStartService it creates and stops them on shutdown.
 * The inner module, placed ahead of the caller's modules, listens for types that
 * GuiceSubclassMatcher accepts against AutoStartService. After Guice finishes injecting such an
 * instance, start is called and the instance is queued. shutdown calls stop on the queued
 * instances in the order they were started, then empties the queue.
 */
package com.hp.sdn.app.sentinel.guice;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matcher;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GuiceInjector {

    private final Injector injector;
    /**
     * A concurrent queue because instances may be created on any thread that asks the injector for
     * them while shutdown iterates it.
     */
    private final Queue<AutoStartService> queue = new ConcurrentLinkedQueue<AutoStartService>();

    private class AutoStartModule extends AbstractModule {

        @Override
        protected void configure() {
            Matcher<? super TypeLiteral<?>> matcher = 
                    new GuiceSubclassMatcher<TypeLiteral<?>>(AutoStartService.class);

            bindListener(matcher, new TypeListener() {
                @Override
                public <I> void hear(TypeLiteral<I> typeLiteral, TypeEncounter<I> typeEncounter) {
                    // Registered once per matching type, but fires for every instance Guice
                    // creates, so a non-singleton binding starts and queues each instance.
                    typeEncounter.register(new InjectionListener<I>() {

                        @Override
                        public void afterInjection(Object i) {
                            AutoStartService service = (AutoStartService) i;
                            service.start();
                            // Queued in creation order, which is the order shutdown stops them.
                            queue.add(service);
                        }
                    });
                }
            });   
        }
    }

    public GuiceInjector(Module... modules) {
        ArrayList<Module> moduleList = new ArrayList<Module>();
        moduleList.add(new AutoStartModule());

        for (Module m : modules) {
            moduleList.add(m);
        }

        this.injector = Guice.createInjector(moduleList);
    }

    public final synchronized void shutdown() {
        for (AutoStartService service : queue) {
            service.stop();
        }

        queue.clear();
    }

    public final Injector getInjector() {
        return injector;
    }
}
