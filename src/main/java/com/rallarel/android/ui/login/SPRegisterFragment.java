/*
 * Registration form shown over the login screen. It checks that all four fields are filled and
 * that both passwords match, then sends account, nickname and password to the backend. On success
 * it saves credentials as a login would, sets FragmentUtils.loggedIn and closes the hosting
 * activity. It then runs and clears the LoginGuard callback, so a registration counts as a login.
 */
package com.rallarel.android.ui.login;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.LoginResponseModel;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.PreferenceHelper;
import com.rallarel.android.utils.StringUtils;
import com.rallarel.android.utils.ToastUtils;

public class SPRegisterFragment extends SPBaseFragment {

    private EditText accountInput;
    private EditText nameInput;
    private EditText passwordInput;
    private EditText surePasswordInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_register, container, false);

        // Icons need bounds before setCompoundDrawables will show them; the account and password
        // icons use their minimum size.
        Drawable drawableAccount = getResources().getDrawable(R.mipmap.ic_account);
        drawableAccount.setBounds(0, 0, drawableAccount.getMinimumWidth(), drawableAccount.getMinimumHeight());
        drawableAccount.setColorFilter(getResources().getColor(R.color.gray_description), PorterDuff.Mode.SRC_ATOP);
        accountInput = (EditText) rootView.findViewById(R.id.et_input_account);
        accountInput.setCompoundDrawables(drawableAccount, null, null, null);

        Drawable drawableName = getResources().getDrawable(R.mipmap.tab_profile_normal);
        // The profile icon is forced to 20 by 20 dp instead of its own size.
        drawableName.setBounds(0, 0, DeviceUtils.dpToPx(20.0F), DeviceUtils.dpToPx(20.0F));
        drawableName.setColorFilter(getResources().getColor(R.color.gray_description), PorterDuff.Mode.SRC_ATOP);
        nameInput = (EditText) rootView.findViewById(R.id.et_input_name);
        nameInput.setCompoundDrawables(drawableName, null, null, null);

        Drawable drawablePassword = getResources().getDrawable(R.mipmap.ic_password);
        drawablePassword.setBounds(0, 0, drawablePassword.getMinimumWidth(), drawablePassword.getMinimumHeight());
        drawablePassword.setColorFilter(getResources().getColor(R.color.gray_description), PorterDuff.Mode.SRC_ATOP);
        passwordInput = (EditText) rootView.findViewById(R.id.et_input_password);
        passwordInput.setCompoundDrawables(drawablePassword, null, null, null);

        surePasswordInput = (EditText) rootView.findViewById(R.id.et_input_sure_password);
        // The confirm field reuses the same password Drawable object, so its bounds and tint are
        // shared.
        surePasswordInput.setCompoundDrawables(drawablePassword, null, null, null);

        rootView.findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });

        return rootView;
    }

    private void attemptRegister() {
        final String username = accountInput.getText().toString().trim();
        final String nickname = nameInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();
        final String surePassword = surePasswordInput.getText().toString().trim();

        // Fields are trimmed first, so input made only of spaces counts as empty.
        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(surePassword)) {
            // The comparison is made after trimming, so surrounding spaces do not cause a
            // mismatch.
            if(!password.equals(surePassword)) {
                ToastUtils.show("两次输入的密码不一致");
                return;
            }

            final LoadingDialog dialog = LoadingDialog.show(getActivity());
            // The login screen closes on success even if this page was left meanwhile.
            final Activity activity = getActivity();
            // The trimmed password goes to the server as typed; only the copy saved on success is
            // hashed.
            ApiClient.getInstance().registerUser(username, nickname, password, new ApiCallback(getActivity()) {
                @Override
                protected void onSuccess(Object data) {
                    handleLoginResponse((LoginResponseModel)data);
                }

                protected void handleLoginResponse(LoginResponseModel model) {
                    LoadingDialog.dismiss(dialog);
                    // Code "0" is success; otherwise the server's wrong text is shown and the form
                    // stays open.
                    if("0".equals(model.code)) {
                        PreferenceHelper prefs = PreferenceHelper.getInstance();
                        // The nickname entered here is saved as username, while a login saves the
                        // name the server returns.
                        prefs.putString("username", nickname);
                        prefs.putString("uid", model.uid);
                        // Saved as a lower-case MD5 digest, the same form the login screen stores.
                        prefs.putString("password", StringUtils.md5(password).toLowerCase());

                        FragmentUtils.loggedIn = true;

                        // Finishes the host activity captured at submit time, which removes this
                        // fragment along with it, before the pending LoginGuard action runs.
                        activity.finish();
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
                    // Any transport or server failure gets this one generic message, and the
                    // fields keep their input for another try.
                    ToastUtils.show("网络或者服务器错误");
                }
            });
        }else {
            ToastUtils.show("输入不能为空");
        }
    }
}
