/*
 * Follows a user's launch from the launcher intent, through the splash and its permission request,
 * to MainActivity, and reports the result as printed output rather than as an assertion. launch
 * builds each activity from the class named in its intent. Between steps the main looper is
 * advanced, so the work each activity posts with a delay can run.
 */
package com.zensatra.h5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zensatra.demo.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Not a test: the host's part for the README's start command. Robolectric boots the app from its
 * manifest (H5Application); this launches the launcher's activity, lets the splash run out,
 * grants what it asks, follows on to MainActivity and prints the URL that its WebView loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts from the launcher intent that the package manager gives for this package, as a
        // home screen would.
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Two seconds of looper time let the splash's posted steps run, so by now it has either
        // asked for permissions or moved on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // ask is null when nothing was started for a result, for example when the permissions were
        // already granted. Otherwise every requested name gets a zero result, which is
        // PackageManager.PERMISSION_GRANTED.
        if (ask != null) {
            String[] names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        }
        // The next activity the splash started is expected to be MainActivity. If none was
        // started, getNextStartedActivity gives null and launch throws on getComponent.
        activity = launch(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1100); // MainActivity's wait for the OAID
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println(activity.getClass().getSimpleName() + " loaded " + shadowOf(webView).getLastLoadedUrl());
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded by name from the explicit intent, and the intent is passed on so the
        // activity sees its extras.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
