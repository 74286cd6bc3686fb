/*
 * Edits the display name. The input is prefilled from the "name" argument and saved when the title
 * bar's right button is tapped. saveName trims the input, rejects it if empty and sends a profile
 * update with only the name set. On a "success" message it waits 1.5 s, then returns the name to
 * the caller as a RESULT_OK result with a "name" extra, which SPAccountInfoFragment reads under
 * request code 1000.
 */
package com.rallarel.android.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.utils.ToastUtils;

public class SPChangeNameFragment extends SPBaseFragment {

    private EditText nameInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_change_name, container, false);
        SPTitleView titleView = (SPTitleView) rootView.findViewById(R.id.title_view);
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
            @Override
            public void onRightBtnClick(View view) {
                saveName();
            }
        });

        nameInput = (EditText) rootView.findViewById(R.id.et_name);
        if (getArguments() != null) {
            // With no arguments the input starts empty.
            nameInput.setText(getArguments().getString("name"));
        }

        return rootView;
    }

    private void saveName() {
        // Trimming first means input of only spaces counts as empty and is rejected.
        final String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showToast("输入不能为空");
        } else {
            final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
            // Empty avatar and sign strings mean only the name field is changed.
            ApiClient.getInstance().updateProfile(name, "", "", new ApiCallback(getActivity()) {
                @Override
                protected void onSuccess(Object model) {
                    handleResponse((BaseResponseModel) model);
                }

                @Override
                protected void onFailure(String code, String msg) {
                    LoadingDialog.dismiss(loadingDialog);
                    ToastUtils.showToast("网络或者服务器错误");
                }

                protected void handleResponse(BaseResponseModel model) {
                    LoadingDialog.dismiss(loadingDialog);
                    if ("success".equals(model.msg)) {
                        ToastUtils.showToast("用户名修改成功");
                        // The activity closes 1500 ms after the success toast is shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to close once the screen was left.
                                if (!isAdded()) return;
                                Intent intent = new Intent();
                                intent.putExtra("name", name);
                                // The result goes on the hosting activity, the one started for
                                // result with code 1000. It carries the name captured before the
                                // request, not whatever the input holds now.
                                SPChangeNameFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
                                SPChangeNameFragment.this.getActivity().finish();
                            }
                        }, 1500L);

                    } else {
                        // Falls back to the generic error text when the server sends no message.
                        if (TextUtils.isEmpty(model.msg)) model.msg = "网络或者服务器错误";
                        ToastUtils.showToast(model.msg);
                    }
                }
            });
        }
    }

}
