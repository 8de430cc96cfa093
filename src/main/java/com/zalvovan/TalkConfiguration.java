package com.zalvovan;

import com.zalvovan.talk.TalkData;
import com.zalvovan.talk.TalkManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TalkConfiguration is an application environment setting class.
 */
public class TalkConfiguration {

    private static final String TAG = TalkConfiguration.class.getName();

    /**
     * This interface defines action types that can be set up to the application.
     */
    public interface Action {
        /**
         * This defines an action type, which sets up a policy to apply when spamming.
         */
        int SET_SPAM_POLICIES = 1;

        /**
         * This defines an action type, which removes a set spamming policy.
         */
        int REMOVE_SPAM_POLICIES = 2;

        /**
         * This defines an action type, which gets the spamming policy being applied.
         */
        int GET_SPAM_POLICIES = 3;

        /**
         * This defines an action type, which applies the spamming policy to the chat room.
         */
        int APPLY_SPAM_POLICY_TO_ROOM = 4;

        /**
         * This defines an action type, which releases the spamming policy applied to the chat room.
         */
        int RELEASE_SPAM_POLICY_TO_ROOM = 5;

        /**
         * This defines an action type, which gets the spamming policy applied to the chat room.
         */
        int GET_SPAM_POLICY_TO_ROOM = 6;

        /**
         * This defines an action type, which blocks a message received from other users.
         */
        int BLOCK_USER = 7;

        /**
         * This defines an action type, which unblocks a blocked message from other users.
         */
        int UNBLOCK_USER = 9;

        /**
         * This defines an action type, which retrieves a list of blocked histories.
         */
        int GET_BLOCK_HISTORIES = 11;

        /**
         * This defines an action type, which retrieves a list of blocked users.
         */
        int GET_BLOCK_USERS = 12;
    }

    /**
     * RECEIVED_BLOCK_USER and RECEIVED_UNBLOCK_USER have no matching Action value. They report a
     * block or unblock made by another user rather than the result of an execute() call.
     */
    public interface TalkConfigurationListener {
        /**
         * This defines an event type, which returns the list set up to the application.
         */
        int SET_SPAM_POLICIES = 1;

        /**
         * This defines an event type, which returns the list unset from the application.
         */
        int REMOVED_SPAM_POLICIES = 2;

        /**
         * This defines an event type, which returns the list retrieved from the application.
         */
        int GET_SPAM_POLICIES = 3;

        /**
         * This defines an event type, which returns the list of spamming policies applied to the chat room.
         */
        int APPLIED_SPAM_POLICY_TO_ROOM = 4;

        /**
         * This defines an event type, which returns the list of rooms with an applied spamming policy.
         */
        int GET_ROOMS_WITH_APPLIED_SPAM_POLICY = 6;

        /**
         * This defines an event type for blocking a user.
         */
        int BLOCKED_USER = 7;

        /**
         * This defines an event type for receiving a block of a user.
         */
        int RECEIVED_BLOCK_USER = 8;

        /**
         * This defines an event type for unblocking a user.
         */
        int UNBLOCKED_USER = 9;

        /**
         * This defines an event type for receiving an unblock of a user.
         */
        int RECEIVED_UNBLOCK_USER = 10;

        /**
         * This defines an event type, which retrieves a list of blocked histories.
         */
        int GET_BLOCK_HISTORIES = 11;

        /**
         * This defines an event type, which retrieves a list of blocked users.
         */
        int GET_BLOCK_USERS = 12;

        /**
         * This method is called back when the result of executing action method is transferred.
         *
         * @param eventType int This specifies the type of the event.
         * @param eventData Map<String, Object> This specifies the key of the event and Object as the value of the key.
         */
        void onReceived(int eventType, Map<String, Object> eventData);
    }

    /**
     * This class contains the information about the spamming policies set to the application.
     */
    public static class SpamPolicy implements TalkData {
        /**
         * The configured limit is policyNumber, sec and count. savedTime and savedCount below are
         * runtime window state that toJSONObject never writes out.
         */
        private int policyNumber; /**< This specifies the number of the policy. */
        private int sec;          /**< This specifies the time window in sec when applying the spamming policy. */
        private int count;        /**< This specifies the number of inputs allowed within the time window. */

        /**
         * A savedTime of 0 means no window has been opened yet. The first add() starts one.
         */
        private long savedTime = 0;
        private int savedCount = 0;

