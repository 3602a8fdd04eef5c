/*
 * preLoad loads the native library, and then init starts the SDK with this object as its listener.
 * OnSupport passes the OAID to the AppIdsUpdater given at construction, but only when the device
 * supports it.
 */
package com.zensatra.helper;

import android.content.Context;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.zensatra.common.log.JLog;

/**
 * Gets the device's OAID from the MSA SDK.
 */
public class OAIDSDKHelper implements IIdentifierListener {
    private static final String TAG = "OAIDSDKHelper";

    /**
     * Static, so one load serves every helper in the process; it stays false if preLoad was never
     * called.
     */
    private static boolean isLibraryLoaded;

    private final AppIdsUpdater mListener;

    public OAIDSDKHelper(AppIdsUpdater listener) {
        mListener = listener;
    }

    public static boolean isLibraryLoaded() {
        return isLibraryLoaded;
    }

    /**
     * Loads the SDK's native library; a device without it leaves isLibraryLoaded false.
     */
    public static void preLoad() {
        try {
            System.loadLibrary("msaoaidsec");
            isLibraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            JLog.e(TAG, "msaoaidsec not loaded", e);
        }
    }

    /**
     * @return the SDK's status code (1008611–1008615); onIdsValid hears the OAID when it arrives
     */
    public int init(Context context) {
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        // An unsupported device or a null supplier gets no callback at all, so code waiting for
        // onIdsValid cannot count on it arriving.
        if (isSupport && supplier != null) {
            mListener.onIdsValid(supplier.getOAID());
        }
    }

    public interface AppIdsUpdater {
        void onIdsValid(String oaid);
    }
}
