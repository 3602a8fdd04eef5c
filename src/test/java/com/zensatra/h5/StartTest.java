/*
 * Covers start-up before the game page. The Application reads base64 params from the JZ_APP_DATA
 * meta-data, and SplashActivity reads them from META-INF/data inside its own APK, asks for three
 * permissions and then opens MainActivity once. runSplash writes a zip and points sourceDir at it.
 * answer replies to the pending permission request. gamesOpened drains the started-activity queue,
 * counting the intents for MainActivity. Both paths must leave AppInfo holding the same PARAMS
 * string.
 */
package com.zensatra.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.zensatra.AppTestBase;
import com.zensatra.entity.AnalyticsClass;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTestBase {
    /**
     * The reply lists these three names in this order. The denial test toggles the rationale flag
     * on the first of them.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private static final String PARAMS = "{\"ggid\":\"7\",\"ggkey\":\"k\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartKeepsDecodedParamsAndHandsThemToAnalytics() throws Exception {
        app.onCreate(); // the manifest's empty JZ_APP_DATA
        assertNull(AppInfo.getInstance().getAppParams());

        // Writes the meta-data into the package info that Robolectric's package manager serves, so
        // the second onCreate finds the base64 form of PARAMS. NO_WRAP keeps that form on one
        // line.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("JZ_APP_DATA",
                        Base64.encodeToString(PARAMS.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        app.onCreate();

        assertEquals(PARAMS, AppInfo.getInstance().getAppParams());
        // Only a url is passed as device data. The analytics start-up must still send app_data
        // holding the params verbatim, URL-encoded.
        HashMap<String, String> device = new HashMap<>();
        device.put("url", "https://gateway.example/log/report");
        AnalyticsClass.getInstance(app).onCreate("{}", device);
        awaitRequest("app_data=" + URLEncoder.encode(PARAMS, "UTF-8"));
    }

    @Test
    public void splashWithPermissionsReadsApkParamsAndOpensGame() throws Exception {
        // With every permission already granted, the splash does not ask: it reads the params and
        // opens the game.
        shadowOf(app).grantPermissions(PERMISSIONS);
        SplashActivity splash = runSplash();

        assertEquals(PARAMS, AppInfo.getInstance().getAppParams());
        assertGameOpened(splash);
    }

    @Test
    public void splashAsksForPermissionsThenOpensGameEitherWay() throws Exception {
        SplashActivity splash = runSplash();
        // Granting all three must open the game exactly once and finish the splash.
        answer(splash, PackageManager.PERMISSION_GRANTED);
        assertEquals(PARAMS, AppInfo.getInstance().getAppParams());
        assertGameOpened(splash);

        // The params are cleared, so the second run shows that the splash reads them again.
        AppInfo.getInstance().setAppParams(null);
        splash = runSplash();
        // Refused, but the system may ask again: the constant request asks once more first.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], true);
        answer(splash, PackageManager.PERMISSION_DENIED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSIONS[0], false);
        // After the first denial, with the rationale flag on, no MainActivity intent has been
        // started.
        assertEquals(0, gamesOpened(splash));
        answer(splash, PackageManager.PERMISSION_DENIED);
        assertEquals(PARAMS, AppInfo.getInstance().getAppParams()); // reading them needs no permission
        assertGameOpened(splash);
    }

    /** Starts the splash as the launcher does, with META-INF/data in its APK, and lets it run out. */
    private SplashActivity runSplash() throws Exception {
        // Writes a zip whose only entry, META-INF/data, holds PARAMS. sourceDir is then pointed at
        // it, which is where the splash looks for its own APK.
        File apk = File.createTempFile("app", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/data"));
            zip.write(PARAMS.getBytes(StandardCharsets.UTF_8));
        }
        app.getApplicationInfo().sourceDir = apk.getPath();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // 2.1 seconds of looper time let the splash's delayed step run before the caller checks
        // what it did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return controller.get();
    }

    /** Answers the permission request that the splash made. */
    private static void answer(SplashActivity splash, int result) {
        // The permission request shows up as an activity started for a result. The reply carries
        // the names and one result per name, all the same.
        ShadowActivity.IntentForResult request = shadowOf(splash).getNextStartedActivityForResult();
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result, result});
        shadowOf(splash).receiveResult(request.intent, android.app.Activity.RESULT_OK, answer);
        // Idling runs what the splash posts after the result, such as opening the game.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertGameOpened(SplashActivity splash) {
        assertEquals(1, gamesOpened(splash));
        assertTrue(splash.isFinishing());
    }

    private static int gamesOpened(SplashActivity splash) {
        int count = 0;
        // Drains the queue of started intents, so a second call does not count the same intents
        // again. Only explicit intents naming MainActivity are counted.
        for (Intent intent; (intent = shadowOf(splash).getNextStartedActivity()) != null; ) {
            count += intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(MainActivity.class.getName()) ? 1 : 0;
        }
        return count;
    }
}