        /**
         * This constructor creates an instance from a policyNumber, sec, count value.
         *
         * @param policyNumber The number of the policy.
         * @param sec The time window in sec when the policy is applied.
         * @param count The number of inputs allowed within the time window.
         */
        public SpamPolicy(int policyNumber, int sec, int count) {
            this.policyNumber = policyNumber;
            this.sec = sec;
            this.count = count;
        }

        /**
         * This constructor creates an instance from the JSONObject value.
         *
         * @param object JSONObject
         */
        public SpamPolicy(JSONObject object) {
            // These defaults survive only when object is null. For a non-null object, optInt
            // yields 0 for any missing key, so "{}" gives policyNumber 0, sec 0 and count 0.
            policyNumber = 1;
            sec = 10;
            count = 3;
            savedTime = 0;
            savedCount = 0;

            if (object != null) {
                policyNumber = object.optInt("PolicyNumber");
                sec = object.optInt("Sec");
                count = object.optInt("Count");
            }
        }

        /**
         * This method returns the policyNumber set in the SpamPolicy instance.
         *
         * @return int policyNumber
         */
        public int getPolicyNumber() {
            return policyNumber;
        }

        /**
         * This method returns the sec set in the SpamPolicy instance.
         *
         * @return int sec
         */
        public int getSec() {
            return sec;
        }

        /**
         * This method returns the count set in the SpamPolicy instance.
         *
         * @return int count
         */
        public int getCount() {
            return count;
        }

        /**
         * This method processes yes/no authorization by referring to the set policy.
         *
         * @return boolean
         */
        public boolean add() {
            // This is a fixed-window limit that allows at most count calls per sec seconds.
            // nanoTime is used because it is monotonic, so wall-clock changes cannot shift the
            // window. With sec=10 and count=3, calls at 0s, 1s and 2s pass and a call at 5s is
            // refused. A call at 10s opens a new window and passes.
            long nowTime = System.nanoTime();

            if (savedTime == 0) {
                savedTime = nowTime;
                savedCount++;

                return true;
            } else {
                // Integer division truncates the gap to whole seconds, so 9.9s counts as 9 and is
                // still inside a 10-second window.
                long gap = (nowTime - savedTime) / 1000000000L;

                // With sec 0 the gap is never below sec, so every call after the first opens a new
                // window and returns true.
                if (gap < sec) {
                    if (savedCount < count) {
                        savedCount++;
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    savedTime = nowTime;
                    // The count restarts at 1, not 0, because this call is the first one in the
                    // new window.
                    savedCount = 1;
                    return true;
                }
            }
        }

        /**
         * This method converts variables in the SpamPolicy instance into a String value.
         *
         * @return String
         */
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("SpamPolicy{");
            sb.append("policyNumber=").append(policyNumber);
            sb.append(", sec=").append(sec);
            sb.append(", count=").append(count);
            sb.append('}');
            return sb.toString();
        }

