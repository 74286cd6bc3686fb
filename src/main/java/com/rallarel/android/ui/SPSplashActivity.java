/*
 * Shows a splash image with a two-second fade and, when no uid is stored, obtains one from the
 * server. It moves on only when both have finished. Each completion sets its flag and calls
 * launchNextScreen, which proceeds once both flags are true, so either may finish first.
 * Registration waits for the phone-state permission and retries through a dialog on server error
 * or network failure. The next screen is the guide on first launch and the main screen afterwards.
 */
package com.rallarel.android.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.permission.request.PermissionCallback;
import com.permission.request.PermissionRequester;
import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.LoginResponseModel;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.PreferenceHelper;
import com.rallarel.android.utils.ToastUtils;

public class SPSplashActivity extends AppCompatActivity {

    /**
     * Set when the fade ends; together with dataLoaded it gates launchNextScreen.
     */
    private boolean animationDone = false;
    /**
     * Set once a uid is known, either already stored or just registered.
     */
    private boolean dataLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = View.inflate(this, R.layout.sp_activity_splash, null);
        setContentView(view);

        ImageView imageView = (ImageView) this.findViewById(R.id.splash_iv);
        imageView.setImageBitmap(ImageUtils.readBitmap(this, R.mipmap.splash));

        // Runs from 0.8 to full opacity over 2000 ms; the end callback is the only place
        // animationDone becomes true.
        AlphaAnimation anim = new AlphaAnimation(0.8f, 1.0f);
        anim.setDuration(2000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationDone = true;
                launchNextScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(anim);

        // without a stored uid the device has to be registered first
        if(TextUtils.isEmpty(PreferenceHelper.getInstance().getString("uid"))) {
            // Registration starts only after READ_PHONE_STATE is granted. On denial a dialog
            // asks again, and the splash waits until it is granted.
            PermissionRequester.getInstance().requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, new PermissionCallback() {
                @Override
                public void onGranted() {
                    requestLogin();
                }

                @Override
                public void onDenied(final String permission) {
                    // The same callback is passed to the retry request, so each denial shows the
                    // dialog again.
                    final PermissionCallback callback = this;
                    ToastUtils.showDialog(SPSplashActivity.this, "错误", getString(R.string.no_storage_permission), "重试", null, new Runnable() {
                        @Override
                        public void run() {
                            PermissionRequester.getInstance().requestPermissions(SPSplashActivity.this, new String[]{permission}, callback);
                        }
                    });
                }
            });
        } else {
            // A stored uid means no registration, and only the animation is still awaited.
            dataLoaded = true;
            launchNextScreen();
        }
    }

    /**
     * Calls registerDevice. A response code of "1" shows the server's message with a retry that
     * calls this method again. Any other code stores the uid and marks data as loaded.
     */
    private void requestLogin() {
        ApiClient.getInstance().registerDevice(new ApiCallback(this) {
            @Override
            protected void onSuccess(Object result) {
                this.handleLoginResponse((LoginResponseModel) result);
            }

            protected void handleLoginResponse(LoginResponseModel model) {
                if ("1".equals(model.code)) {
                    ToastUtils.showDialog(SPSplashActivity.this, "错误", model.wrong, "重试", null, new Runnable() {
                        @Override
                        public void run() {
                            requestLogin();
                        }
                    });

                    return;
                }

                // The uid is stored under both keys, but the check in onCreate reads only "uid".
                PreferenceHelper.getInstance().putString("default_uid", model.uid);
                PreferenceHelper.getInstance().putString("uid", model.uid);
                dataLoaded = true;
                launchNextScreen();
            }

            @Override
            protected void onFailure(final String errorCode, final String msg) {
                // Network failures also retry by calling requestLogin again, so the splash stays
                // until registration succeeds.
                ToastUtils.showDialog(SPSplashActivity.this, "错误", "请检查您的网络连接", "重试", null, new Runnable() {
                    @Override
                    public void run() {
                        requestLogin();
                    }
                });
            }
        });
    }

    // proceeds only once both the animation and the login have finished
    private void launchNextScreen() {
        if (!animationDone || !dataLoaded) return;

        // The flag is written right after the guide is started, so the guide appears only on the
        // first launch that reaches this point.
        if (PreferenceHelper.getInstance().getBoolean("guided", false)) {
            startActivity(new Intent(this, SPMainActivity.class));
        } else {
            startActivity(new Intent(this, SPGuideActivity.class));
            PreferenceHelper.getInstance().putBoolean("guided", true);
        }

        // Finishing takes the splash off the back stack, so Back from the next screen does not
        // return to it.
        this.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system result to PermissionRequester; the callbacks registered in onCreate
        // depend on this forwarding.
        PermissionRequester.getInstance().notifyResult(permissions, grantResults);
    }
}
