/*
 * Process-wide mutable static fields for device, app and trace details; most start as "unknown",
 * while FILES_PATH starts as null.
 */
package am.rocket.driver.common.utils;

public class TraceInfo {

    public static String ANDROID_VERSION = "unknown";
    public static String APP_PACKAGE = "unknown";
    public static String APP_VERSION = "unknown";
    public static String PHONE_MODEL = "unknown";
    public static String FILES_PATH;
    public static String TraceVersion = "0.3.0";
    public static String URL = "http://203.0.113.10:8080/CxWebBugCollector/Add/";
}
