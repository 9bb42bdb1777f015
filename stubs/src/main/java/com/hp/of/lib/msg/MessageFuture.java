// Stand-in for the controller's OpenFlow library (com.hp.of.lib.msg): the outcome of a sent
// message. The stand-in controller hands a message to the datapath at once, so it is done.
package com.hp.of.lib.msg;

public class MessageFuture {

    private final OpenflowMessage request;

    public MessageFuture(OpenflowMessage request) {
        this.request = request;
    }

    public OpenflowMessage request() {
        return request;
    }
}
