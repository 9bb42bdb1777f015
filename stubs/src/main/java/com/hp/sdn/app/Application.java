// Stand-in for the controller's application model (com.hp.sdn.app.Application): an installed application.
package com.hp.sdn.app;

public final class Application {

    private Application() {
    }

    /** The life-cycle states of an application. */
    public enum State { ACTIVE, DISABLING, UNINSTALLING }
}
