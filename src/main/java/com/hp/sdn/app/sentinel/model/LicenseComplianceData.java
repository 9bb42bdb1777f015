package com.hp.sdn.app.sentinel.model;

/**
 * One licence compliance sample: when it was taken, the quantity of end points the licence allows,
 * the number of distinct end points seen, and whether that number stayed within the licence.
 */
public class LicenseComplianceData {

    public static final String COMPLIANT = "Compliant";
    public static final String NON_COMPLIANT = "Non-Compliant";

    private final Long time;
    private final Integer licenseQuantity;
    private final Integer actualLicenseQuantity;
    private final String complianceStatus;

    public LicenseComplianceData(long time, int licenseQuantity, int actualLicenseQuantity,
            String complianceStatus) {
        this.time = time;
        this.licenseQuantity = licenseQuantity;
        this.actualLicenseQuantity = actualLicenseQuantity;
        this.complianceStatus = complianceStatus;
    }

    public Long getTime() {
        return time;
    }

    public Integer getLicenseQuantity() {
        return licenseQuantity;
    }

    public Integer getactualLicenseQuantity() {
        return actualLicenseQuantity;
    }

    public String getComplianceStatus() {
        return complianceStatus;
    }
}
