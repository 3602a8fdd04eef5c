/*
 * Checks MainActivity's start-up and page handling under Robolectric: the emulator dialog, how the
 * entry URL is built from the app params, the OAID and device values, how its WebViewClient routes
 * links, and how the "android" bridge ends the app. start sets the params and a fixed ANDROID_ID
 * before building the activity, since both are read during setup. The last test checks two Utils
 * string helpers directly.
 */
package com.zensatra.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.zensatra.AppTestBase;
import com.zensatra.common.utils.Utils;
import com.zensatra.demo.R;
import com.zensatra.entity.AppClass;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

public class MainActivityTest extends AppTestBase {
    /**
     * The prefix of every expected entry URL. The activity appends the params and device values
     * after it.
     */
    private static final String ENTRY = "https://h5sdk.gamesite.example/h5sdk/enter.html?os=android&advType=sdk";

    private MainActivity start(String params) {
        // The params and ANDROID_ID a1 must be in place before setup, because the entry URL built
        // there carries androidId=a1.
        AppInfo.getInstance().setAppParams(params);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    @Test
    public void emulatorGetsFixedDialogWhoseButtonExits() {
        // A start on Robolectric's default build shows no dialog. The next start shows one only
        // after the fingerprint is set to a value containing "generic" and "sdk_gphone".
        start(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:user/release-keys");
        start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so only its button closes it, and that button's click is
        // run inside exits, which must return true.
        assertFalse(shadowOf(dialog).isCancelable());
        assertTrue(exits(() -> {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }));
    }

    @Test
    public void oaidGoesIntoEntryUrlAtOnceElsePageLoadsAfterWait() throws Exception {
        // With an OAID on the device, the URL is loaded during setup with &oaid=oaid-1 appended.
        MdidSdkHelper.setOAID("oaid-1");
        assertTrue(shadowOf(webView(start("{}"))).getLastLoadedUrl().contains("&oaid=oaid-1"));

        // After newProcess, nothing is loaded during setup. The page only loads after the wait,
        // and its URL then has no oaid part.
        newProcess();
        MainActivity activity = start("{}");
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        // A real sleep is needed past the activity's wait before idling the looper, until the
        // delayed load has happened.
        Thread.sleep(1100);
        idleUntil(() -> shadowOf(webView(activity)).getLastLoadedUrl() != null);
        assertFalse(shadowOf(webView(activity)).getLastLoadedUrl().contains("oaid"));
    }

    @Test
    public void entryUrlIsBuiltFromParamsAndDevice() throws Exception {
        MdidSdkHelper.setOAID("o1");
        // An empty sdkver leaves no trace in the URL, while ggid, ggkey and ctype do. In the
        // expected order, oaid and the device values come between ggkey and ctype.
        String params = "{\"ggid\":\"7\",\"ggkey\":\"k\",\"sdkver\":\"\",\"ctype\":\"c\"}";
        String url = ENTRY + "&ggid=7&ggkey=k&oaid=o1&phoneModel=robolectric&androidId=a1&system=15&ctype=c";
        MainActivity activity = start(params);
        assertEquals(url, shadowOf(webView(activity)).getLastLoadedUrl());
        // The float button stays hidden until the page calls gotoGame (see PopupTest).
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.float_button).getVisibility());

        // A second creation in the same process must build the same URL. Here the load may come
        // later, hence idleUntil.
        MainActivity again = start(params); // created again in the same process
        idleUntil(() -> shadowOf(webView(again)).getLastLoadedUrl() != null);
        assertEquals(url, shadowOf(webView(again)).getLastLoadedUrl());
    }

    @Test
    public void pageLinksPayLogInAndLoad() {
        MdidSdkHelper.setOAID("o1");
        MainActivity activity = start(null);
        WebView webView = webView(activity);
        // The client is called directly, as the WebView would call it on a navigation. Each call
        // returns true, so the activity handles the link itself.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A game-host link that carries login values logs the user in: uid 5 and ggid 9 become the
        // stored user's uid and gid, and the WebView loads the link itself.
        String game = "https://h5sdk.gamesite.example/game?uid=5&username=u&token=t&ggid=9&ggkey=k";
        assertTrue(client.shouldOverrideUrlLoading(webView, game));
        assertEquals("5", AppInfo.getInstance().getUserEntity().getUid());
        assertEquals("9", AppInfo.getInstance().getUserEntity().getGid());
        assertEquals(game, shadowOf(webView).getLastLoadedUrl());
        // The URL of another host is started as an activity with the URL as its data, and the
        // WebView stays on the game page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/p")); // to the browser
        assertEquals("https://other.example/p", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(game, shadowOf(webView).getLastLoadedUrl());

        // weixin: links start an ACTION_VIEW intent with the link as data, so the WeChat app can
        // take the payment.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepay=1"));
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("weixin://wap/pay?prepay=1", pay.getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves. The activity answers it with a dialog asking the user to install
        // WeChat.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing handles it now
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepay=1"));
        assertEquals("未检测到微信客户端，请安装后重试。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Other schemes such as tel: are also claimed with true, and the WebView still shows the
        // game page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals(game, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void callback201EndsAppOtherCodesAreLogged() throws Exception {
        MdidSdkHelper.setOAID("o1");
        MainActivity activity = start(null);
        // The main page's "android" bridge. callback takes URL-encoded JSON.
        AppClass bridge = (AppClass) shadowOf(webView(activity)).getJavascriptInterface("android");

        // statusCode 200 leaves the app running. 201 finishes the activity and kills its own
        // process, which ShadowProcess records instead of ending the test run.
        assertFalse(exits(() -> bridge.callback(URLEncoder.encode("{\"statusCode\":200}"))));
        assertFalse(activity.isFinishing());
        assertTrue(exits(() -> bridge.callback(URLEncoder.encode("{\"statusCode\":201,\"data\":\"\"}"))));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void queryValuesAndVersionPartsAreExact() {
        // getValueByName matches the whole name: gid=3 is found even though ggid=9 comes first and
        // contains "gid". A URL with only ggid gives an empty string, not null.
        assertEquals("3", Utils.getValueByName("https://a.example/p?ggid=9&gid=3", "gid"));
        assertEquals("", Utils.getValueByName("https://a.example/p?ggid=9", "gid"));
        // getStrIndex splits on the separator and takes a zero-based part, so index 2 of 1.1.8 is
        // 8. With no separator, index 2 is out of range and gives an empty string.
        assertEquals("8", Utils.getStrIndex("1.1.8", ".", 2));
        assertEquals("", Utils.getStrIndex("118", ".", 2));
    }
}
