/*
 * Tests the floating button and the popup that appear once the page calls gotoGame. startGame
 * builds MainActivity with sdkver 1.1.8, calls the main bridge's gotoGame with a personal URL and
 * a hongbao URL, and keeps the button. A tap opens the PopWebViewDialog singleton, whose tabs
 * switch its WebView between those URLs. A drag moves the button without opening the popup. The
 * popup's own bridge starts WeChat sign-in through WXEntryActivity, whose result code and code
 * extra are then checked.
 */
package com.zensatra.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zensatra.AppTestBase;
import com.zensatra.demo.R;
import com.zensatra.demo.wxapi.WXEntryActivity;
import com.zensatra.entity.AppClass;
import com.zensatra.entity.DialogClass;
import com.zensatra.h5.AppInfo;
import com.zensatra.h5.MainActivity;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PopupTest extends AppTestBase {
    private MainActivity activity;
    private DragFloatActionButton button;

    /** The game with sdkver x.x.8, after the page's gotoGame. */
    private void startGame() {
        MdidSdkHelper.setOAID("o1");
        AppInfo.getInstance().setAppParams("{\"sdkver\":\"1.1.8\"}");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        AppClass bridge = (AppClass) shadowOf(webView).getJavascriptInterface("android");
        // gotoGame takes URL-encoded JSON. Its personal and hongbao values become the URLs of the
        // popup's two tabs.
        bridge.gotoGame(URLEncoder.encode("{\"personal\":\"https://p.example/me\",\"hongbao\":\"https://p.example/hb\"}"));
        button = activity.findViewById(R.id.float_button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView popupPage() {
        // Looks the WebView up through the singleton on each call, so it finds whichever one the
        // popup holds now.
        return PopWebViewDialog.getInstance().getView().findViewById(R.id.pop_webview);
    }

    /**
     * The events go straight to the button, so x and y are in its own frame, and the button's
     * movement is the difference between two points. The looper is idled after each event.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gotoGameShowsButtonWhoseTapOpensPopupTabs() {
        startGame();
        assertEquals(View.VISIBLE, button.getVisibility());

        // A tap opens the popup, which loads the hongbao URL first.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopWebViewDialog dialog = PopWebViewDialog.getInstance();
        assertTrue(dialog.isShown());
        assertEquals("https://p.example/hb", shadowOf(popupPage()).getLastLoadedUrl());

        ViewGroup tabs = dialog.getView().findViewById(R.id.tab_view);
        // Clicking the second tab loads the personal URL and moves the selection from the first
        // tab to it.
        tabs.getChildAt(1).performClick();
        assertEquals("https://p.example/me", shadowOf(popupPage()).getLastLoadedUrl());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());

        // Tapping again must reuse the same popup WebView and keep its current tab, rather than
        // going back to hongbao.
        WebView page = popupPage();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(page, popupPage());
        assertEquals("https://p.example/me", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void dragMovesButtonWithoutClickTapClicks() {
        startGame();
        // Worked numbers: the finger goes down at (10,10) and moves to (-40,60), a shift of -50 in
        // x and +50 in y, and the button ends exactly that far from its start. Because it moved,
        // the up is not taken as a click and the popup stays closed.
        float x = button.getX();
        float y = button.getY();
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, -40, 60);
        touch(MotionEvent.ACTION_UP, -40, 60);
        assertEquals(x - 50, button.getX(), 0.01);
        assertEquals(y + 50, button.getY(), 0.01);
        assertFalse(PopWebViewDialog.getInstance().isShown());

        // A down and an up at the same point count as a tap and open the popup.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertTrue(PopWebViewDialog.getInstance().isShown());
    }

    @Test
    public void popupAuthStartsWeChatSignInWhoseCodeComesBack() {
        startGame();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup page has its own "android" bridge, a DialogClass, separate from the main
        // page's AppClass.
        DialogClass dialogBridge = (DialogClass) shadowOf(popupPage()).getJavascriptInterface("android");
        // auth takes URL-encoded JSON. Its appId and appSecret reach WXEntryActivity as extras of
        // the same names.
        dialogBridge.auth(URLEncoder.encode("{\"appId\":\"wx1\",\"appSecret\":\"s\"}"));

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 100 is the one that ReportTest feeds back through onActivityResult together
        // with a code.
        assertEquals(100, started.requestCode);
        assertEquals(WXEntryActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("wx1", started.intent.getStringExtra("appId"));
        assertEquals("s", started.intent.getStringExtra("appSecret"));

        // No WeChat on this device: it ends without a code; WeChat's answers give one or none.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, started.intent).create().get();
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // A denied answer keeps RESULT_CANCELED. Only ERR_OK with a code sets result code 200 and
        // puts the code in the "code" extra, which is the result that ReportTest's binding relies
        // on.
        entry.onResp(answer);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
        answer.errCode = BaseResp.ErrCode.ERR_OK;
        answer.code = "c1";
        entry.onResp(answer);
        assertEquals(200, shadowOf(entry).getResultCode());
        assertEquals("c1", shadowOf(entry).getResultIntent().getStringExtra("code"));
    }
}
