// Stand-in for the controller's REST client library (com.hp.sdn.misc): the status of a reply and its
// body, which is read from the connection when asked for.
package com.hp.sdn.misc;

import java.io.IOException;
import java.io.InputStream;

public class ResponseData {

    private final int status;
    private final InputStream body;

    public ResponseData(int status, InputStream body) {
        this.status = status;
        this.body = body;
    }

    public int status() {
        return status;
    }

    /** Reads the whole body; a second call gives nothing more. */
    public byte[] data() throws IOException {
        try (InputStream in = body) {
            return in.readAllBytes();
        }
    }
}
