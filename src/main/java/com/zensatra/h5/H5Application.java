/*
 * At process start, preloads the OAID library if it is not already loaded. It then reads the
 * JZ_APP_DATA meta-data value and, only when that value is non-empty, decodes it and passes it to
 * AppInfo and the analytics startup.
 */
package com.zensatra.h5;

import android.app.Application;
import android.text.TextUtils;

import com.zensatra.common.utils.Utils;
import com.zensatra.entity.AnalyticsClass;
import com.zensatra.helper.OAIDSDKHelper;

public class H5Application extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 预加载OAID
        String params = Utils.getMetaData(this, "JZ_APP_DATA");
        if (!OAIDSDKHelper.isLibraryLoaded()) {
            OAIDSDKHelper.preLoad();
        }

        if (!TextUtils.isEmpty(params)) {
            params = Utils.decodeToString(params);
            AppInfo.getInstance().setAppParams(params);
            AnalyticsClass.getInstance(this).ApplicationCreate(params);
        }
    }
}
