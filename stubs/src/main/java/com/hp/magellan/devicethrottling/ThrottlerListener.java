// Stand-in for the controller's device-throttling listener (com.hp.magellan.devicethrottling): told
// when a monitored datapath sends packets faster than the limit.
package com.hp.magellan.devicethrottling;

public interface ThrottlerListener {

    void event(ThrottlerEvent event);

    String getName();
}
