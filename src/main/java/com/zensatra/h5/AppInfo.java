/*
 * Holds shared app state in one instance created on first use; its fields have plain setters and
 * getters with no checks, and nothing outlives the process.
 */
package com.zensatra.h5;

import com.zensatra.common.entity.UserEntity;

/**
 * Keeps what the app knows for the whole process: the app parameters (JSON), the signed-in user
 * and the app host.
 */
public class AppInfo {
    private static AppInfo mInstance;

    private String mAppParams;
    private UserEntity mUserEntity;
    private String mAppHost;

    /**
     * synchronized, so two threads that ask at the same moment still get the same instance.
     */
    public static synchronized AppInfo getInstance() {
        if (mInstance == null) {
            mInstance = new AppInfo();
        }
        return mInstance;
    }

    public String getAppParams() {
        return mAppParams;
    }

    public void setAppParams(String appParams) {
        mAppParams = appParams;
    }

    public UserEntity getUserEntity() {
        return mUserEntity;
    }

    public void setUserEntity(UserEntity userEntity) {
        mUserEntity = userEntity;
    }

    public void setAppHost(String appHost) {
        mAppHost = appHost;
    }
}
