/*
 * Hosts the H5 game in a WebView and connects it to payment apps, analytics and device
 * identifiers. It reads the launch parameters that SplashActivity stored in AppInfo. On Android Q
 * and later it waits for either an OAID callback or one second, whichever comes first, and then
 * calls doinit a single time; older systems call doinit at once. doinit builds the entry URL,
 * which also fills mReportData and mSdkver, then starts the advert analytics from that data, then
 * builds and loads the WebView, so these three steps must stay in that order. Each lifecycle event
 * is passed to the analytics object before the framework handles it.
 */
package com.zensatra.h5;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.zensatra.common.entity.UserEntity;
import com.zensatra.common.log.JLog;
import com.zensatra.common.utils.DeviceUtil;
import com.zensatra.common.utils.Utils;
import com.zensatra.demo.R;
import com.zensatra.entity.AnalyticsClass;
import com.zensatra.entity.AppClass;
import com.zensatra.helper.OAIDSDKHelper;
import com.zensatra.widget.DragFloatActionButton;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.lahm.library.EasyProtectorLib;
import com.lahm.library.EmulatorCheckCallback;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends FragmentActivity {
    public static final String TAG = "MainActivity";
    private WebView mWebView;
    //计次浮窗
    DragFloatActionButton floatButton;
    private WebSettings mWebSettings;
    /**
     * Added to the app's private files directory to form the WebView application cache path, for
     * example filesDir/jzwebcache.
     */
    private static final String APP_CACHE_DIRNAME = "/jzwebcache"; // web缓存目录
    private AppClass mAppClass;
    private AnalyticsClass mAnalyticsClass;
    /**
     * mSdkver starts empty and changes only if the params contain sdkver, so by default the float
     * button check in initView fails.
     */
    private String mAppParams, mSdkver = "";
    private String mUrl;

    /**
     * Stays null until generateEntryUrl runs with non-empty params. initAdvert reads back the keys
     * gid, ctype, imei and androidId.
     */
    private HashMap<String, String> mReportData; //统计参数

    //移动安全联盟-begin
    private final AtomicBoolean isInited = new AtomicBoolean(); // 防止多次初始化
    /**
     * Static, so it outlives this activity. onCreate reuses it only when an OAID is already known,
     * and onDestroy clears it.
     */
    private static OAIDSDKHelper mOaidHelper; // oaid sdk 辅助类
    /**
     * Static and written from the SDK callback. It reaches the entry URL and the report only if it
     * is set before doinit runs.
     */
    private static String mOaid; // oaid
    //移动安全联盟-end


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        JLog.setContext(this);
        JLog.setLogOn(false);

        // The callback body is empty; only the boolean result is used.
        boolean isCheckEmu = EasyProtectorLib.checkIsRunningInEmulator(this, new EmulatorCheckCallback() {
            @Override
            public void findEmulator(String emulatorInfo) {
            }
        });
        // The dialog cannot be cancelled and its only button exits, but the setup below still runs
        // behind it.
        if (isCheckEmu) {
            AlertDialog.Builder builder = JZDiaglog();
            builder.setMessage("本游戏不支持模拟器登录游戏，具体请加客服公众号：星河互娱")
                    .setCancelable(false)
                    .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            exit();
                        }
                    }).show();
        }


        mAnalyticsClass = AnalyticsClass.getInstance(this);
        //移动安全联盟-begin
        //全局参数
        mAppParams = AppInfo.getInstance().getAppParams();
        // From Android Q on, initialization waits on the OAID path; older versions go straight to
        // doinit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //for android Q
            // Loads the library only if SplashActivity has not already done so.
            if (!OAIDSDKHelper.isLibraryLoaded()) {
                OAIDSDKHelper.preLoad();
            }
            // A new helper is created when none exists or no OAID has arrived yet. Its callback
            // stores the OAID and requests init on the UI thread with needWaitCallback set to
            // true.
            if (mOaidHelper == null || TextUtils.isEmpty(mOaid)) {
                mOaidHelper = new OAIDSDKHelper(new OAIDSDKHelper.AppIdsUpdater() {
                    @Override
                    public void onIdsValid(String oaid) {
                        JLog.d(TAG, "oaid: " + oaid);
                        mOaid = oaid;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                doinitApi29(true);
                            }
                        });
                    }
                });
            }
            // The status is only logged. Whatever its value, the delayed init below is still
            // scheduled.
            int supportStatus = mOaidHelper.init(this);
            if (supportStatus == MdidSdkHelper.INIT_ERROR_RESULT_DELAY) {
                JLog.d(TAG, "msa sdk success");
            } else if (supportStatus == MdidSdkHelper.INIT_ERROR_DEVICE_NOSUPPORT) {
                JLog.e(TAG, "msa sdk error: 不支持的设备");
            }else if (supportStatus == 1008611) {
                JLog.e(TAG, "msa sdk error: 不支持的设备厂商");

            } else if (supportStatus == 1008615) {
                JLog.e(TAG, "msa sdk error: 反射调用出错");

            } else if (supportStatus == 1008613) {
                JLog.e(TAG, "msa sdk error: 加载配置文件出错");

            }

            // Starts the one-second fallback, so doinit runs even if the OAID callback never
            // arrives.
            doinitApi29(false);
        } else {
            doinit();
        }

    }


    /**
     * Both paths compete for isInited, so doinit runs at most once per activity. If the OAID
     * arrives within the one-second wait, path 2 runs with it. Otherwise path 1 runs without it,
     * and a late callback finds the flag already set and does nothing.
     */
    private void doinitApi29(final boolean needWaitCallback) {
        if (!needWaitCallback) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // oaid 获取时间可能超过1秒，延迟后再初始化
                    try {
                        Thread.sleep(1000);
                        // The flag is tested on the worker thread after the sleep. doinit itself
                        // is posted to the UI thread because it builds views.
                        if (isInited.compareAndSet(false, true)) {
                            JLog.d(TAG, "doinit 1");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    doinit();
                                }
                            });
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // Reached from the callback that is already posted to the UI thread, so doinit is
            // called directly.
            if (isInited.compareAndSet(false, true)) {
                JLog.d(TAG, "doinit 2");
                doinit();
            }
        }

    }

    /**
     * generateEntryUrl must run first because it sets mUrl, mReportData and mSdkver, which
     * initAdvert and initView read.
     */
    private void doinit() {
        JLog.d(TAG, "real doinit");
        mUrl = generateEntryUrl();
        initAdvert();
        initView();
    }

    /**
     * Passes the advert_data object from the launch params to the analytics object, together with
     * report fields. It does nothing when the params are empty or have no advert_data key.
     */
    private void initAdvert() {
        try {
            JSONObject params;
            if (TextUtils.isEmpty(mAppParams)) {
                JLog.e(TAG, "data is null." + mAppParams);
                return;
            }
            JLog.d(TAG, "mAppParams: " + mAppParams);
            // A malformed string throws JSONException, which is caught below; analytics is then
            // not started.
            params = new JSONObject(mAppParams);
            if (params.has("advert_data")) {

                JSONObject advert_data = params.getJSONObject("advert_data");

                HashMap<String, String> reportParams = new HashMap<String, String>();
                // 增加Oaid
                if (!TextUtils.isEmpty(mOaid)) {
                    reportParams.put("oaid", mOaid);
                }

                if (mReportData != null) {
                    // Keys missing from mReportData add null values to this map. The source key
                    // androidId is stored here as androidid.
                    reportParams.put("imei", mReportData.get("imei"));
                    reportParams.put("androidid", mReportData.get("androidId"));
                    reportParams.put("ctype", mReportData.get("ctype"));
                    reportParams.put("gid", mReportData.get("gid"));
                } else {
                    JLog.e(TAG, "report data null");
                }

                reportParams.put("url", "https://h5sdk.gamesite.example/log/report"); //统计上报域名


                mAnalyticsClass.onCreate(advert_data.toString(), reportParams);
            }
        } catch (JSONException e) {
            JLog.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Must run after floatButton has been looked up, because AppClass.getInstance receives it.
     */
    private void initWebView() {
        mWebView = findViewById(R.id.webView);

        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mAppClass = AppClass.getInstance(this, getFragmentManager(), mWebView, floatButton);
        // Page scripts reach native code through the names android and analytics. AppClass also
        // receives the WebView and the float button.
        mWebView.addJavascriptInterface(mAppClass, "android");
        mWebView.addJavascriptInterface(mAnalyticsClass, "analytics");


        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mWebSettings.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        mWebSettings.setAllowFileAccess(true);    // 是否可访问本地文件，默认值 true

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // 是否允许通过file url加载的Javascript读取本地文件，默认值 false
            mWebSettings.setAllowFileAccessFromFileURLs(true);
        }

        mWebSettings.setPluginState(WebSettings.PluginState.ON);
        // 启动应用缓存
        String cachePath = this.getFilesDir() .getAbsolutePath() + APP_CACHE_DIRNAME;
        //启用数据库
        mWebSettings.setDomStorageEnabled(true);
        mWebSettings.setDatabaseEnabled(true);

        //设置 Application Caches 缓存目录
        JLog.i("cachePath", cachePath);
        // The cache path is filesDir plus APP_CACHE_DIRNAME, built just above.
        mWebSettings.setAppCachePath(cachePath);
        mWebSettings.setAppCacheEnabled(true);


        String dir = mWebSettings.getDatabasePath();
        JLog.i("databasepath", dir);
        mWebSettings.setSaveFormData(false);

        // Wide viewport together with overview mode fits the page's declared width to the screen,
        // and zoom is turned off below.
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setSupportZoom(false);//禁止缩放


        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        mWebView.setWebViewClient(new WebViewClient() {

            // Every branch returns true, so the WebView never continues a navigation by itself.
            // Pages that should appear are loaded again with view.loadUrl, and schemes other than
            // web and payment ones are dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //如果url是这样weixin://wap/pay?"，就启动微信支付
                if (url.startsWith("weixin://wap/pay?")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // NEW_TASK combined with CLEAR_TASK starts the payment app in a fresh
                        // task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        // startActivity throws when no installed app handles the scheme, and that
                        // is when this install prompt appears.
                        AlertDialog.Builder builder = JZDiaglog();
                        builder.setMessage("未检测到微信客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Uri uri = Uri.parse("https://weixin.qq.com/cgi-bin/readtemplate?t=w_down");
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                    return true;
                } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    // Any URL beginning with alipay, including the alipays: scheme, is handed to
                    // the system.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
                    }catch(Exception e) {
                        AlertDialog.Builder builder = JZDiaglog();
                        builder.setMessage("未检测到支付宝客户端，请安装后重试。")
                                .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Uri uri = Uri.parse("https://d.alipay.com");
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                    return true;
                }

                // 尚未登录时，从url参数中提取用户信息
                if (AppInfo.getInstance().getUserEntity() == null) {
                    // Login values are taken only while no user is stored and the URL contains
                    // uid=, ggid= and ggkey. Once setUserEntity runs, later URLs skip this block.
                    if (url.indexOf("uid=") != -1 && url.indexOf("ggid=") != -1 && url.indexOf("ggkey") != -1) {
                        String uid = Utils.getValueByName(url, "uid");
                        String user = Utils.getValueByName(url, "username");
                        String token = Utils.getValueByName(url, "token");
                        String gid = Utils.getValueByName(url, "ggid");
                        JLog.d(TAG, "uid=" + uid);
                        UserEntity userEntity = new UserEntity();
                        userEntity.setUid(uid);
                        userEntity.setUsername(user);
                        userEntity.setToken(token);
                        userEntity.setGid(gid);
                        AppInfo.getInstance().setAppHost("https://h5sdk.gamesite.example/");
                        AppInfo.getInstance().setUserEntity(userEntity);
                    }
                }

                // 如果url以http或https开头：游戏域名及微信、支付宝的支付页由WebView自己加载，其他页面交给浏览器
                if (url.startsWith("http") || url.startsWith("https")) {
                    // String.valueOf turns a missing host into the text "null", which matches none
                    // of the hosts below. For example, host m.alipay.com stays in the WebView,
                    // while alipay.com lacks the leading dot and opens in the browser.
                    String host = String.valueOf(Uri.parse(url).getHost());
                    if (host.equals(Uri.parse(mUrl).getHost())
                            || host.equals("wx.tenpay.com") || host.endsWith(".alipay.com")) {
                        view.loadUrl(url);
                    } else {
                        // Web links on any other host open in an external app rather than in the
                        // game view.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    return true;
                }
                // 否则的话，返回true，不用webview处理。
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });

    }


    /**
     * The float button is looked up only when mSdkver equals "8", before initWebView passes it to
     * AppClass.
     */
    private void initView() {

        if ("8".equals(mSdkver)) {
            floatButton = findViewById(R.id.float_button);
        }

        initWebView();
        // mUrl was built by generateEntryUrl. Its host also decides which links stay inside the
        // WebView.
        mWebView.loadUrl(mUrl);
    }

    /**
     * Appends parameters to the base URL in a fixed order: ggid, ggkey, sdkver, oaid, imei,
     * phoneModel, androidId, system, ctype. Each is added only when non-empty. For example, params
     * {"ggid":"5","ctype":"2"} with no device values give base&ggid=5&ctype=2, and mReportData
     * then holds gid 5 and ctype 2.
     */
    private String generateEntryUrl() {
        boolean appParamsEmpty = TextUtils.isEmpty(mAppParams);
        String ctype = "";
        String autoLoginUrl = "https://h5sdk.gamesite.example/h5sdk/enter.html?os=android&advType=sdk";
        // Empty params return the bare base URL and leave mReportData null, so no OAID or device
        // values are appended.
        if (appParamsEmpty) {
            JLog.e(TAG, "data is null." + mAppParams);
            return autoLoginUrl;
        } else {
            JLog.d(TAG, "mAppParams: " + mAppParams);
        }

        mReportData = new HashMap<String, String>();
        JSONObject obj = null;
        // A parse error stops the reading of params, but the device values below are still
        // appended.
        try {
            obj = new JSONObject(mAppParams);
            if (obj.has("ggid")) {
                String ggid = obj.optString("ggid");
                if (!TextUtils.isEmpty(ggid)) {
                    mReportData.put("gid", ggid);
                    autoLoginUrl += "&ggid=" + ggid;
                } else {
                    JLog.e(TAG, "dataParams ggid null");
                }
            } else {
                JLog.e(TAG, "dataParams ggid not found");
            }

            if (obj.has("ggkey")) {
                String ggkey = obj.optString("ggkey");
                if (!TextUtils.isEmpty(ggkey)) {
                    autoLoginUrl += "&ggkey=" + ggkey;
                } else {
                    JLog.e(TAG, "dataParams ggkey null");
                }
            } else {
                JLog.e(TAG, "dataParams ggkey not found");
            }
            String sdkver = null;
            if (obj.has("sdkver")) {
                sdkver = obj.optString("sdkver");
                if (!TextUtils.isEmpty(sdkver)) {
                    autoLoginUrl += "&sdkver=" + sdkver;
                } else {
                    JLog.e(TAG, "dataParams sdkver null");
                    // An empty sdkver falls back to JZAPI.API_VERSION_DEFAULT. That value is not
                    // added to the URL but still feeds mSdkver.
                    sdkver = JZAPI.API_VERSION_DEFAULT;
                }
                // initView compares the result of Utils.getStrIndex(sdkver, ".", 2) with "8".
                mSdkver = TextUtils.isEmpty(sdkver) ? "" : Utils.getStrIndex(sdkver, ".", 2);
            } else {
                JLog.e(TAG, "dataParams sdkver not found");
            }

            // ctype is stored for the report even when empty, but it is appended to the URL last
            // and only when non-empty.
            if (obj.has("ctype")) {
                ctype = obj.optString("ctype");
                mReportData.put("ctype", ctype);
            } else {
                JLog.e(TAG, "dataParams ctype null");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Present only if the OAID callback fired before doinit ran.
        if (mOaid != null && !TextUtils.isEmpty(mOaid)) {
            autoLoginUrl += "&oaid=" + mOaid;
            mReportData.put("oaid", mOaid);
        }
        String imei = DeviceUtil.getDeviceNo(this);
        if (!TextUtils.isEmpty(imei)) {
            autoLoginUrl += "&imei=" + imei;
            mReportData.put("imei", imei);
        }

        String phoneModel = DeviceUtil.getPhoneModel();
        if (!TextUtils.isEmpty(phoneModel)) {
            autoLoginUrl += "&phoneModel=" + phoneModel;
        }

        String androidId = DeviceUtil.getAndroidId(this);
        if (!TextUtils.isEmpty(androidId)) {
            autoLoginUrl += "&androidId=" + androidId;
            mReportData.put("androidId", androidId);
        }

        String system = DeviceUtil.getOS();
        if (!TextUtils.isEmpty(system)) {
            autoLoginUrl += "&system=" + system;
        }

        if (!TextUtils.isEmpty(ctype)) {
            autoLoginUrl += "&ctype=" + ctype;
        }

        return autoLoginUrl;
    }


    /**
     * Every key event reaches super.onKeyDown; the exit prompt on back comes from onBackPressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (keyCode == KeyEvent.KEYCODE_HOME) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("是否退出游戏？");
                    builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            exit();
                        }

                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    builder.show();
                    return false;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Dialogs built here use the JZDialog theme.
     */
    private AlertDialog.Builder JZDiaglog() {
        return new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.JZDialog));
    }

    /**
     * Back never navigates inside the WebView. It always asks whether to quit, and only the exit
     * button ends the game.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = JZDiaglog();
        builder.setMessage("是否退出游戏？");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                exit();
            }

        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        builder.show();
    }

    /**
     * Analytics gets its exit call first. The activity then finishes, and the whole process is
     * ended.
     */
    private void exit() {
        mAnalyticsClass.exit();
        super.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * This callback and the ones below notify mAnalyticsClass before the framework's own handling.
     */
    @Override
    protected void onPause() {
        mAnalyticsClass.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mAnalyticsClass.onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        mAnalyticsClass.onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mAnalyticsClass.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mAnalyticsClass.onDestroy();
        mOaidHelper = null; // 它的回调持有本页面
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        mAnalyticsClass.onNewIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Results go to AppClass first, then to analytics.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        mAppClass.onActivityResult(requestCode, resultCode, data);
        mAnalyticsClass.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        mAnalyticsClass.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        mAnalyticsClass.onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mAnalyticsClass.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }


}
