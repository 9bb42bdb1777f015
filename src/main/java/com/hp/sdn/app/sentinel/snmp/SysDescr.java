package com.hp.sdn.app.sentinel.snmp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A switch's MIB-II sysDescr taken apart: model, product number (J-number) and firmware
 * version, from the form "[vendor] [J-number] model, revision firmware[, ROM ...]", e.g.
 * "HP J9850A Switch 5406Rzl2, revision KB.16.02.0012, ROM KB.16.01.0006".
 */
public class SysDescr {

    private static final Pattern DESCR =
            Pattern.compile("^(.*?),\\s*revision\\s+([A-Za-z]+\\.\\d+\\.\\d+(?:\\.\\d+)?)");
    private static final Pattern JNUM = Pattern.compile("\\b(J[A-Z]?\\d{3,4}[A-Z])\\b\\s*");

    private final String model;
    private final String jnum;
    private final String fwver;

    public SysDescr(String model, String jnum, String fwver) {
        this.model = model;
        this.jnum = jnum;
        this.fwver = fwver;
    }

    /** The parts of a sysDescr, or null when it does not name a firmware revision. */
    public static SysDescr parse(String sysDescr) {
        Matcher m = sysDescr == null ? null : DESCR.matcher(sysDescr.trim());
        if (m == null || !m.find()) {
            return null;
        }
        String product = m.group(1).trim();
        Matcher j = JNUM.matcher(product);
        if (!j.find()) {
            return new SysDescr(product, "", m.group(2));
        }
        // the model is what follows the J-number ("Switch 5406Rzl2")
        String model = product.substring(j.end()).trim();
        return new SysDescr(model.isEmpty() ? product : model, j.group(1), m.group(2));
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

    @Override
    public String toString() {
        return "SysDescr[model=" + model + ", jnum=" + jnum + ", fwver=" + fwver + "]";
    }
}
