/*
 * Shows a splash image that fades in over two seconds, then requests phone-state and storage
 * permissions and starts MainActivity. The OAID library is preloaded here first. Whether
 * permissions are granted or denied, initAppParams stores the launch parameters in AppInfo, where
 * MainActivity reads them, and gotoGame then replaces this screen.
 */
package com.zensatra.h5;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.zensatra.common.permissions.OnPermission;
import com.zensatra.common.permissions.XXPermissions;
import com.zensatra.common.utils.FileUtil;
import com.zensatra.demo.R;
import com.zensatra.helper.OAIDSDKHelper;

import java.util.List;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jzyx_splash);

        // 移动安全联盟-begin
        if (!OAIDSDKHelper.isLibraryLoaded()) {
            // Loads the library before MainActivity needs it; MainActivity checks the same flag.
            OAIDSDKHelper.preLoad();
        }
        // 移动安全联盟-end

        appendAnimation();

    }

    private void appendAnimation() {
        AlphaAnimation mAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // A repeat count of 0 means the animation plays once, so REVERSE has no effect and
        // onAnimationEnd fires once after 2000 ms.
        mAlphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
        mAlphaAnimation.setRepeatCount(0);
        mAlphaAnimation.setDuration(2000);
        ImageView splashImageView = findViewById(R.id.jzyx_splash_img);
        splashImageView.setAnimation(mAlphaAnimation);
        mAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Permission handling starts only when the fade ends.
                checkPermission();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void checkPermission() {
        String[] requestPermissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        // Below Android M, permissions count as granted, so the game starts at once.
        if (hasPermission(this, requestPermissions)) {

            initAppParams();
            gotoGame();
        } else {
            //高版本需要手动获取权限
            XXPermissions.with(SplashActivity.this)
                    .permission(requestPermissions)
                    .constantRequest().request(new OnPermission() {
                @Override
                public void hasPermission(List<String> granted, boolean isAll) {
                    initAppParams();
                    gotoGame();
                }

                // Denial does not block the game; both callbacks run the same two steps.
                @Override
                public void noPermission(List<String> denied, boolean quick) {
                    initAppParams();
                    gotoGame();
                }
            });

        }
    }

    private void initAppParams() {
        // Reads the entry named data. MainActivity treats an empty result as no params and uses
        // the bare entry URL.
        String params = FileUtil.getMetaInfStr(this, "data");
        AppInfo.getInstance().setAppParams(params);
    }

    private void gotoGame() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing keeps this screen out of the back stack, and the fade replaces the default
            // transition.
            this.finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns true on systems before Android M without asking XXPermissions.
     */
    private boolean hasPermission(Context context, String[] permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || XXPermissions.isHasPermission(context, permission);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
