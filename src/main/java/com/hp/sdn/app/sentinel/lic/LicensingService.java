package com.hp.sdn.app.sentinel.lic;

import com.hp.sdn.app.sentinel.model.dt.EndPointId;

/**
 * The application's licence: whether it is licensed, and how many end points use it against how
 * many the licence allows.
 */
public interface LicensingService {

    /** Whether the controller holds a licence for the application. */
    boolean isLicensed();

    /** Counts an end point seen; each end point counts once per compliance sample. */
    void registerEndPoint(EndPointId id);

    /** The recorded licence compliance samples. */
    LicenseComplianceDao getLicComplDao();
}
