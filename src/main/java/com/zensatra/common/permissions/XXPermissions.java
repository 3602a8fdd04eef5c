/*
 * A request is built with with, permission and constantRequest, and then request adds this
 * headless fragment to the host activity. Its onCreate asks the system, and
 * onRequestPermissionsResult sorts the answers into granted, refused but still askable, and
 * refused for good. With constantRequest, the askable ones are asked again in a loop. Otherwise
 * the fragment removes itself and reports one of three outcomes: all granted, some granted, or
 * none granted, the last with a flag for permissions the system won't ask about again.
 */
package com.zensatra.common.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Process;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for runtime permissions. The request itself is a headless fragment of the activity, so
 * its answer arrives here whatever the activity does with its own; it calls the OnPermission
 * once.
 */
public class XXPermissions extends Fragment {
    private static final int REQUEST_CODE = 1;

    private Activity mHost;
    private final ArrayList<String> mPermissions = new ArrayList<>();
    /**
     * Collects grants across every round of a constant request, so a permission granted on the
     * first ask still counts when a later round ends.
     */
    private final ArrayList<String> mGranted = new ArrayList<>();
    private boolean isConstant;
    private OnPermission mCallback;

    public static XXPermissions with(Activity activity) {
        XXPermissions request = new XXPermissions();
        request.mHost = activity;
        return request;
    }

    public XXPermissions permission(String... permissions) {
        mPermissions.addAll(Arrays.asList(permissions));
        return this;
    }

    /**
     * Refused permissions that the system may still ask for are asked for again.
     */
    public XXPermissions constantRequest() {
        isConstant = true;
        return this;
    }

    public void request(OnPermission callback) {
        mCallback = callback;
        // The fragment has no view; adding it is what triggers onCreate and so the system dialog.
        // mHost must already be set by with.
        mHost.getFragmentManager().beginTransaction().add(this, "XXPermissions").commitAllowingStateLoss();
    }

    /**
     * A static check that needs no fragment: it returns true only if every named permission is
     * granted to this process, and an empty list also gives true.
     */
    public static boolean isHasPermission(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(mPermissions.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<String> denied = new ArrayList<>();
        List<String> askAgain = new ArrayList<>();
        // Becomes true when a refused permission gets no rationale, which after a refusal means
        // the system will not show its dialog for it again.
        boolean quick = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                mGranted.add(permissions[i]);
            } else if (shouldShowRequestPermissionRationale(permissions[i])) {
                askAgain.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
                quick = true;
            }
        }
        // Only the askable refusals are asked again, and this callback repeats until none is left
        // askable. For example, CAMERA refused once is asked again, while a permission refused for
        // good goes straight into denied.
        if (isConstant && !askAgain.isEmpty()) {
            requestPermissions(askAgain.toArray(new String[0]), REQUEST_CODE);
            return;
        }
        // Without constantRequest, askable refusals count as denied too, but quick keeps the value
        // it already had.
        denied.addAll(askAgain);
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        // Three outcomes: nothing denied gives hasPermission(granted, true); a mix gives
        // hasPermission(granted, false) and the denied list is not passed on; nothing granted
        // gives noPermission.
        if (denied.isEmpty()) {
            mCallback.hasPermission(mGranted, true);
        } else if (!mGranted.isEmpty()) {
            mCallback.hasPermission(mGranted, false);
        } else {
            mCallback.noPermission(denied, quick);
        }
    }
}
