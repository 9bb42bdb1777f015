package com.hp.sdn.app.sentinel.lic;

import com.hp.sdn.app.sentinel.model.LicenseComplianceData;

import java.util.List;

/**
 * The stored licence compliance samples.
 */
public interface LicenseComplianceDao {

    /** The samples taken from {@code start} to {@code end} (milliseconds, both included), oldest first. */
    List<LicenseComplianceData> getRange(long start, long end);
}
