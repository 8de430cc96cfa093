/*
 * Runs one configuration action per call against state kept on the device.
 * executeTalkConfiguration reads the stored JSON through TalkDataManager into policies sorted by
 * number, rooms sorted by id and a list of block histories. It changes them as the action asks,
 * writes all three back, then calls the listener once with an event type and a data map.
 * getOption, cast and getPolicy throw IllegalArgumentException, which becomes
 * PROCESSING_INVALID_OPTION before anything is written, so a refused action leaves storage
 * untouched and sends no event. An application context must be set in ActivityManager before any
 * call.
 */
package com.zalvovan.talk;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.Talk;
import com.zalvovan.TalkConfiguration.Action;
import com.zalvovan.TalkConfiguration.BlockHistory;
import com.zalvovan.TalkConfiguration.SpamPolicy;
import com.zalvovan.TalkConfiguration.TalkConfigurationListener;
import com.zalvovan.core.ActivityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TalkManager carries out the actions of TalkConfiguration and hands their results to the
 * TalkConfigurationListener. No Talk server is here, so the spam policies, the rooms' policies and
 * the block histories are kept on the device by TalkDataManager.
 */
public class TalkManager {

    private static final String TAG = TalkManager.class.getSimpleName();

    /** The action was handled and its result is delivered to the listener. */
    public static final int PROCESSING_SUCCESS = 0;

    /** The action is not one of TalkConfiguration.Action. */
    public static final int PROCESSING_UNKNOWN_ACTION = -1;

    /** An option of the action is missing or wrong. */
    public static final int PROCESSING_INVALID_OPTION = -2;

    /** No application context is set yet in ActivityManager. */
    public static final int PROCESSING_NO_CONTEXT = -3;

    private static final TalkManager instance = new TalkManager();

    /**
     * Only one listener is kept: setting a new one replaces the previous, and
     * executeTalkConfiguration skips delivery while this is null.
     */
    private TalkConfigurationListener talkConfigurationListener = null;

    /**
     * This method returns the single instance.
     *
     * @return TalkManager
     */
    public static TalkManager getInstance() {
        return instance;
    }

    /**
     * This method sets the listener that receives the results of configuration actions.
     *
     * @param listener The listener.
     * @return boolean false for a null listener
     */
    public boolean setTalkConfigurationListener(TalkConfigurationListener listener) {
        // A null listener is refused without clearing the one already set.
        if (listener == null) {
            return false;
        }

        talkConfigurationListener = listener;
        return true;
    }

    /**
     * This method removes the listener that receives the results of configuration actions.
     *
     * @return boolean false when no listener was set
     */
    public boolean removeTalkConfigurationListener() {
        boolean wasSet = talkConfigurationListener != null;
        talkConfigurationListener = null;
        return wasSet;
    }

    /**
     * This method carries out a configuration action on the stored state, stores it again and
     * delivers the result to the listener.
     *
     * @param action TalkConfiguration.Action
     * @param options Map of the action's options
     * @return int processing code, PROCESSING_SUCCESS when handled
     */
    public int executeTalkConfiguration(int action, Map<String, Object> options) {
        // The context is needed to reach the SharedPreferences, so without it nothing is read,
        // changed or stored.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            Log.e(TAG, "context is null");
            return PROCESSING_NO_CONTEXT;
        }

        // An empty map lets actions that need no options run with null, while any required option
        // then reads as missing and is refused by cast.
        if (options == null) {
            options = Collections.emptyMap();
        }

        JSONObject configuration = TalkDataManager.getConfiguration(context);

        // A TreeMap keyed by policy number keeps policies in ascending order for GET_SPAM_POLICIES
        // and for storing; if the stored array holds a number twice, the later entry wins.
        Map<Integer, SpamPolicy> policies = new TreeMap<>();
        JSONArray array = configuration.optJSONArray("SpamPolicies");
        for (int i = 0; array != null && i < array.length(); i++) {
            SpamPolicy policy = new SpamPolicy(array.optJSONObject(i));
            policies.put(policy.getPolicyNumber(), policy);
        }

        // Rooms map each room id to its policy number, and the TreeMap sorts them by id, so rooms
        // r1 and r2 come out as {r1=..., r2=...}.
        Map<String, Integer> rooms = new TreeMap<>();
        JSONObject roomObject = configuration.optJSONObject("Rooms");
        if (roomObject != null) {
            for (Iterator<String> it = roomObject.keys(); it.hasNext(); ) {
                String roomId = it.next();
                // optInt gives 0 for a stored value that is not a number.
                rooms.put(roomId, roomObject.optInt(roomId));
            }
        }

