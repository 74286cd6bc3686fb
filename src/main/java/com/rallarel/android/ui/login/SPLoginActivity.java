/*
 * Login screen offering account/password sign-in, registration, and sign-in through the UMeng
 * social SDK for the WEIXIN, QQ and SINA platforms. Every path ends in the same success handling.
 * On response code "0" the username, uid and an MD5 password are saved to PreferenceHelper and
 * FragmentUtils.loggedIn is set. The activity then finishes, and any action parked in LoginGuard
 * runs once and is cleared. Third-party sign-in takes two steps: the SDK returns platform tokens
 * to authListener, then loginWithThirdParty exchanges them with the backend.
 */
package com.rallarel.android.ui.login;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.LoginResponseModel;
import com.rallarel.android.ui.base.SPBaseActivity;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.PreferenceHelper;
import com.rallarel.android.utils.StringUtils;
import com.rallarel.android.utils.ToastUtils;

import java.util.Map;

public class SPLoginActivity extends SPBaseActivity implements View.OnClickListener{

    private EditText accountInput;
    private EditText passwordInput;

    /**
     * Only onComplete acts; start, error and cancel are ignored, so a failed or aborted platform
     * authorization leaves the screen unchanged and shows no message.
     */
    UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            loginWithThirdParty(platform, data);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {

        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sp_activity_login);

        // setCompoundDrawables draws nothing without bounds, so each icon is sized to its minimum
        // size and tinted gray before it is attached.
        Drawable drawableAccount = getResources().getDrawable(R.mipmap.ic_account);
        drawableAccount.setBounds(0, 0, drawableAccount.getMinimumWidth(), drawableAccount.getMinimumHeight());
        drawableAccount.setColorFilter(getResources().getColor(R.color.gray_description), PorterDuff.Mode.SRC_ATOP);
        accountInput = (EditText) findViewById(R.id.et_input_account);
        accountInput.setCompoundDrawables(drawableAccount, null, null, null);

        Drawable drawablePassword = getResources().getDrawable(R.mipmap.ic_password);
        drawablePassword.setBounds(0, 0, drawablePassword.getMinimumWidth(), drawablePassword.getMinimumHeight());
        drawablePassword.setColorFilter(getResources().getColor(R.color.gray_description), PorterDuff.Mode.SRC_ATOP);
        passwordInput = (EditText) findViewById(R.id.et_input_password);
        passwordInput.setCompoundDrawables(drawablePassword, null, null, null);

        findViewById(R.id.button_login).setOnClickListener(this);
        findViewById(R.id.register_tv).setOnClickListener(this);
        findViewById(R.id.weixin_tv).setOnClickListener(this);
        findViewById(R.id.qq_tv).setOnClickListener(this);
        findViewById(R.id.weibo_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.button_login) {
            final String username = accountInput.getText().toString().trim();
            // Only the lower-case MD5 digest of the trimmed input is sent to the server and later
            // saved.
            final String password = StringUtils.md5(passwordInput.getText().toString().trim()).toLowerCase();

            if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                // The dialog is dismissed in both the success and the failure callback.
                final LoadingDialog dialog = LoadingDialog.show(this);

                ApiClient.getInstance().login(username, password, new ApiCallback(SPLoginActivity.this) {
                    @Override
                    protected void onSuccess(Object data) {
                        handleLoginResponse((LoginResponseModel)data);
                    }

                    protected void handleLoginResponse(LoginResponseModel model) {
                        LoadingDialog.dismiss(dialog);
                        // A code of "0" means success; any other code shows the server's wrong
                        // text and keeps the screen open.
                        if("0".equals(model.code)) {
                            PreferenceHelper prefs = PreferenceHelper.getInstance();
                            prefs.putString("username", model.userName);
                            prefs.putString("uid", model.uid);
                            // The stored password is the same digest that was sent.
                            prefs.putString("password", password);

                            FragmentUtils.loggedIn = true;

                            // The callback runs after finish and is then cleared, so a waiting
                            // action runs at most once.
                            SPLoginActivity.this.finish();
                            if (LoginGuard.getCallback() != null) {
                                LoginGuard.getCallback().onLoggedIn();
                                LoginGuard.setCallback(null);
                            }
                        }else {
                            ToastUtils.show(model.wrong);
                        }
                    }

                    @Override
                    protected void onFailure(String code, String message) {
                        LoadingDialog.dismiss(dialog);
                        ToastUtils.show("请检查您的网络连接");
                    }
                });
            }else {
                ToastUtils.show("输入不能为空");
            }
        }
        else if (id == R.id.register_tv) {
            // Registration is shown as a fragment on top of this screen; on success
            // SPRegisterFragment finishes this activity itself.
            SPRegisterFragment registerFragment = new SPRegisterFragment();
            FragmentUtils.addFragment(this.getSupportFragmentManager(), registerFragment);
        }
        else if(id == R.id.weixin_tv) {
            // getPlatformInfo authorizes with the platform and reports back through authListener;
            // the platform's answer comes back through onActivityResult below.
            UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener);
        }
        else if(id == R.id.qq_tv) {
            UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.QQ, authListener);
        }
        else if(id == R.id.weibo_tv) {
            UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.SINA, authListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The SDK needs this result forwarded to complete the platform authorization and call
        // authListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SDK's hold on this activity.
        UMShareAPI.get(this).release();
        // Left without logging in: the waiting action is dropped with the screen.
        if (isFinishing()) LoginGuard.setCallback(null);
    }

    /**
     * Sends the tokens from the SDK's data map to the matching backend login. QQ and WEIXIN pass
     * accessToken and openid; SINA passes accessToken and uid.
     */
    private void loginWithThirdParty(SHARE_MEDIA platform, Map<String, String> data) {
        final LoadingDialog dialog = LoadingDialog.show(this);
        ApiCallback callback = new ApiCallback(SPLoginActivity.this) {
            @Override
            protected void onSuccess(Object data) {
                handleLoginResponse((LoginResponseModel)data);
            }

            protected void handleLoginResponse(LoginResponseModel model) {
                LoadingDialog.dismiss(dialog);
                if("0".equals(model.code)) {
                    PreferenceHelper prefs = PreferenceHelper.getInstance();
                    prefs.putString("username", model.userName);
                    prefs.putString("uid", model.uid);
                    // Third-party logins store the MD5 of the password returned in the response,
                    // so the saved value takes the same form as after a password login.
                    prefs.putString("password", StringUtils.md5(model.password.trim()).toLowerCase());

                    FragmentUtils.loggedIn = true;

                    SPLoginActivity.this.finish();
                    if (LoginGuard.getCallback() != null) {
                        LoginGuard.getCallback().onLoggedIn();
                        LoginGuard.setCallback(null);
                    }
                }else {
                    ToastUtils.show(model.wrong);
                }
            }

            @Override
            protected void onFailure(String code, String message) {
                LoadingDialog.dismiss(dialog);
                ToastUtils.show("请检查您的网络连接");
            }
        };

        if(platform == SHARE_MEDIA.QQ) {
            ApiClient.getInstance().qqLogin(data.get("accessToken"), data.get("openid"), callback);
        }else if(platform == SHARE_MEDIA.WEIXIN) {
            ApiClient.getInstance().weixinLogin(data.get("accessToken"), data.get("openid"), callback);
        }else if(platform == SHARE_MEDIA.SINA) {
            ApiClient.getInstance().weiboLogin(data.get("accessToken"), data.get("uid"), callback);
        }
    }
}
