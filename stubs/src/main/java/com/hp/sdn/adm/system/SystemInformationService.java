// Stand-in for the controller's system information service: this controller node's id and
// address. The address comes from the setting "sdn.system.address" (default 127.0.0.1).
package com.hp.sdn.adm.system;

import com.hp.util.ip.IpAddress;

import java.util.UUID;

public class SystemInformationService {

    private final SystemInfo system = new SystemInfo(
            IpAddress.valueOf(System.getProperty("sdn.system.address", "127.0.0.1")));

    public SystemInfo getSystem() {
        return system;
    }

    /** This controller node. */
    public static final class SystemInfo {
        private final Id id;
        private final IpAddress address;

        SystemInfo(IpAddress address) {
            this.address = address;
            this.id = new Id(UUID.nameUUIDFromBytes(address.toByteArray()));
        }

        public Id getId() {
            return id;
        }

        public IpAddress address() {
            return address;
        }
    }

    /** A node id. */
    public static final class Id {
        private final UUID value;

        Id(UUID value) {
            this.value = value;
        }

        public UUID getValue() {
            return value;
        }
    }
}
