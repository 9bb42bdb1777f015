/*
 * Tests priority white list policies: adding with validation and overlap checks, update, disable,
 * enable and delete, and the flow rules each change leaves on the connected switches. Flows are
 * picked out by the PWL cookie text, and most checks wait with await because the rules are sent
 * asynchronously. Schedules drive when rules are applied. clockAt moves the JVM's default zone, so
 * the same wall-clock times work whenever the tests run. cleanUp removes the policies, test
 * schedules, holidays, list and group after each test so the next one starts empty.
 */
package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.HolidaysConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicy;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicyEntry;
import com.hp.sdn.app.sentinel.dm.impl.DeviceTestBase;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.sdn.app.sentinel.model.Days;
import com.hp.sdn.app.sentinel.model.HolidayInfo;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.policy.PolicyContributor;
import com.hp.sdn.app.sentinel.policy.PolicyEntry.AdminState;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.IpAddress;
import com.hp.util.tuple.Pair;

import java.net.InetAddress;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Priority white list policies through the launcher, on an H3C stand-in switch whose VLAN 10 is in
 * the policies' VLAN group, with a list of two names that resolve here. The JVM's time zone is
 * shifted so that the local time is a few seconds before a schedule's end when a test needs a
 * trigger to fire.
 */
public class PriorityWhiteListManagerTest extends DeviceTestBase {

    private static final String LIST = "pwl-1";
    private static final String GROUP = "vg-1";
    /**
     * The cookie text used to tell this feature's flows from any others on a switch.
     */
    private static final String PWL = "cookie=0xebabe";
    private DataPathInfo dp;
    private CustomListMetaData meta;
    private String host;
    private PolicyContributor<PriorityWhiteListPolicy> pwl;
    private ScheduleConfigService schedules;

    @Before
    public void artifacts() throws Exception {
        dp = h3c(1, 10, 30);
        connect(dp);
        // A switch must be discovered before it can be named as a downstream switch, so setup
        // waits until its address appears among the devices.
        await(() -> dm.getDevices().stream().anyMatch(d -> d.getIpAddress().equals(dp.remoteAddress())));
        pwl = Launcher.service(PolicyCatalogService.class).getContributor(PriorityWhiteListPolicy.class);
        schedules = Launcher.service(ScheduleConfigService.class);
        // The local host name is the second domain in the list, next to localhost.
        host = InetAddress.getLocalHost().getHostName();
        meta = new CustomListMetaData(LIST, "prio", CustomListMetaData.ListType.PriorityWhiteList, "");
        domains(true);
        Launcher.service(VlanGroupService.class).add(new VlanGroup(GROUP, "voice", Set.of(10)));
    }

    @After
    public void cleanUp() {
        pwl.loadAll().forEach(pwl::deleteEntry);
        // Only schedules named "s-..." are made by these tests; built-in ones such as
        // default-always-uid stay.
        schedules.loadAll().stream().filter(s -> s.getId().startsWith("s-")).forEach(s -> schedules.delete(s.getId()));
        HolidaysConfigService holidays = Launcher.service(HolidaysConfigService.class);
        holidays.loadAll().forEach(h -> holidays.delete(h.getId()));
        Launcher.service(CustomListConfigService.class).deleteCustomList(LIST);
        Launcher.service(VlanGroupService.class).delete(GROUP);
    }

    private void domains(boolean active) {
        // Rewrites both domains with the given enabled flag; false switches off every domain in
        // the list.
        Launcher.service(CustomListConfigService.class).updateCustomList(meta,
                List.of(Pair.valueOf("localhost", active), Pair.valueOf(host, active)), null);
    }

    /** Shifts the JVM's time zone so that the local time is now h:m:s. */
    private static void clockAt(int h, int m, int s) {
        // Target time of day minus the current UTC time of day, in milliseconds, for example
        // 12:00:00 wanted at 09:30:00 UTC gives +2.5 hours. The result can be negative, down to
        // just under minus one day.
        long offset = new LocalTime(h, m, s).getMillisOfDay() - System.currentTimeMillis() % 86_400_000L;
        // The offset is cut to whole seconds, toward zero, before the zone is built.
        DateTimeZone zone = DateTimeZone.forOffsetMillis((int) (offset / 1000 * 1000));
        DateTimeZone.setDefault(zone);
        // Both Joda's and the JDK's default zones are set, so local times agree whichever API
        // reads the clock.
        TimeZone.setDefault(zone.toTimeZone());
    }

    private void schedule(String id, String from, String to, boolean allDay, boolean onHolidays) {
        // Yesterday to tomorrow on every day, so only the times, allDay and onHolidays decide
        // whether the schedule applies now.
        ScheduleInfo s = new ScheduleInfo(id, id, "", LocalDate.now().minusDays(1), LocalDate.now().plusDays(1),
                LocalTime.parse(from), LocalTime.parse(to), allDay, true, onHolidays, true, EnumSet.allOf(Days.class));
        // Adds the schedule on first use and updates it afterwards, so tests can change one
        // schedule in place.
        if (schedules.findById(id) == null) {
            schedules.add(s);
        } else {
            schedules.update(s);
        }
    }

