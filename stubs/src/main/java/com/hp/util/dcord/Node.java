// Stand-in for the controller's cluster member type (com.hp.util.dcord.Node).
package com.hp.util.dcord;

import com.hp.util.ip.IpAddress;

public final class Node {

    private final Host host;
    private final boolean local;

    Node(IpAddress address, boolean local) {
        this.host = new Host(address);
        this.local = local;
    }

    /** True for the node this process is. */
    public boolean isLocal() {
        return local;
    }

    public Host getHost() {
        return host;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Node && host.address.equals(((Node) o).host.address);
    }

    @Override
    public int hashCode() {
        return host.address.hashCode();
    }

    /** The machine a node runs on. */
    public static final class Host {
        private final IpAddress address;

        Host(IpAddress address) {
            this.address = address;
        }

        public IpAddress address() {
            return address;
        }
    }
}
