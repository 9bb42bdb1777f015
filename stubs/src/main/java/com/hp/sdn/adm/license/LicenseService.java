// Stand-in for the controller's licence check. The real controller answers from the licences
// installed on it; this stand-in has no licence store and no way to install one, so it refuses
// every product.
package com.hp.sdn.adm.license;

public class LicenseService {

    /** How many end points the installed licences of the product allow; 0 when it has none. */
    public int getLicensedCount(String product) {
        return 0;
    }
}
