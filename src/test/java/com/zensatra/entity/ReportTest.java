/*
 * Drives MainActivity under Robolectric and checks the reports and requests it sends: the launch
 * event, a pause, a page-raised event through the "analytics" JavaScript interface, the exit after
 * the back dialog, and the WeChat code binding whose server reply is written into the page. Each
 * test builds the activity through start, which fixes the OAID and the app params first, so every
 * report is expected to carry oaid=o1 and gid=7. Each request is checked with the base class's
 * awaitRequest against the query pieces it must hold. The last test posts straight to HttpClient,
 * to a port nothing listens on.
 */
package com.zensatra.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.zensatra.AppTestBase;
import com.zensatra.common.entity.UserEntity;
import com.zensatra.common.net.HttpClient;
import com.zensatra.common.net.HttpClientError;
import com.zensatra.demo.R;
import com.zensatra.h5.AppInfo;
import com.zensatra.h5.MainActivity;

import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReportTest extends AppTestBase {
    /**
     * Kept so a test can drive later lifecycle steps, such as pause, after start has returned the
     * activity.
     */
    private ActivityController<MainActivity> controller;

    /**
     * The OAID and the params must be set before setup, because setup runs create, start and
     * resume, and the launch report and entry URL are built from them during those steps.
     */
    private MainActivity start() {
        MdidSdkHelper.setOAID("o1");
        // ggid 7 is expected back as gid=7, ctype as ctype=c, and the nested advert_data object as
        // one URL-encoded JSON value.
        AppInfo.getInstance().setAppParams("{\"ggid\":\"7\",\"ctype\":\"c\",\"advert_data\":{\"aid\":\"3\"}}");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @Test
    public void launchIsReportedWithAdvertAndDeviceData() throws Exception {
        // advert_data is compared with the encoded form of exactly {"aid":"3"}, so the key order
        // and spacing in the params above must match it.
        start();
        awaitRequest("/log/report?", "event=launch", "oaid=o1", "gid=7", "ctype=c",
                "advert_data=" + URLEncoder.encode("{\"aid\":\"3\"}", "UTF-8"));
    }

    @Test
    public void lifecycleAndPageEventsAreReported() throws Exception {
        MainActivity activity = start();
        // Pausing through the controller runs onPause, which must send an event=pause report that
        // still carries the launch's gid.
        controller.pause();
        awaitRequest("event=pause", "gid=7");
        // Fetches the object registered under "analytics" on the page's WebView, which is the
        // object a page script would call.
        AnalyticsClass analytics = (AnalyticsClass) shadowOf((WebView) activity.findViewById(R.id.webView))
                .getJavascriptInterface("analytics");
        // report takes URL-encoded JSON: its event key becomes event=level, and each other key,
        // such as n, is sent as its own query parameter next to gid.
        analytics.report(URLEncoder.encode("{\"event\":\"level\",\"n\":\"3\"}"));
        awaitRequest("event=level", "n=3", "gid=7");
    }

    @Test
    public void backAsksAndExitIsReported() throws Exception {
        MainActivity activity = start();
        // The first back press only asks. The negative button plus a looper idle must leave the
        // activity running.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出游戏？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // The positive answer is run inside the base class's exits, which must return true. The
        // activity is then finishing and an exit report follows.
        assertTrue(exits(() -> {
            again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }));
        assertTrue(activity.isFinishing());
        awaitRequest("event=exit", "gid=7");
    }

    @Test
    public void weChatCodeIsBoundAndServerMessageShown() throws Exception {
        MainActivity activity = start();
        WebView page = activity.findViewById(R.id.webView);
        // The uid 5 and gid 9 are set after start, yet the binding request must carry them, so
        // they are read when the result arrives and not at launch.
        UserEntity user = new UserEntity();
        user.setUid("5");
        user.setGid("9");
        AppInfo.getInstance().setUserEntity(user);

        // answer holds the reply for the binding request. statusCode 200 with a message is
        // expected to reload the page once and write the message into an element's innerHTML.
        answer = "{\"statusCode\":200,\"message\":\"绑定成功\"}";
        // Request code 100 and result code 200 are what WXEntryActivity returns with a code (see
        // PopupTest), so this feeds in code c1 as if sign-in had succeeded.
        shadowOf(activity).callOnActivityResult(100, 200, new Intent().putExtra("code", "c1"));
        awaitRequest("/auth/binding?", "code=c1", "uid=5", "gid=9");
        // The reply is handled off the main thread, so the test idles until some script has been
        // evaluated on the page.
        idleUntil(() -> shadowOf(page).getLastEvaluatedJavascript() != null);
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains(".innerHTML=\"绑定成功\""));

        // A reply that is not JSON must show the failure text without a second reload, so the
        // reload count stays at 1 from the first binding.
        answer = "not json";
        shadowOf(activity).callOnActivityResult(100, 200, new Intent().putExtra("code", "c2"));
        idleUntil(() -> shadowOf(page).getLastEvaluatedJavascript().contains("绑定失败"));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains(".innerHTML=\"绑定失败\""));
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void refusedConnectionReachesOnFailed() throws Exception {
        int port;
        // Binding port 0 yields a free port, and the socket is closed at once, so nothing listens
        // there when the post is made.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // Set by either callback. A success stores a marker text, so the final assert fails with
        // that text as its message.
        AtomicReference<String> failure = new AtomicReference<>();
        HttpClient.getInstance().httpPost(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + port + "/x",
                new HashMap<>(), new HttpClient.HttpResponseListener() {
                    @Override
                    public void onSucceed(Object json) {
                        failure.set("succeeded");
                    }

                    @Override
                    public void onFailed(HttpClientError e) {
                        failure.set(e.messages);
                    }
                });
        idleUntil(() -> failure.get() != null);
        // The error's messages must name ConnectException, which shows that the exception's text
        // reaches onFailed. The same text serves as the assert message.
        assertTrue(failure.get(), failure.get().contains("ConnectException"));
    }
}
