/*
 * Two launches share this activity class. The first, from the app, registers with WeChat and sends
 * an auth request. WeChat's answer then arrives as a new intent, handleIntent routes it to onReq
 * or onResp, and both of those end the activity.
 */
package com.zensatra.demo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zensatra.common.log.JLog;

/**
 * WeChat sign-in: started with the extra "appId" for a result, it asks WeChat for an auth code
 * and returns it as the extra "code" with result code 200. WeChat answers by starting this
 * activity again (singleTop, so the waiting one hears it).
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "WXEntryActivity";

    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getIntent().getStringExtra("appId");
        // Kept in mApi because onNewIntent reuses the same registered instance for WeChat's
        // answer.
        mApi = WXAPIFactory.createWXAPI(this, appId, true);
        mApi.registerApp(appId);
        // handleIntent returns true when the launching intent is itself a WeChat callback; no new
        // request is sent then.
        if (mApi.handleIntent(getIntent(), this)) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // WeChat returns state unchanged in its response; here it is set to the package name.
        req.state = getPackageName();
        // Either failure ends the activity without setResult, so the caller sees RESULT_CANCELED.
        if (!mApi.isWXAppInstalled() || !mApi.sendReq(req)) {
            JLog.e(TAG, "WeChat is missing or refused the request");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the callback intent instead of the first
        // launch.
        setIntent(intent);
        mApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful SendAuth answer sets a result; a cancel or a denial finishes with the
        // default RESULT_CANCELED.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            setResult(200, new Intent().putExtra("code", ((SendAuth.Resp) resp).code));
        } else {
            JLog.e(TAG, "auth refused: " + resp.errCode);
        }
        finish();
    }
}
