package com.zalvovan.core;

/**
 * ConfigurationImpl holds the library's settings. Logging is off by default.
 */
public class ConfigurationImpl {

    private static final ConfigurationImpl instance = new ConfigurationImpl();

    private boolean useLog = false;

    /**
     * This method returns the single instance.
     *
     * @return ConfigurationImpl
     */
    public static ConfigurationImpl getInstance() {
        return instance;
    }

    /**
     * This method returns whether the library writes its log.
     *
     * @return boolean useLog
     */
    public boolean getUseLog() {
        return useLog;
    }

    /**
     * This method turns the library's log on or off.
     *
     * @param useLog true to write the log
     */
    public void setUseLog(boolean useLog) {
        this.useLog = useLog;
    }
}