    private static PriorityWhiteListPolicyEntry entry(String id, String name, AdminState state, String list,
            String group, String sched, int dscp, IpAddress... downstream) {
        return new PriorityWhiteListPolicyEntry(id, name, "", state, "pwl", false, 0L, group, list, sched, 5, dscp,
                Set.of(downstream));
    }

    private static PriorityWhiteListPolicyEntry entry(String id, String sched, IpAddress... downstream) {
        // Defaults used by most tests: name "Voice", enabled, the test list and group, DSCP 46.
        return entry(id, "Voice", AdminState.ENABLED, LIST, GROUP, sched, 46, downstream);
    }

    private Set<String> pwlFlows(DataPathInfo d) {
        return flows(d, PWL);
    }

    private void refused(PriorityWhiteListPolicyEntry e, String message) {
        try {
            pwl.addEntry(e);
            fail("not refused: " + message);
        } catch (CompletionException ex) {
            // Compares the exact refusal text, so these messages must stay as they are.
            assertEquals(message, ex.getMessage());
        }
    }

    @Test
    public void policiesAreAddedRefusedUpdatedDisabledAndDeleted() throws Exception {
        clockAt(12, 0, 0);
        schedule("s-day", "12:00", "18:00", false, true);
        schedule("s-eve", "17:00", "19:00", false, true);
        schedule("s-late", "18:00", "19:00", false, true);
        IpAddress sw = dp.remoteAddress();
        pwl.addEntry(entry("p1", "s-day", sw));
        // With the switch as downstream, the policy installs two flows, one matching the address
        // as destination and one as source.
        await(() -> pwlFlows(dp).equals(Set.of("prio=34220 " + PWL + " match=[ETH_TYPE=IPv4, IPV4_DST=127.0.0.1]",
                "prio=34220 " + PWL + " match=[ETH_TYPE=IPv4, IPV4_SRC=127.0.0.1]")));

        // Each refusal differs from a valid entry in one field: a missing list, group or schedule,
        // or an undiscovered downstream switch.
        refused(entry("p2", "x", AdminState.ENABLED, "nolist", GROUP, "s-late", 46), "Invalid Priority White List");
        refused(entry("p2", "x", AdminState.ENABLED, LIST, "nogroup", "s-late", 46), "Invalid Vlan Group");
        refused(entry("p2", "x", AdminState.ENABLED, LIST, GROUP, "nosched", 46), "Invalid Schedule");
        refused(entry("p2", "x", AdminState.ENABLED, LIST, GROUP, "s-late", 46, IpAddress.valueOf("127.0.0.99")),
                "Invalid Down Stream Switch 127.0.0.99. It is not discovered by Network Protector");
        String failed = "Failed to create the policy. ";
        // Names are compared without regard to case, so "VOICE" clashes with "Voice".
        refused(entry("p2", "VOICE", AdminState.ENABLED, LIST, GROUP, "s-late", 1), failed
                + "A policy with same name already exists");
        // s-eve, 17:00 to 19:00, overlaps s-day, 12:00 to 18:00.
        refused(entry("p2", "x", AdminState.ENABLED, LIST, GROUP, "s-eve", 1), failed
                + "This policy overlaps with an existing policy - Voice");
        LocalDate last = LocalDate.now().plusDays(1);
        // A one-day schedule for tomorrow that only applies on tomorrow's weekday, which still
        // overlaps p1.
        schedules.add(new ScheduleInfo("s-last", "s-last", "", last, last, LocalTime.parse("17:00"),
                LocalTime.parse("19:00"), false, false, true, true, EnumSet.of(Days.dayFromIsoDay(
                last.getDayOfWeek()))));
        refused(entry("p2", "x", AdminState.ENABLED, LIST, GROUP, "s-last", 1), failed
                + "This policy overlaps with an existing policy - Voice");
        refused(entry("p2", "x", AdminState.ENABLED, LIST, GROUP, "default-always-uid", 1), failed
                + "This policy overlaps with an existing policy - Voice");
        // p3 uses s-late, which starts at 18:00 when s-day ends, and is added disabled.
        pwl.addEntry(entry("p3", "Late", AdminState.DISABLED, LIST, GROUP, "s-late", 1));
        Set<String> ids = new HashSet<>();
        pwl.loadAll().forEach(e -> ids.add(e.entryId()));
        assertEquals(Set.of("p1", "p3"), ids);

        pwl.updateEntry(entry("p1", "Voice", AdminState.ENABLED, LIST, GROUP, "s-day", 10, sw));
        // The same two flows are sent again, now with the new DSCP value.
        await(() -> pwlFlows(dp).size() == 2 && lastPwlAdd().contains("IP_DSCP=10"));

        pwl.markDisabled(pwl.getPolicyEntry("p1"));
        await(() -> pwlFlows(dp).isEmpty());
        // a disabled policy that is edited stays unapplied
        pwl.updateEntry(entry("p1", "Voice", AdminState.DISABLED, LIST, GROUP, "s-day", 20, sw));
        // Gives time for any rule to be sent before checking that none was.
        Thread.sleep(1000);
        assertEquals(Set.of(), pwlFlows(dp));
        pwl.markEnabled(pwl.getPolicyEntry("p1"));
        await(() -> pwlFlows(dp).size() == 2 && lastPwlAdd().contains("IP_DSCP=20"));
        pwl.deleteEntry(pwl.getPolicyEntry("p1"));
        await(() -> pwlFlows(dp).isEmpty());
    }

