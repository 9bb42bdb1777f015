// Stand-in for the controller's application health service (com.hp.sdn.adm.app): something whose
// health the controller asks for.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Health;

public interface HealthMonitorable {

    String id();

    Health health();
}
