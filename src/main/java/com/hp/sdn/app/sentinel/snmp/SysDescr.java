package com.hp.sdn.app.sentinel.snmp;

/** TEMP shape (the SNMP helper writes the real one): a switch's parsed system description. */
public class SysDescr {

    private final String model;
    private final String jnum;
    private final String fwver;

    public SysDescr(String model, String jnum, String fwver) {
        this.model = model;
        this.jnum = jnum;
        this.fwver = fwver;
    }

    /** TEMP: the SNMP helper writes the parser. */
    public static SysDescr parse(String sysDescr) {
        throw new UnsupportedOperationException("TEMP shape");
    }

    public String getModel() {
        return model;
    }

    public String getJnum() {
        return jnum;
    }

    public String getFwver() {
        return fwver;
    }
}
