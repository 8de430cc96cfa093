/*
 * Robolectric tests drive TalkConfiguration's actions through TalkManager and check both the
 * processing codes and the events the listener receives. setUp sets an activity so that an
 * application context exists, and installs a listener that records every event type and data map
 * in order; tearDown removes it. The execute helper builds the option map from key and value
 * pairs, asserts success and the expected event type, and returns the last event's data for
 * further checks.
 */
package com.zalvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalvovan.TalkConfiguration.Action;
import com.zalvovan.TalkConfiguration.BlockHistory;
import com.zalvovan.TalkConfiguration.SpamPolicy;
import com.zalvovan.TalkConfiguration.TalkConfigurationListener;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.talk.TalkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalkConfigurationTest {

    /**
     * Both lists grow in step, one entry per event, so their last entries belong to the latest
     * call.
     */
    private final List<Integer> eventTypes = new ArrayList<>();
    private final List<Map<String, Object>> events = new ArrayList<>();

    @Before
    public void setUp() {
        ActivityManager.getInstance().setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(TalkConfiguration.setTalkConfigurationListener((type, data) -> {
            eventTypes.add(type);
            events.add(data);
        }));
    }

    @After
    public void tearDown() {
        TalkConfiguration.removeTalkConfigurationListener();
    }

    /**
     * Options come as alternating keys and values, such as "RoomId", "r1", "PolicyNumber", 1.
     */
    private Map<String, Object> execute(int action, int eventType, Object... options) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < options.length; i += 2) {
            map.put((String) options[i], options[i + 1]);
        }
        assertEquals(TalkManager.PROCESSING_SUCCESS, TalkConfiguration.execute(action, map));
        // The event types the tests pass are the ones they expect from the listener, with 4 shared
        // by applying and by releasing a room.
        assertEquals(eventType, (int) eventTypes.get(eventTypes.size() - 1));
        return events.get(events.size() - 1);
    }

    private static Talk.TalkUser user(String userId) throws Exception {
        return new Talk.TalkUser(new JSONObject().put("UserId", userId));
    }

    @Test
    public void spamPoliciesAreSetRemovedAndKept() {
        List<SpamPolicy> set = Arrays.asList(new SpamPolicy(1, 10, 3), new SpamPolicy(2, 5, 1));
        // The event carries the policies in the order given, so it equals the input list.
        assertEquals(set, execute(Action.SET_SPAM_POLICIES, 1, "SpamPolicies", set).get("SpamPolicies"));
        // Setting policy 1 again replaces its values while policy 2 stays, so after 2 is removed
        // only the new policy 1, with sec 60 and count 9, is left.
        execute(Action.SET_SPAM_POLICIES, 1, "SpamPolicies", List.of(new SpamPolicy(1, 60, 9)));

        assertEquals("[SpamPolicy{policyNumber=2, sec=5, count=1}]",
                execute(Action.REMOVE_SPAM_POLICIES, 2, "PolicyNumbers", List.of(2)).get("SpamPolicies").toString());
        // what GET returns is read back from the device's storage
        assertEquals("[SpamPolicy{policyNumber=1, sec=60, count=9}]",
                execute(Action.GET_SPAM_POLICIES, 3).get("SpamPolicies").toString());
    }

    @Test
    public void roomPoliciesAreAppliedAndReleased() {
        execute(Action.SET_SPAM_POLICIES, 1, "SpamPolicies", Arrays.asList(new SpamPolicy(1, 10, 3), new SpamPolicy(2, 5, 1)));
        Map<String, Object> applied = execute(Action.APPLY_SPAM_POLICY_TO_ROOM, 4, "RoomId", "r1", "PolicyNumber", 1);
        assertEquals("r1", applied.get("RoomId"));
        assertEquals("[SpamPolicy{policyNumber=1, sec=10, count=3}]", applied.get("SpamPolicies").toString());
        execute(Action.APPLY_SPAM_POLICY_TO_ROOM, 4, "RoomId", "r2", "PolicyNumber", 2);
        assertEquals("{r1=SpamPolicy{policyNumber=1, sec=10, count=3}, r2=SpamPolicy{policyNumber=2, sec=5, count=1}}",
                execute(Action.GET_SPAM_POLICY_TO_ROOM, 6).get("Rooms").toString());
        // A release is reported as event 4 with an empty list of policies.
        assertEquals("[]", execute(Action.RELEASE_SPAM_POLICY_TO_ROOM, 4, "RoomId", "r1").get("SpamPolicies").toString());

        // removing a policy releases the rooms that use it
        execute(Action.REMOVE_SPAM_POLICIES, 2, "PolicyNumbers", List.of(2));
        // After r1 was released, r2 was the only room left, and it used policy 2.
        assertEquals("{}", execute(Action.GET_SPAM_POLICY_TO_ROOM, 6).get("Rooms").toString());
    }

    @Test
    public void usersAreBlockedAndUnblocked() throws Exception {
        BlockHistory blocked = (BlockHistory) execute(Action.BLOCK_USER, 7, "TalkUser", user("u1")).get("BlockHistory");
        assertTrue(blocked.getBlockTimestamp() > 0);
        assertEquals(0, blocked.getUnblockTimestamp());
        execute(Action.BLOCK_USER, 7, "TalkUser", user("u2"));
        BlockHistory unblocked = (BlockHistory) execute(Action.UNBLOCK_USER, 9, "TalkUser", user("u1")).get("BlockHistory");
        assertTrue(unblocked.getUnblockTimestamp() >= unblocked.getBlockTimestamp());

        // Unblocking closes u1's history rather than removing it, so two histories remain, u1's
        // first in insertion order, and only u2 is still blocked.
        List<?> histories = (List<?>) execute(Action.GET_BLOCK_HISTORIES, 11).get("BlockHistories");
        assertEquals(2, histories.size());
        assertEquals(unblocked.toString(), histories.get(0).toString());
        assertEquals("[TalkUser{userId=u2}]", execute(Action.GET_BLOCK_USERS, 12).get("TalkUsers").toString());
    }

    @Test
    public void removedListenerGetsNoEvents() {
        assertTrue(TalkConfiguration.removeTalkConfigurationListener());
        assertFalse(TalkConfiguration.removeTalkConfigurationListener());
        assertFalse(TalkConfiguration.setTalkConfigurationListener(null));

        // With null options a read action still succeeds, and with no listener it delivers
        // nothing.
        assertEquals(TalkManager.PROCESSING_SUCCESS, TalkConfiguration.execute(Action.GET_SPAM_POLICIES, null));
        assertTrue(events.isEmpty());
    }

    @Test
    public void spamPolicyAllowsCountPassesPerWindow() throws Exception {
        // A policy of 1 second and count 2 is expected to pass two adds and refuse the third. It
        // passes again once the 1-second window has gone by, and the 1100 ms sleep leaves 100 ms
        // of margin.
        SpamPolicy policy = new SpamPolicy(1, 1, 2);
        assertTrue(policy.add());
        assertTrue(policy.add());
        assertFalse(policy.add());
        Thread.sleep(1100);
        assertTrue(policy.add());
    }

    @Test
    public void wrongOptionsAndUnknownActionsAreRefused() throws Exception {
        execute(Action.BLOCK_USER, 7, "TalkUser", user("u1"));
        events.clear();

        // Each call is refused with -2 for a different check: a missing option, a wrong item type,
        // unknown policy 5, a room with no policy, blocking u1 twice, and unblocking u2, who was
        // never blocked.
        assertEquals(-2, TalkConfiguration.execute(Action.SET_SPAM_POLICIES, null));
        assertEquals(-2, TalkConfiguration.execute(Action.SET_SPAM_POLICIES, Map.of("SpamPolicies", List.of("policy"))));
        assertEquals(-2, TalkConfiguration.execute(Action.APPLY_SPAM_POLICY_TO_ROOM, Map.of("RoomId", "r1", "PolicyNumber", 5)));
        assertEquals(-2, TalkConfiguration.execute(Action.RELEASE_SPAM_POLICY_TO_ROOM, Map.of("RoomId", "r1")));
        assertEquals(-2, TalkConfiguration.execute(Action.BLOCK_USER, Map.of("TalkUser", user("u1"))));
        assertEquals(-2, TalkConfiguration.execute(Action.UNBLOCK_USER, Map.of("TalkUser", user("u2"))));
        // Action 8 is expected to match no case and return -1.
        assertEquals(-1, TalkConfiguration.execute(8, null));
        // No refused call sent an event or changed storage, so u1 is still the only blocked user.
        assertTrue(events.isEmpty());
        assertEquals("[TalkUser{userId=u1}]", execute(Action.GET_BLOCK_USERS, 12).get("TalkUsers").toString());
    }
}
