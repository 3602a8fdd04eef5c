/*
 * Keeps one process-wide reporter. ApplicationCreate stores the app parameters; onCreate stores
 * the advert data and device fields and sends launch; each lifecycle hook sends its own event
 * name. post copies the device fields, adds event, advert_data, app_data when set, and any fields
 * from the page, then hands them to HttpClient, which logs the answer or the failure. The page
 * reaches report through the JavaScript bridge, passing URL-encoded JSON.
 */
package com.zensatra.entity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zensatra.common.log.JLog;
import com.zensatra.common.net.HttpClient;
import com.zensatra.common.net.HttpClientError;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports the app's events (launch, lifecycle, exit and the page's own) with the advert data and
 * the device fields to the report url that onCreate gets; nothing is reported before that.
 */
public class AnalyticsClass {
    private static final String TAG = "AnalyticsClass";

    /**
     * Created on the first getInstance and never replaced, so every caller shares the fields that
     * onCreate sets.
     */
    private static AnalyticsClass mInstance;

    private final Context mContext;
    private String mAppParams;
    private String mAdvertData;
    /**
     * Also holds "url", which goes out as an ordinary field with every report as well as naming
     * the destination.
     */
    private HashMap<String, String> mData;

    private AnalyticsClass(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the activity
        // it was first asked from.
        mContext = context.getApplicationContext();
    }

    public static synchronized AnalyticsClass getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AnalyticsClass(context);
        }
        return mInstance;
    }

    public void ApplicationCreate(String params) {
        mAppParams = params;
    }

    /**
     * @param advertData the app parameters' advert_data (JSON)
     * @param data       the device fields, and "url" to report to
     */
    public void onCreate(String advertData, HashMap<String, String> data) {
        mAdvertData = advertData;
        // The map is kept as given, not copied, so later changes by the caller show up in later
        // reports.
        mData = data;
        post("launch", null);
    }

    public void onStart() {
        post("start", null);
    }

    public void onResume() {
        post("resume", null);
    }

    public void onPause() {
        post("pause", null);
    }

    public void onStop() {
        post("stop", null);
    }

    public void onDestroy() {
        post("destroy", null);
    }

    public void onNewIntent(Intent intent) {
        post("newIntent", null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        post("activityResult", null);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        post("configurationChanged", null);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        post("restoreInstanceState", null);
    }

    public void onSaveInstanceState(Bundle outState) {
        post("saveInstanceState", null);
    }

    public void exit() {
        post("exit", null);
    }

    /**
     * An event of the page's.
     *
     * @param string URL编码的JSON数据; its fields go with the report, "event" names it
     */
    @JavascriptInterface
    public void report(String string) {
        // The one-argument URLDecoder.decode uses the platform default charset, which is UTF-8 on
        // Android; a + becomes a space.
        String data = URLDecoder.decode(string);
        // Each value must be a JSON string, or a number Gson can read as one; a nested object
        // throws JsonSyntaxException, and then nothing is sent.
        HashMap<String, String> map = new Gson().fromJson(data, new TypeToken<HashMap<String, String>>() {}.getType());
        post("report", map);
    }

    private void post(String event, Map<String, String> fields) {
        if (mData == null) {
            return;
        }
        // A fresh copy for each event, so the keys added below never reach mData.
        Map<String, String> params = new HashMap<>(mData);
        params.put("event", event);
        params.put("advert_data", mAdvertData);
        // app_data is sent only once ApplicationCreate has stored parameters.
        if (mAppParams != null) {
            params.put("app_data", mAppParams);
        }
        if (fields != null) {
            // putAll runs last, so the page's own fields win: {"event":"buy"} replaces the name
            // report, and a page field named url replaces it only in the sent form, since the
            // request still goes to mData's url.
            params.putAll(fields);
        }
        // Each event starts its own request thread and the answer is only logged, so events can
        // arrive at the server out of order.
        HttpClient.getInstance().httpPost(mContext, mData.get("url"), params, new HttpClient.HttpResponseListener() {
            @Override
            public void onSucceed(Object json) {
                JLog.d(TAG, "reported: " + json);
            }

            @Override
            public void onFailed(HttpClientError e) {
                JLog.e(TAG, "report failed: " + e.messages);
            }
        });
    }
}
