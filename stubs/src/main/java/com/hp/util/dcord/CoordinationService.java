// Stand-in for the controller's coordination service: the cluster members (from a setting, see
// ClusterService) and publish/subscribe among this node's subscribers.
package com.hp.util.dcord;

public class CoordinationService {

    private final PublishSubscribeService pubSub = new PublishSubscribeService();
    private final ClusterService cluster = new ClusterService();

    public PublishSubscribeService getPublishSubscribeService() {
        return pubSub;
    }

    public ClusterService getClusterService() {
        return cluster;
    }
}
