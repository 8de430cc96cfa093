package com.zalvovan.talk;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TalkDataManager keeps Talk's state on the device, in the application's SharedPreferences: the
 * name of the downloaded prohibited-word file, and the configuration of spam policies, rooms and
 * block histories.
 */
public class TalkDataManager {

    private static final String TAG = TalkDataManager.class.getSimpleName();

    private static final String PREFERENCES_NAME = "com.zalvovan.talk";
    private static final String KEY_PROHIBITED_FILE_NAME = "ProhibitedFileName";
    private static final String KEY_CONFIGURATION = "Configuration";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This method returns the name of the downloaded prohibited-word file.
     *
     * @param context The context.
     * @return String, or null when no file was downloaded
     */
    public static String getProhibitedFileName(Context context) {
        return getPreferences(context).getString(KEY_PROHIBITED_FILE_NAME, null);
    }

    /**
     * This method records the name of the downloaded prohibited-word file.
     *
     * @param context The context.
     * @param fileName The file name.
     */
    public static void setProhibitedFileName(Context context, String fileName) {
        getPreferences(context).edit().putString(KEY_PROHIBITED_FILE_NAME, fileName).apply();
    }

    /**
     * This method returns the stored configuration:
     * {"SpamPolicies": [...], "Rooms": {roomId: policyNumber}, "BlockHistories": [...]}.
     *
     * @param context The context.
     * @return JSONObject, empty when nothing is stored
     */
    public static JSONObject getConfiguration(Context context) {
        String configuration = getPreferences(context).getString(KEY_CONFIGURATION, "{}");

        try {
            return new JSONObject(configuration);
        } catch (JSONException e) {
            Log.e(TAG, "stored configuration is broken : " + e);
            return new JSONObject();
        }
    }

    /**
     * This method stores the configuration.
     *
     * @param context The context.
     * @param configuration JSONObject
     */
    public static void setConfiguration(Context context, JSONObject configuration) {
        getPreferences(context).edit().putString(KEY_CONFIGURATION, configuration.toString()).apply();
    }
}
