// Stand-in for the controller's cluster membership service (com.hp.util.dcord.ClusterService).
// The members are the addresses of the setting "sdn.cluster.nodes" (comma-separated); without it
// the cluster is this node alone. This node is the member at "sdn.system.address" (default 127.0.0.1).
// The first member of the setting leads the team.
package com.hp.util.dcord;

import com.hp.util.ip.IpAddress;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class ClusterService {

    private final Set<Node> nodes;
    private final Node leader;

    public ClusterService() {
        String self = System.getProperty("sdn.system.address", "127.0.0.1");
        String[] members = System.getProperty("sdn.cluster.nodes", self).split(",");
        nodes = Arrays.stream(members)
                .map(IpAddress::valueOf)
                .map(a -> new Node(a, a.equals(IpAddress.valueOf(self))))
                .collect(Collectors.toUnmodifiableSet());
        IpAddress first = IpAddress.valueOf(members[0]);
        leader = nodes.stream().filter(n -> n.getHost().address().equals(first)).findFirst().get();
    }

    /** The member that leads the team. */
    public Node getLeader() {
        return leader;
    }

    public Set<Node> getActiveNodes() {
        return nodes;
    }
}
