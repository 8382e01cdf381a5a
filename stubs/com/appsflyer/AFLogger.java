// Stand-in for the AppsFlyer SDK's logger (com.appsflyer.AFLogger): only the log level the SDK code sets.
package com.appsflyer;

public class AFLogger {
    /**
     * Only DEBUG exists here, while AppsFlyer's LogLevel also has NONE, ERROR, WARNING, INFO and
     * VERBOSE.
     */
    public enum LogLevel { DEBUG }
}
