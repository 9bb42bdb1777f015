/*
 * Tests the VLAN group service on a launcher and devices set up by DeviceTestBase, with a device
 * connected through h3c(1, 10, 20, 30) before each test. VLAN group events from the message
 * dispatcher are queued and read in order by nextEvent. One test covers add, an update that moves
 * a VLAN between groups, lookup by id and name, and delete. The other checks that invalid adds are
 * refused with reason INVALID and a fixed message. Each test deletes the groups it added before it
 * ends.
 */
package com.hp.sdn.app.sentinel.bl.customlist.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.dm.impl.DeviceTestBase;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.messages.VlanGroupPortableEvent;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.launcher.Launcher;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class VlanGroupManagerTest extends DeviceTestBase {

    private final BlockingQueue<VlanGroupPortableEvent> events = new LinkedBlockingQueue<>();
    private VlanGroupService groups;

    @Before
    public void discoverVlans() throws Exception {
        groups = Launcher.service(VlanGroupService.class);
        Launcher.service(MessageDispatcher.class).addMsgHandler(VlanGroupPortableEvent.class, events::add);
        connect(h3c(1, 10, 20, 30));
    }

    private VlanGroupPortableEvent nextEvent() throws InterruptedException {
        // Returns null if no event arrives within five seconds.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void groupsAreAddedUpdatedFoundAndDeleted() throws Exception {
        VlanGroup g1 = new VlanGroup("g1", "servers", Set.of(10, 40));
        groups.add(g1);
        groups.add(new VlanGroup("g2", "guests", Set.of(20)));
        assertEquals(VlanGroupPortableEvent.Type.VG_ADDED, nextEvent().type());
        List<VlanGroup> all = groups.loadAll();
        assertEquals(3, all.size());
        // The default group "Internal" is expected last in loadAll, holding VLAN 30, which neither
        // g1 (10, 40) nor g2 (20) names.
        assertEquals(new VlanGroup("default-id", "Internal", Set.of(30)), all.get(2));
        assertEquals(all.get(2), groups.findById("default-id"));
        assertEquals(g1, groups.findById("g1"));

        // Giving g2 VLAN 10 takes it from g1: the modified-groups map pairs g1 in its new state,
        // with only 40, with the set that moved, {10}.
        groups.update(new VlanGroup("g2", "guests", Set.of(10, 20)));
        // This event is read without checking its type; the one after it carries the move.
        nextEvent();
        VlanGroupPortableEvent moved = nextEvent();
        assertEquals(VlanGroupPortableEvent.Type.VG_MODIFIED, moved.type());
        assertEquals(Map.of(new VlanGroup("g1", "servers", Set.of(40)), Set.of(10)), moved.getModifiedGroups());
        assertEquals(Set.of(10, 20), groups.findByName("guests").getVlans());

        groups.delete("g1");
        assertEquals(VlanGroupPortableEvent.Type.VG_DELETED, nextEvent().type());
        assertNull(groups.findById("g1"));
        // After g1 is gone, g2 comes first and the default group is still last.
        assertEquals(List.of(groups.findById("g2"), new VlanGroup("default-id", "Internal", Set.of(30))),
                groups.loadAll());
        groups.delete("g2");
    }

    /**
     * Expects add to throw a CompletionException with reason INVALID and exactly this message; an
     * add that succeeds fails the test.
     */
    private void refused(VlanGroup g, String message) {
        try {
            groups.add(g);
            fail("not refused: " + message);
        } catch (CompletionException e) {
            assertEquals(CompletionException.FailureReason.INVALID, e.getReason());
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void reservedIdDuplicateNameAndEmptyGroupAreRefused() {
        groups.add(new VlanGroup("g1", "servers", Set.of(10)));
        // The reserved id "default-id" is refused as a duplicate even under a new name, and the
        // next line refuses a new id that reuses the name "servers".
        refused(new VlanGroup("default-id", "other", Set.of(20)), "Invalid entry to add duplicate exists");
        refused(new VlanGroup("g9", "servers", Set.of(20)), "Invalid entry to add duplicate exists");
        refused(new VlanGroup("g9", "empty", Set.of()), "Cannot add empty VLAN Group");
        // Only g1 and the default group are stored; none of the refused groups got in.
        assertEquals(2, groups.loadAll().size());
        groups.delete("g1");
    }
}
