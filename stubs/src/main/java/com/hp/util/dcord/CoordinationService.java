// Stand-in for the controller's coordination service (one local node).
package com.hp.util.dcord;

public class CoordinationService {

    private final PublishSubscribeService pubSub = new PublishSubscribeService();

    public PublishSubscribeService getPublishSubscribeService() {
        return pubSub;
    }
}
