package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;

import com.zalvovan.Log;

/**
 * ActivityManager keeps the application context of the activity that the host hands in.
 */
public class ActivityManager {

    private static final String TAG = ActivityManager.class.getSimpleName();

    private static final ActivityManager instance = new ActivityManager();

    private Context applicationContext = null;

    /**
     * This method returns the single instance.
     *
     * @return ActivityManager
     */
    public static ActivityManager getInstance() {
        return instance;
    }

    /**
     * This method sets the activity of the host application.
     *
     * @param activity The current activity.
     */
    public void setActivity(Activity activity) {
        Log.v(TAG, "setActivity : " + activity);
        applicationContext = activity.getApplicationContext();
    }

    /**
     * This method returns the application context of the activity set.
     *
     * @return Context, or null before an activity is set
     */
    public Context getApplicationContext() {
        return applicationContext;
    }
}
