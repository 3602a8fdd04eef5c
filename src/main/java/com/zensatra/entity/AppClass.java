/*
 * Bridges a host activity and its WebViews. Two methods called from page JavaScript parse
 * URL-encoded JSON: one closes the app on status 201, and the other shows a floating button that
 * opens a tabbed popup dialog. onActivityResult finishes an account binding by posting the
 * returned code with the current user's uid and gid, then writes the server's message into the
 * popup WebView. Both JavaScript entry points move to the UI thread before touching views. The
 * instance is a process-wide singleton, so every later call uses the activity, fragment manager,
 * popup WebView and button given to the first getInstance call.
 */
package com.zensatra.entity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.zensatra.common.entity.UserEntity;
import com.zensatra.common.log.JLog;
import com.zensatra.common.net.HttpClient;
import com.zensatra.common.net.HttpClientError;
import com.zensatra.common.widget.TabView;
import com.zensatra.h5.AppInfo;
import com.zensatra.widget.DragFloatActionButton;
import com.zensatra.widget.PopWebViewDialog;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppClass {
    private static final String TAG = "AppClass";

    private Activity mActivity;
    private final FragmentManager fragmentManager;
    private JsonArray mMenu;
    private WebView  mPopWebView;
    private DragFloatActionButton button;

    /**
     * Set from the dialog's own singleton on each button click, then used by the tab listener to
     * load pages.
     */
    PopWebViewDialog mPopDialog;

    private static AppClass mInstance;
    /**
     * Later calls return the first instance and ignore their arguments, and nothing here resets
     * mInstance.
     */
    public static synchronized AppClass getInstance(Activity mActivity,
                                                    FragmentManager fragmentManager,
                                                    WebView mPopWebView,
                                                    DragFloatActionButton button) {
        if (mInstance == null) {
            mInstance = new AppClass(mActivity, fragmentManager, mPopWebView, button);
        }
        return mInstance;
    }

    /**
     * Only this constructor sets mMenu; the four-argument one that getInstance uses leaves it
     * null.
     */
    public AppClass(Activity mActivity, FragmentManager fragmentManager, WebView mPopWebView, JsonArray menu, DragFloatActionButton button) {
        this.fragmentManager = fragmentManager;
        this.button          = button;
        this.mActivity       = mActivity;
        this.mMenu           = menu;
        this.mPopWebView     = mPopWebView;
    }

    public AppClass(Activity mActivity, FragmentManager fragmentManager, WebView mPopWebView, DragFloatActionButton button) {
        this.fragmentManager = fragmentManager;
        this.button          = button;
        this.mActivity       = mActivity;
        this.mPopWebView     = mPopWebView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the one DialogClass.auth uses when it starts its activity. Any other
        // request code, a result code other than 200, or a null data intent is ignored.
        if (resultCode == 200 && requestCode == 100 && data != null) {

            String oauthCode = data.getStringExtra("code");

            UserEntity userEntity = AppInfo.getInstance().getUserEntity();
            String  uid = userEntity.getUid();
            String  gid = userEntity.getGid();

            Map<String, String> params = new HashMap<>();
            // Appending an empty string turns a missing code extra into the text null rather than
            // a null value.
            params.put("code", oauthCode + "");
            params.put("uid", uid);
            params.put("gid", gid);

            String url = "https://gateway.example/auth/binding";
            HttpClient.getInstance().httpPost(mActivity, url, params, new HttpClient.HttpResponseListener() {
                @Override
                public void onSucceed(Object json) {
                    JSONObject jsonObject;
                    // These defaults keep the failure text when the body is not JSON or statusCode
                    // is missing, zero or negative.
                    int     code = 0;
                    String messages = "绑定失败";
                    try {
                        jsonObject = new JSONObject((String) json);
                        JLog.d(TAG, "onActivityResult: json:" + jsonObject);
                        code = jsonObject.optInt("statusCode", 0);
                        String message = jsonObject.optString("message");
                        if (code <= 0) {
                            JLog.e(TAG, "onActivityResult: json error: " + jsonObject);
                        } else {
                            // Any positive code replaces the text with the server's message, but
                            // only 200 reloads the popup page. For example, statusCode 200 with
                            // message ok reloads and shows ok, while 400 shows its message without
                            // a reload.
                            if (code == 200) {
                                mPopWebView.reload();
                            }
                            messages = message;
                        }
                    } catch (JSONException e) {
                        JLog.e(TAG, "onActivityResult json error ", e);
                    }
                    JLog.d(TAG, "onActivityResult: toast:" + messages);
                    // The message is quoted as a JS string literal so it cannot break out of the script
                    String js = "document.getElementById('bindTips').style.display = 'block';" +
                            "document.getElementById('bindTips').innerHTML=" + JSONObject.quote(messages) + ";" +
                            "void(0);";
                    // evaluateJavascript exists from KitKat on. Older devices run the same script
                    // through a javascript: URL, where the trailing void(0) keeps the result
                    // undefined so the page is not replaced by it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mPopWebView.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                            }
                        });
                    } else {
                        mPopWebView.loadUrl("javascript:" + js);
                    }
                }

                @Override
                public void onFailed(HttpClientError e) {
                    // Network failures are only logged, and the page gets no tip.
                    JLog.e(TAG, "onActivityResult error: " + e.messages);
                }
            });
        }
    }

    /**
     * 消息回调上报
     *
     * @param string URL编码的JSON数据
     */
    @JavascriptInterface
    public void callback(final String string) {
        // Methods marked JavascriptInterface are called on a WebView background thread, so the
        // work is posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String data = URLDecoder.decode(string);
                JLog.d(TAG, "url decode " + data);
                Gson vGson = new Gson();
                Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                // Gson reads each value as a string, so a statusCode given as 201 or "201" parses
                // to 201 either way.
                HashMap<String, String> map = vGson.fromJson(data, type);
                int statusCode = Integer.parseInt("" + map.get("statusCode"));
                JLog.d(TAG, "" + map.get("statusCode"));
                // Only 201 ends the app: the activity is finished first, then the process is
                // killed. Any other code is just logged.
                if (statusCode == 201) {
                    // 退出游戏
                    mActivity.finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }
        });
    }

    @JavascriptInterface
    public void gotoGame(final String string) {
        // Posted to the UI thread for the same reason as callback, since this changes the button's
        // visibility and listener.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String data = URLDecoder.decode(string);
                JLog.d(TAG, "url decode " + data);
                Gson vGson = new Gson();
                Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                HashMap<String, String> map = vGson.fromJson(data, type);
                // With no parsed map or no button, nothing happens; the personal and hongbao
                // values are passed on as they are, even when absent.
                if (map != null && button != null) {
                    final String perUrl = map.get("personal");
                    final String hbUrl  = map.get("hongbao");
                    button.setVisibility(View.VISIBLE);
                    // Each call replaces the click listener, so the dialog loads the URLs from the
                    // latest call.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPopDialog = PopWebViewDialog.getInstance();
                            // The dialog is a shared singleton; if it is already showing, the
                            // click does nothing, so the listener is set and show is called only
                            // while it is hidden.
                            if (!mPopDialog.isShown()) {
                                mPopDialog.setOnTabFocusChangedListener(new TabView.OnTabFocusChangedListener() {
                                    @Override
                                    public void onTabFocusChanged(TabView tabview, View pre, int currentFocusIndex, int preFocusIndex) {
                                        // Tab 0 loads the hongbao URL and tab 1 the personal URL,
                                        // and any other tab index loads nothing.
                                        if (currentFocusIndex == 0) {
                                            JLog.d(TAG, "主页");
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override public void run() {
                                                    mPopDialog.loadPageUrl(hbUrl);
                                                }
                                            });
                                        } else if (currentFocusIndex == 1) {
                                            JLog.d(TAG, "个人信息");
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override public void run() {
                                                    mPopDialog.loadPageUrl(perUrl);
                                                }
                                            });
                                        }
                                    }
                                });
                                mPopDialog.show(fragmentManager ,""); //只要这个Dialog不消失，就只能隐藏或者显示，不能再次创建
                            }
                        }
                    });
                }
            }
        });
    }

}
