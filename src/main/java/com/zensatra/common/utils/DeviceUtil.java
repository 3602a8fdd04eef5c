/*
 * Reads device identifiers and build fields straight from the Android framework; only the IMEI
 * read can fail, and then it falls back to an empty string.
 */
package com.zensatra.common.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceUtil {

    /**
     * The IMEI where the system gives it to the app, else "".
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDeviceNo(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getImei exists from Android 8.0 (API 26); the older getDeviceId is used on earlier
            // versions.
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) { // SecurityException without the permission, and always from Android 10 on
            return "";
        }
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        // ANDROID_ID is a 64-bit hex string, and from Android 8.0 it differs by app signing key
        // and user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getOS() {
        return Build.VERSION.RELEASE;
    }
}
