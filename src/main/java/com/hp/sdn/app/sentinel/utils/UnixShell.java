package com.hp.sdn.app.sentinel.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a local command.
 */
public final class UnixShell {

    private UnixShell() {
    }

    /** Runs the command and returns what it printed; its error output is discarded. */
    public static String execCmd(String[] cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
            p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted running " + cmd[0], e);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