    private String lastPwlAdd() {
        List<String> adds = cs.sent(dp.dpid()).stream().map(Object::toString)
                .filter(m -> m.contains(" ADD ") && m.contains(PWL)).collect(Collectors.toList());
        // The newest ADD carrying the PWL cookie, found by its text form, or an empty string if
        // there is none.
        return adds.isEmpty() ? "" : adds.get(adds.size() - 1);
    }

    @Test
    public void triggersFireOnTheScheduleAndHolidaysAreSkipped() throws Exception {
        // Ten seconds before the 12:01 end of s-min.
        clockAt(12, 0, 50);
        schedule("s-min", "12:00", "12:01", false, false);
        pwl.addEntry(entry("p1", "s-min"));
        await(() -> pwlFlows(dp).size() == 1);
        // now all day: the rules stay past the old end
        schedule("s-min", "12:00", "12:01", true, false);
        Thread.sleep(11_000);
        assertEquals(1, pwlFlows(dp).size());

        // Back to a timed schedule with the end six seconds away: the rule is re-added with a hard
        // timeout and then removed.
        clockAt(12, 0, 54);
        schedule("s-min", "12:00", "12:01", false, false);
        await(() -> lastPwlAdd().contains("hard=360"));
        await(() -> pwlFlows(dp).isEmpty());

        // A holiday today stops a schedule with onHolidays false from applying, so no rule is
        // installed until onHolidays is set.
        Launcher.service(HolidaysConfigService.class).add(new HolidayInfo("h1", "feast",
                LocalDate.now().toDateTimeAtStartOfDay().getMillis()));
        schedule("s-min", "12:00", "18:00", false, false);
        Thread.sleep(1000);
        assertEquals(Set.of(), pwlFlows(dp));
        schedule("s-min", "12:00", "18:00", false, true);
        await(() -> pwlFlows(dp).size() == 1);
    }

    @Test
    public void anOvernightScheduleKeepsTheRulesUntilMorning() throws Exception {
        // Two seconds before the overnight window starts.
        clockAt(21, 59, 58);
        schedule("s-night", "22:00", "06:00", false, true);
        pwl.addEntry(entry("p1", "s-night"));
        // The rule added when the window opens carries a hard timeout that keeps it until the
        // morning end.
        await(() -> lastPwlAdd().contains("hard=29100"));
    }

    @Test
    public void deactivationUnregistersTheContributor() {
        ((PriorityWhiteListManager) Launcher.component(PriorityWhiteListManager.class.getName())).deactivate();
        assertNull(Launcher.service(PolicyCatalogService.class).getContributor(PriorityWhiteListPolicy.class));
    }

    @Test
    public void changesReapplyAndDeactivationRemovesOnlyPwlFlows() throws Exception {
        clockAt(12, 0, 0);
        schedule("s-day", "12:00", "18:00", false, true);
        pwl.addEntry(entry("p1", "s-day"));
        await(() -> pwlFlows(dp).size() == 1);
        // A second switch on VLAN 10 that connects later also receives the policy's rule.
        DataPathInfo dp2 = h3c(2, 10);
        connect(dp2);
        await(() -> pwlFlows(dp2).size() == 1);

        // Switching off every domain in the list removes the rules from both switches.
        domains(false);
        await(() -> pwlFlows(dp).isEmpty() && pwlFlows(dp2).isEmpty());
        domains(true);
        await(() -> pwlFlows(dp).size() == 1);

        VlanGroupService groups = Launcher.service(VlanGroupService.class);
        // Moving the group to VLAN 40 takes the switch, on VLAN 10, out of the policy.
        groups.update(new VlanGroup(GROUP, "voice", Set.of(40)));
        await(() -> pwlFlows(dp).isEmpty());
        groups.update(new VlanGroup(GROUP, "voice", Set.of(10)));
        await(() -> pwlFlows(dp).size() == 1);

        // A flow without the PWL cookie, to show that stopping removes only this feature's rules.
        OfmFlowMod acl = (OfmFlowMod) OFRuleUtils.createACLRuleFlowMod(ProtocolVersion.V_1_3,
                IpAddress.valueOf("127.0.0.99")).toImmutable();
        cs.sendFlowMod(acl, dp.dpid(), null);
        Launcher.stop();
        // Stopping the launcher removes every PWL flow but leaves the other flow in place.
        assertEquals(Set.of(), pwlFlows(dp));
        assertEquals(1, flows(dp, "127.0.0.99").size());
        restart();
        // Services are replaced on restart, so the fields are looked up again for cleanUp to use.
        pwl = Launcher.service(PolicyCatalogService.class).getContributor(PriorityWhiteListPolicy.class);
        schedules = Launcher.service(ScheduleConfigService.class);
    }
}
