// Stand-in for the controller's application administration service (com.hp.sdn.adm.app.AppService):
// it knows the one application the launcher runs, and uninstalling it stops the launcher's components.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;
import com.hp.sdn.launcher.Launcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppService {

    private final Map<String, Application.State> states = new ConcurrentHashMap<>();

    public AppService(String installedAppId) {
        states.put(installedAppId, Application.State.ACTIVE);
    }

    /** The application's state, or null when it is not installed. */
    public Application.State state(String appId) {
        return states.get(appId);
    }

    /** Marks the application UNINSTALLING, stops its components and forgets it. */
    public void uninstall(String appId) {
        states.put(appId, Application.State.UNINSTALLING);
        Launcher.stop();
        states.remove(appId);
    }
}
