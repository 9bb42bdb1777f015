/*
 * Turns a dotted firmware version such as "K.15.16" into a named release and tells whether tunnels
 * are supported. Only COLORADO and MEMPHIS override isTunnelSupported, to return false. Both
 * static methods need at least three dot-separated fields with numeric second and third fields;
 * otherwise the split or parse throws.
 */
package com.hp.sdn.app.sentinel.dm.impl;

public enum FirmwareRelease {
    COLORADO{
        @Override
        public boolean isTunnelSupported() {
            return false;
        }
    }, MEMPHIS{
        @Override
        public boolean isTunnelSupported() {
            return false;
        }
    }, NASHVILLE, ORLANDO, PORTLAND;


    boolean isTunnelSupported()
    {
        return true;
    }


    public static FirmwareRelease getRelease(String fwVer)
    {
        // The first field is never parsed, so it may hold letters. Example: "K.15.16" gives major
        // 15 and minor 16, so ORLANDO; "K.16.02" has major 16, so PORTLAND; "K.15.13" gives
        // COLORADO; "K.15.20" falls through to PORTLAND.
        String[] parts = fwVer.split("\\.");
        Integer majVer = Integer.parseInt(parts[1]);
        Integer minVer = Integer.parseInt(parts[2]);
        if (majVer > 15)
        {
            return PORTLAND;
        }
        if (minVer < 14)
        {
            return COLORADO;
        }
        if (minVer == 14)
        {
            return MEMPHIS;
        }

        if (minVer == 15)
        {
            return NASHVILLE;
        }

        if (minVer == 16)
        {
            return ORLANDO;
        }

        return PORTLAND;
    }

    /**
     * Returns the same answer as getRelease(fwVer).isTunnelSupported() for every input it can
     * parse. For example, "K.15.14" gives false, matching MEMPHIS, while "K.15.15" or "K.16.01"
     * gives true.
     */
    public static boolean isTunnelSupported(String fwVer)
    {
        String[] parts = fwVer.split("\\.");
        Integer minVer = Integer.parseInt(parts[2]);
        Integer majVer = Integer.parseInt(parts[1]);

        boolean isSupported = false;
        if (majVer > 15 || minVer >= 15)
        {
            isSupported = true;
        }

        return isSupported;
    }
}
