// Stand-in for the controller's application administration service (com.hp.sdn.adm.app.AppService):
// it knows the one application the launcher runs, whatever id it is asked about, and uninstalling
// it stops the launcher's components.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;
import com.hp.sdn.launcher.Launcher;

public class AppService {

    private volatile Application.State state = Application.State.ACTIVE;

    /** The state of the application the launcher runs, or null once it is uninstalled. */
    public Application.State state(String appId) {
        return state;
    }

    /** Marks the application UNINSTALLING, stops its components and forgets it. */
    public void uninstall() {
        state = Application.State.UNINSTALLING;
        Launcher.stop();
        state = null;
    }
}
