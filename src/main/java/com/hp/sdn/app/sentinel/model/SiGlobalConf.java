package com.hp.sdn.app.sentinel.model;

/**
 * The global service-insertion switch, stored under one id.
 */
public class SiGlobalConf {

    private final String id;
    private final boolean status;

    public SiGlobalConf(String id, boolean status) {
        this.id = id;
        this.status = status;
    }

    public boolean getStatus() {
        return status;
    }
}
