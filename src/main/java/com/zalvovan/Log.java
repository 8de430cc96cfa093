package com.zalvovan;

import com.zalvovan.core.ConfigurationImpl;

/**
 * Log writes the library's messages through android.util.Log while logging is turned on in
 * ConfigurationImpl.
 */
public class Log {

    private static final String TAG = "Talk";

    private static void println(int priority, String tag, String msg) {
        if (ConfigurationImpl.getInstance().getUseLog()) {
            android.util.Log.println(priority, tag, msg);
        }
    }

    /**
     * This method logs the call of a public API.
     *
     * @param api The signature of the API called.
     * @param params The parameters it was called with, or null.
     */
    public static void APICalled(String api, String params) {
        println(android.util.Log.INFO, TAG, "API called : " + api + (params == null ? "" : "\n" + params));
    }

    /**
     * This method logs the return of a public API.
     *
     * @param api The signature of the API returning.
     * @param result The result it returns.
     */
    public static void APIReturn(String api, String result) {
        println(android.util.Log.INFO, TAG, "API return : " + api + "\n" + result);
    }

    /** This method logs a verbose message under the caller's tag. */
    public static void v(String tag, String msg) {
        println(android.util.Log.VERBOSE, tag, msg);
    }

    /** This method logs a debug message under the caller's tag. */
    public static void d(String tag, String msg) {
        println(android.util.Log.DEBUG, tag, msg);
    }

    /** This method logs a warning under the caller's tag. */
    public static void w(String tag, String msg) {
        println(android.util.Log.WARN, tag, msg);
    }

    /** This method logs an error under the caller's tag. */
    public static void e(String tag, String msg) {
        println(android.util.Log.ERROR, tag, msg);
    }
}
