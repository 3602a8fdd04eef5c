/*
 * Stand-in for the MSA OAID SDK, a device service that no package registry serves: only the
 * members that the app calls. The device answers with an OAID only when one was set on it with
 * setOAID; otherwise it says that the device is unsupported.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    public static final int INIT_ERROR_RESULT_DELAY = 1008614;

    private static volatile String sOaid;

    /**
     * The OAID that this device has; null for none.
     */
    public static void setOAID(String oaid) {
        sOaid = oaid;
    }

    public static int InitSdk(Context context, boolean isSDKLogOn, IIdentifierListener listener) {
        final String oaid = sOaid;
        if (oaid == null) {
            listener.OnSupport(false, null);
            return INIT_ERROR_DEVICE_NOSUPPORT;
        }
        listener.OnSupport(true, new IdSupplier() {
            @Override
            public String getOAID() {
                return oaid;
            }
        });
        return INIT_ERROR_RESULT_DELAY;
    }
}