        // Histories keep their stored order, and new blocks are appended at the end.
        List<BlockHistory> histories = new ArrayList<>();
        array = configuration.optJSONArray("BlockHistories");
        for (int i = 0; array != null && i < array.length(); i++) {
            histories.add(new BlockHistory(array.optJSONObject(i)));
        }

        int eventType;
        Map<String, Object> eventData = new HashMap<>();

        // Changes go only to the in-memory copies. When a check throws midway, as with an unknown
        // second number in a REMOVE list after the first was removed, the earlier changes are
        // dropped with them.
        try {
            switch (action) {
                case Action.SET_SPAM_POLICIES: {
                    List<SpamPolicy> set = new ArrayList<>();
                    // Policies are put one by one, so a number already present is replaced and the
                    // others are kept; setting {1, 2} and then {1} leaves both, with the new 1.
                    for (Object item : getOption(options, "SpamPolicies", List.class)) {
                        SpamPolicy policy = cast(item, SpamPolicy.class, "SpamPolicies");
                        policies.put(policy.getPolicyNumber(), policy);
                        set.add(policy);
                    }
                    eventType = TalkConfigurationListener.SET_SPAM_POLICIES;
                    eventData.put("SpamPolicies", set);
                    break;
                }
                case Action.REMOVE_SPAM_POLICIES: {
                    List<SpamPolicy> removed = new ArrayList<>();
                    for (Object item : getOption(options, "PolicyNumbers", List.class)) {
                        // A number listed twice is refused at its second turn, since the first
                        // turn already removed it.
                        SpamPolicy policy = getPolicy(policies, cast(item, Integer.class, "PolicyNumbers"));
                        policies.remove(policy.getPolicyNumber());
                        // rooms that used the removed policy are released
                        rooms.values().removeIf(number -> number == policy.getPolicyNumber());
                        removed.add(policy);
                    }
                    eventType = TalkConfigurationListener.REMOVED_SPAM_POLICIES;
                    eventData.put("SpamPolicies", removed);
                    break;
                }
                case Action.GET_SPAM_POLICIES:
                    eventType = TalkConfigurationListener.GET_SPAM_POLICIES;
                    eventData.put("SpamPolicies", new ArrayList<>(policies.values()));
                    break;
                case Action.APPLY_SPAM_POLICY_TO_ROOM: {
                    String roomId = getOption(options, "RoomId", String.class);
                    // The policy must already be set; applying a policy to a room that already has
                    // one replaces it.
                    SpamPolicy policy = getPolicy(policies, getOption(options, "PolicyNumber", Integer.class));
                    rooms.put(roomId, policy.getPolicyNumber());
                    eventType = TalkConfigurationListener.APPLIED_SPAM_POLICY_TO_ROOM;
                    eventData.put("RoomId", roomId);
                    eventData.put("SpamPolicies", Collections.singletonList(policy));
                    break;
                }
                case Action.RELEASE_SPAM_POLICY_TO_ROOM: {
                    // The listener has no event of its own for a release: it gets the room with an
                    // empty list of applied policies.
                    String roomId = getOption(options, "RoomId", String.class);
                    // Releasing a room that has no policy is refused rather than reported as an
                    // empty result.
                    if (rooms.remove(roomId) == null) {
                        throw new IllegalArgumentException("no spam policy is applied to room " + roomId);
                    }
                    eventType = TalkConfigurationListener.APPLIED_SPAM_POLICY_TO_ROOM;
                    eventData.put("RoomId", roomId);
                    eventData.put("SpamPolicies", Collections.emptyList());
                    break;
                }
                case Action.GET_SPAM_POLICY_TO_ROOM: {
                    Map<String, SpamPolicy> roomPolicies = new TreeMap<>();
                    for (Map.Entry<String, Integer> room : rooms.entrySet()) {
                        roomPolicies.put(room.getKey(), policies.get(room.getValue()));
                    }
                    eventType = TalkConfigurationListener.GET_ROOMS_WITH_APPLIED_SPAM_POLICY;
                    eventData.put("Rooms", roomPolicies);
                    break;
                }
                case Action.BLOCK_USER: {
                    Talk.TalkUser talkUser = getOption(options, "TalkUser", Talk.TalkUser.class);
                    // A user holds at most one open history, so a second block is refused, while
                    // unblocking and blocking again adds a second history.
                    if (findOpenHistory(histories, talkUser) != null) {
                        throw new IllegalArgumentException("already blocked : " + talkUser);
                    }
                    // An unblock timestamp of 0 marks the history open, and both findOpenHistory
                    // and GET_BLOCK_USERS rely on it.
                    BlockHistory history = new BlockHistory(talkUser, System.currentTimeMillis(), 0);
                    histories.add(history);
                    eventType = TalkConfigurationListener.BLOCKED_USER;
                    eventData.put("BlockHistory", history);
                    break;
                }
                case Action.UNBLOCK_USER: {
                    Talk.TalkUser talkUser = getOption(options, "TalkUser", Talk.TalkUser.class);
                    BlockHistory history = findOpenHistory(histories, talkUser);
                    if (history == null) {
                        throw new IllegalArgumentException("not blocked : " + talkUser);
                    }
                    // The history is changed in place inside the list, so the stored list carries
                    // the unblock time.
                    history.setUnblockTimestamp(System.currentTimeMillis());
                    eventType = TalkConfigurationListener.UNBLOCKED_USER;
                    eventData.put("BlockHistory", history);
                    break;
                }
                case Action.GET_BLOCK_HISTORIES:
                    eventType = TalkConfigurationListener.GET_BLOCK_HISTORIES;
                    // The whole list is delivered in stored order, closed histories included.
                    eventData.put("BlockHistories", histories);
                    break;
                case Action.GET_BLOCK_USERS: {
                    List<Talk.TalkUser> talkUsers = new ArrayList<>();
                    for (BlockHistory history : histories) {
                        if (history.getUnblockTimestamp() == 0) {
                            talkUsers.add(history.getTalkUser());
                        }
                    }
                    eventType = TalkConfigurationListener.GET_BLOCK_USERS;
                    eventData.put("TalkUsers", talkUsers);
                    break;
                }
                default:
                    Log.w(TAG, "unknown action : " + action);
                    // An unknown action returns before the write below, so storage is not
                    // rewritten.
                    return PROCESSING_UNKNOWN_ACTION;
            }
        } catch (IllegalArgumentException e) {
            // Every refusal from getOption, cast or getPolicy ends here, before storing, so
            // storage and listener are both untouched.
            Log.w(TAG, "action " + action + " refused : " + e.getMessage());
            return PROCESSING_INVALID_OPTION;
        }

