package com.zalvovan.core;

import java.util.HashMap;
import java.util.Map;

/**
 * SessionImpl holds the session's table of server URLs and values, such as "talkProhibitedMark"
 * and "prohibitedWordsStates_&lt;language&gt;".
 */
public class SessionImpl {

    private static final SessionImpl instance = new SessionImpl();

    private final Map<String, String> urls = new HashMap<>();

    /**
     * This method returns the single instance.
     *
     * @return SessionImpl
     */
    public static SessionImpl getInstance() {
        return instance;
    }

    /**
     * This method sets the URL or value of a key.
     *
     * @param key The key.
     * @param value The URL or value.
     */
    public synchronized void setUrl(String key, String value) {
        urls.put(key, value);
    }

    /**
     * This method returns the URL or value of a key.
     *
     * @param key The key.
     * @return String, or null for a key never set
     */
    public synchronized String getUrl(String key) {
        return urls.get(key);
    }
}
