/*
 * Stand-in for EasyProtectorLib, which no package registry serves: only its emulator check,
 * written anew. It looks for the usual signs of an emulator in the build (fingerprint, model,
 * manufacturer, hardware, product) and for qemu's device files.
 */
package com.lahm.library;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.util.Locale;

public class EasyProtectorLib {

    /**
     * Tells the callback what it found ("" for nothing) and returns whether this is an emulator.
     */
    public static boolean checkIsRunningInEmulator(Context context, EmulatorCheckCallback callback) {
        StringBuilder found = new StringBuilder();
        sign(found, "fingerprint", Build.FINGERPRINT, "generic", "emulator", "sdk_gphone", "vbox");
        sign(found, "model", Build.MODEL, "google_sdk", "emulator", "android sdk built for");
        sign(found, "manufacturer", Build.MANUFACTURER, "genymotion");
        sign(found, "hardware", Build.HARDWARE, "goldfish", "ranchu", "vbox86");
        sign(found, "product", Build.PRODUCT, "sdk", "emulator", "simulator", "vbox86p");
        for (String path : new String[]{"/dev/socket/qemud", "/dev/qemu_pipe"}) {
            if (new File(path).exists()) {
                found.append("qemu: ").append(path).append('\n');
            }
        }
        if (callback != null) {
            callback.findEmulator(found.toString());
        }
        return found.length() > 0;
    }

    private static void sign(StringBuilder found, String name, String value, String... signs) {
        String lower = String.valueOf(value).toLowerCase(Locale.ROOT);
        for (String sign : signs) {
            if (lower.contains(sign)) {
                found.append(name).append(": ").append(value).append('\n');
                return;
            }
        }
    }
}
