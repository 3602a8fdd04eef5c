/*
 * Holds fixed SDK constants: the SDK version string, the gateway's entry page, base and log report
 * URLs, the platform type and a default API version.
 */
package com.zensatra.h5;

public class JZAPI {
    private static final String TAG = "JZAPI";

    public static final String VERSION = "1.0.5";

    public static final String API_MAIN = "https://gateway.example/h5sdk/enter.html?os=android&advType=sdk";
    public static final String API_JZYX = "https://gateway.example/";
    public static final String API_REPORT = "https://gateway.example/log/report";
    public static final String API_TYPE = "android";
    public static final String API_VERSION_DEFAULT = "1.1.8";
}
