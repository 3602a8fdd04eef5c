/*
 * Exposes an auth method to page JavaScript that decodes URL-encoded JSON and starts an activity
 * inside the app's own package for a result, passing on the appId and appSecret values. Every
 * later getInstance call keeps the dialog handed to the first one.
 */
package com.zensatra.entity;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zensatra.common.log.JLog;
import com.zensatra.widget.PopWebViewDialog;

import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.HashMap;

public class DialogClass {
    private static final String TAG = "DialogClass";

    private PopWebViewDialog mDialog;

    public static DialogClass mInstance;
    public static synchronized DialogClass getInstance(PopWebViewDialog dialog) {
        if (mInstance == null) {
            mInstance = new DialogClass(dialog);
        }
        return mInstance;
    }

    public DialogClass(PopWebViewDialog dialog) {
        this.mDialog = dialog;
    }

    /**
     * 启动微信授权页面
     *
     * @param url URL编码的JSON数据
     */
    @JavascriptInterface
    public void auth(final String url) {
        // Runs on the UI thread, since JavascriptInterface calls arrive on a background thread and
        // the dialog then starts an activity.
        mDialog.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String data = URLDecoder.decode(url);
                JLog.d(TAG, "url decode " + data);
                Gson vGson = new Gson();
                Type type = new TypeToken<HashMap<String, String>>() {}.getType();
                HashMap<String, String> map = vGson.fromJson(data, type);
                String packName = mDialog.getActivity().getPackageName().replace('/', '.').trim();

                Intent intent = new Intent();
                intent.setClassName(mDialog.getActivity(), packName + ".wxapi.WXEntryActivity");
                intent.putExtra("appId",     map.get("appId"));
                intent.putExtra("appSecret", map.get("appSecret"));
                // Request code 100 is the value AppClass.onActivityResult checks for when it
                // finishes the binding.
                mDialog.classStartActivityForResult(intent, 100);
            }
        });
    }

}