        /**
         * This method converts the SpamPolicy instance into JSONObject.
         *
         * @return JSONObject
         */
        @Override
        public JSONObject toJSONObject() {
            // Only the three policy fields are written. A SpamPolicy rebuilt from this JSON starts
            // with an empty window.
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("PolicyNumber", policyNumber);
                jsonObject.put("Sec", sec);
                jsonObject.put("Count", count);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * This class contains the information about the blocked users of the application.
     */
    public static class BlockHistory implements TalkData {
        private Talk.TalkUser talkUser = null;
        private long blockTimestamp = 0;
        private long unblockTimestamp = 0;

        /**
         * This constructor creates an instance from the JSONObject value.
         *
         * @param object JSONObject
         */
        public BlockHistory(JSONObject object) {
            // A null object leaves talkUser null and both timestamps 0. Inside a non-null object,
            // missing timestamps also read as 0.
            if (object != null) {
                JSONObject objTalkUser = object.optJSONObject("TalkUser");
                if (objTalkUser != null) {
                    talkUser = new Talk.TalkUser(objTalkUser);
                }
                blockTimestamp = object.optLong("BlockTimestamp");
                unblockTimestamp = object.optLong("UnblockTimestamp");
            }
        }

        /**
         * This constructor initializes the BlockHistory class instance.
         *
         * @param talkUser Talk.TalkUser instance
         * @param blockTimestamp Block timestamp
         * @param unblockTimestamp unblock timestamp
         */
        public BlockHistory(Talk.TalkUser talkUser, long blockTimestamp, long unblockTimestamp) {
            this.talkUser = talkUser;
            this.blockTimestamp = blockTimestamp;
            this.unblockTimestamp = unblockTimestamp;
        }

        /**
         * This is an initializer of BlockHistory class.
         */
        public BlockHistory() {
        }

        /**
         * This method is to get the talkUser.
         *
         * @return Talk.TalkUser instance
         */
        public Talk.TalkUser getTalkUser() {
            return talkUser;
        }

        /**
         * This method is to set the talkUser.
         *
         * @param talkUser Talk.TalkUser instance
         */
        public void setTalkUser(Talk.TalkUser talkUser) {
            this.talkUser = talkUser;
        }

        /**
         * This method is to get the blockTimestamp.
         *
         * @return long int
         */
        public long getBlockTimestamp() {
            return blockTimestamp;
        }

        /**
         * This method is to set the blockTimestamp.
         *
         * @param blockTimestamp Block timestamp
         */
        public void setBlockTimestamp(long blockTimestamp) {
            this.blockTimestamp = blockTimestamp;
        }

        /**
         * This method is to get the unblockTimestamp.
         *
         * @return long int
         */
        public long getUnblockTimestamp() {
            return unblockTimestamp;
        }

        /**
         * This method is to set the unblockTimestamp.
         *
         * @param unblockTimestamp Unblock timestamp
         */
        public void setUnblockTimestamp(long unblockTimestamp) {
            this.unblockTimestamp = unblockTimestamp;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("BlockHistory{");
            sb.append("talkUser=").append(talkUser);
            sb.append(", blockTimestamp=").append(blockTimestamp);
            sb.append(", unblockTimestamp=").append(unblockTimestamp);
            sb.append('}');
            return sb.toString();
        }

        /**
         * This method converts the BlockHistory instance into JSONObject.
         *
         * @return JSONObject
         */
        @Override
        public JSONObject toJSONObject() {
            JSONObject jsonObject = new JSONObject();

            try {
                // The TalkUser key is left out when talkUser is null. The JSON constructor reads
                // that back as a null talkUser.
                if (talkUser != null) {
                    jsonObject.put("TalkUser", talkUser.toJSONObject());
                }
                jsonObject.put("BlockTimestamp", blockTimestamp);
                jsonObject.put("UnblockTimestamp", unblockTimestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * This method sets the listener that receives the results of configuration actions.
     *
     * @param listener The listener to register.
     * @return boolean result
     */
    public static boolean setTalkConfigurationListener(TalkConfigurationListener listener) {
        Log.APICalled("boolean TalkConfiguration.setTalkConfigurationListener()",
                "Parameters\nlistener : " + listener);

        // This delegates to the TalkManager singleton. The return value is passed through
        // unchanged, with API call and return logging around it.
        boolean result = TalkManager.getInstance().setTalkConfigurationListener(listener);

        Log.d(TAG, "result : " + result);
        Log.APIReturn("boolean TalkConfiguration.setTalkConfigurationListener()",
                "result : " + result);
        return result;
    }

    /**
     * This method removes the listener that receives the results of configuration actions.
     *
     * @return boolean result
     */
    public static boolean removeTalkConfigurationListener() {
        Log.APICalled("boolean TalkConfiguration.removeTalkConfigurationListener()", null);

        boolean result = TalkManager.getInstance().removeTalkConfigurationListener();

        Log.d(TAG, "result : " + result);
        Log.APIReturn("boolean TalkConfiguration.removeTalkConfigurationListener()",
                "result : " + result);
        return result;
    }

    /**
     * This method falls under a group of static methods to process various environment settings of Talk.
     *
     * @param action Talk.TalkConfiguration.Action This specifies the action of Talk configuration.
     * @param options Map<String, Object> Specify a key to be used for each action type. Specify Object as the value of the key.
     * @return int processingCode
     */
    public static int execute(int action, Map<String, Object> options) {
        String argMessage = "Parameters\naction : " + action + ", map : " + options;
        Log.APICalled("int TalkConfiguration.execute", argMessage);
        Log.d(TAG, argMessage);

        // The processing code reports only how the request was handled here. Results for the
        // action are delivered through TalkConfigurationListener.onReceived.
        int processingCode = TalkManager.getInstance().executeTalkConfiguration(action, options);

        String retMessage = "result : " + processingCode;
        Log.d(TAG, retMessage);
        Log.APIReturn("int TalkConfiguration.execute", retMessage);
        return processingCode;
    }
}
