/*
 * Works out a datapath's vendor from the manufacturer, hardware and software description strings
 * in its DataPathInfo, then maps that vendor to a new configuration strategy object. Every vendor
 * except UNKNOWN has up to three regular expressions, checked against the three descriptions in
 * that order. Vendors are tried in declaration order and the first full match wins, so the order
 * of the constants decides between vendors whose patterns overlap. UNKNOWN is the result when
 * nothing matches.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.of.lib.dt.DataPathInfo;

import java.util.EnumMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum DeviceVendor {
    /**
     * Declared before HP because both match a manufacturer containing "HP". A software description
     * containing "Comware" is therefore classed as H3C before the HP patterns are tried.
     */
    H3C {
        @Override
        DeviceConfigStrategy strategy() {
            return new H3CDeviceConfigStrategy();
        }
    },
    HP {
        @Override
        DeviceConfigStrategy strategy() {
            return new HPDeviceConfigStrategy();
        }
    },
    /**
     * Uses the same strategy class as HP and is tried before ARUBALC. An "Aruba" device whose
     * software string fits the version pattern is therefore classed as ARUBA.
     */
    ARUBA {
        @Override
        DeviceConfigStrategy strategy() {
            return new HPDeviceConfigStrategy();
        }
    },
    ARUBALC {
        @Override
        DeviceConfigStrategy strategy() {
            return new AurbaLcDeviceConfigStartegy();
        }
    },
    NICIRA {
        @Override
        DeviceConfigStrategy strategy() {
            return new OvsDeviceConfigStartegy();
        }
    },
    /**
     * Recognised by its manufacturer description, but configured with the same strategy class as
     * UNKNOWN.
     */
    CPQD {
        @Override
        DeviceConfigStrategy strategy() {
            return new UnknownDeviceStrategy();
        }
    },
    UNKNOWN {
        @Override
        DeviceConfigStrategy strategy() {
            return new UnknownDeviceStrategy();
        }
    };

    // A series of regexp patterns is required for matching because
    // some vendors share manufacturer descriptions but have distinct values
    // for hardware and software descriptions. Checking for all three
    // leads to matching against different vendors.
    private static final Logger logger = LoggerFactory.getLogger(DeviceVendor.class.getName());

    /**
     * Array slots are manufacturer, hardware and software, in that order, and a null slot means
     * "don't care". find() matches anywhere in the string, so a manufacturer such as "hp inc"
     * matches "HP".
     */
    private static final EnumMap<DeviceVendor, Pattern[]> vendorMap = new EnumMap<>(DeviceVendor.class);

    static {
        vendorMap.put(H3C, new Pattern[]{
                Pattern.compile("HP", Pattern.CASE_INSENSITIVE),    // Manufacturer description
                null,                                               // Hardware - don't care
                Pattern.compile("Comware")                          // Software desc
        });

        // The software pattern accepts letters, dot, digits, dot, digits, or "Ver" followed by a
        // token. For example, "WB.16.02.0012" matches through "WB.16.02".
        vendorMap.put(HP, new Pattern[]{
                Pattern.compile("HP", Pattern.CASE_INSENSITIVE),
                null,
                Pattern.compile("[A-Z]+\\.\\d+\\.\\d+|Ver\\s+(\\S+)", Pattern.CASE_INSENSITIVE)
        });

        vendorMap.put(ARUBA, new Pattern[]{
                Pattern.compile("Aruba", Pattern.CASE_INSENSITIVE),
                null,
                Pattern.compile("[A-Z]+\\.\\d+\\.\\d+|Ver\\s+(\\S+)", Pattern.CASE_INSENSITIVE)
        });

        // Checks only the manufacturer and hardware model, and ignores the software description. A
        // "Hewlett Packard Enterprise" device with a listed model such as Aruba7010 lands here,
        // because the ARUBA and HP manufacturer patterns do not match that string.
        vendorMap.put(ARUBALC, new Pattern[]{
                Pattern.compile("Aruba|Hewlett\\sPackard\\sEnterprise", Pattern.CASE_INSENSITIVE),
                Pattern.compile("VMC|Aruba7005|Aruba7008|Aruba7010|Aruba7024|Aruba7030|Aruba7205|Aruba7210|Aruba7220|Aruba7240", Pattern.CASE_INSENSITIVE),
                null,
        });
        
        // A single pattern, so only the manufacturer description is compared.
        vendorMap.put(NICIRA, new Pattern[]{
                Pattern.compile("Nicira", Pattern.CASE_INSENSITIVE)
        });
        
        vendorMap.put(CPQD, new Pattern[]{
                Pattern.compile("CPqD", Pattern.CASE_INSENSITIVE)
        });
    }

    abstract DeviceConfigStrategy strategy();

    public static DeviceConfigStrategy getStrategy(DataPathInfo dpInfo) {
        DeviceVendor v = getVendor(dpInfo);
        return v.strategy();
    }

    /**
     * The three description strings are re-read on each loop pass; they are only compared, never
     * changed, so the result depends only on the first vendor whose patterns all fit.
     */
    public static DeviceVendor getVendor(DataPathInfo dpInfo) {
        DeviceVendor dvend = UNKNOWN;
            for (DeviceVendor v : DeviceVendor.values()) {
                logger.debug("devicevendor.values():: "+v.name());
                if (v != UNKNOWN) {
                    Pattern[] parr = vendorMap.get(v);
                    if (parr != null) {
                        String[] descArr = {dpInfo.manufacturerDescription(), dpInfo.hardwareDescription(), dpInfo.softwareDescription()};
                        logger.debug("descArr :: mfr: {} hw: {} sw: {}",dpInfo.manufacturerDescription(), dpInfo.hardwareDescription(), dpInfo.softwareDescription());
                        if (findPattern(parr, descArr)) {
                            dvend = v;
                            break;
                        }
                    }
                }
            }
        return dvend;
    }

    /**
     * Compares each non-null pattern with the description in the same slot, skips a slot when
     * either side is null, and stops at the first miss. The result is true only if at least one
     * slot was compared and every compared slot matched. For example, HP's patterns against
     * manufacturer "HP" and a null software string give true, from the manufacturer slot alone.
     */
    private static boolean findPattern(Pattern[] parr, String[] descArr) {
        boolean found = false;
        for (int i = 0; i < parr.length; i++) {
            if ((null != parr[i]) && (null != descArr[i])) {
            Matcher m = parr[i].matcher(descArr[i]);
                found = m.find();
                if (!found) {
                    break;
                }
            }
        }
        return found;
    }
}
