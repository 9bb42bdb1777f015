/*
 * Checks that audit users added through the service survive a full stop and restart of the
 * launcher on the same data directory. It also checks that adding a name twice keeps one copy and
 * that names keep the order in which they were first added.
 */
package com.hp.sdn.app.sentinel.audit;

import static org.junit.Assert.assertEquals;

import com.hp.sdn.app.sentinel.api.user.AuditUserService;
import com.hp.sdn.launcher.Launcher;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;

import org.junit.Test;

public class AuditUserManagerTest {

    @Test
    public void addListSurvivesRestart() throws Exception {
        Path dir = Files.createTempDirectory("sentinel");
        Map<String, Map<String, Object>> config = Map.of(
                "com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager", Map.of("data.dir", dir.toString()));
        Launcher.start(config);
        AuditUserService users = Launcher.service(AuditUserService.class);
        users.addUser("alice");
        users.addUser("bob");
        // The second "alice" leaves two names, not three.
        users.addUser("alice");
        assertEquals("[\"alice\",\"bob\"]", users.getAuditUsers().toString());

        Launcher.stop();
        Launcher.start(config);
        assertEquals("[\"alice\",\"bob\"]", Launcher.service(AuditUserService.class).getAuditUsers().toString());
        Launcher.stop();
        // Reverse order puts each child path before its parent, so every directory is already
        // empty when it is deleted.
        Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }
}