        try {
            // All three parts are written back for every handled action, reads included, so the
            // keys exist after the first successful call.
            configuration.put("SpamPolicies", toJSONArray(policies.values()));
            configuration.put("Rooms", new JSONObject(rooms));
            configuration.put("BlockHistories", toJSONArray(histories));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TalkDataManager.setConfiguration(context, configuration);

        if (talkConfigurationListener != null) {
            // The listener is called after storing and on the calling thread, so it sees the state
            // already saved; with no listener the change is still stored and success returned.
            talkConfigurationListener.onReceived(eventType, eventData);
        }

        return PROCESSING_SUCCESS;
    }

    /**
     * isInstance is false for null, so a missing option and one of the wrong type are both refused
     * with the option's name in the message.
     */
    private static <T> T cast(Object value, Class<T> type, String name) {
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException(name + " is missing or not " + type.getSimpleName() + " : " + value);
        }
        return type.cast(value);
    }

    private static <T> T getOption(Map<String, Object> options, String key, Class<T> type) {
        return cast(options.get(key), type, key);
    }

    /**
     * A missing number throws instead of returning null, so callers use the policy directly.
     */
    private static SpamPolicy getPolicy(Map<Integer, SpamPolicy> policies, int policyNumber) {
        SpamPolicy policy = policies.get(policyNumber);
        if (policy == null) {
            throw new IllegalArgumentException("unknown policy number " + policyNumber);
        }
        return policy;
    }

    /**
     * A history is open while its unblockTimestamp is 0.
     */
    private static BlockHistory findOpenHistory(List<BlockHistory> histories, Talk.TalkUser talkUser) {
        // Users are matched by userId, not by instance, so a fresh TalkUser with the same id finds
        // the history; histories with no user are skipped.
        for (BlockHistory history : histories) {
            if (history.getUnblockTimestamp() == 0 && history.getTalkUser() != null
                    && history.getTalkUser().getUserId().equals(talkUser.getUserId())) {
                return history;
            }
        }
        return null;
    }

    /**
     * Each item turns itself into JSON through TalkData, so policies and histories share this
     * loop.
     */
    private static JSONArray toJSONArray(Collection<? extends TalkData> items) {
        JSONArray array = new JSONArray();
        for (TalkData item : items) {
            array.put(item.toJSONObject());
        }
        return array;
    }
}
