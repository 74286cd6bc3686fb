/*
 * Edits the user's signature from an input that always starts empty. Tapping the title bar's right
 * button trims the input, rejects it if empty and sends a profile update with only the sign field
 * set. On a "success" message the activity finishes 1.5 s later. No result is set, so the caller
 * never learns the new signature.
 */
package com.rallarel.android.ui.settings;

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

public class SPChangeSignFragment extends SPBaseFragment{


    private EditText signInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_change_sign,container, false);
        SPTitleView titleView = (SPTitleView) rootView.findViewById(R.id.title_view);
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
            @Override
            public void onRightBtnClick(View view) {
               saveSign();
            }
        });

        // Nothing prefills the input, since the account screen opens this with null arguments.
        signInput = (EditText) rootView.findViewById(R.id.et_sign);
        return rootView;
    }
    private void saveSign() {


        // Trimmed so input of only spaces is rejected as empty.
        final String sign = signInput.getText().toString().trim();
        if (TextUtils.isEmpty(sign)) {
            ToastUtils.showToast("输入不能为空");
        } else {
            final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
            // Empty name and avatar strings mean only the signature is changed.
            ApiClient.getInstance().updateProfile("", "", sign, new ApiCallback(getActivity()) {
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
                        ToastUtils.showToast("修改成功");
                        // The activity closes 1500 ms after the success toast is shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to close once the screen was left.
                                if (!isAdded()) return;
                                // Finishes without setResult, so the caller gets no data back.
                                SPChangeSignFragment.this.getActivity().finish();
                            }
                        }, 1500L);
                    }
                    else {
                        // An empty server message is replaced by the generic error text before it
                        // is shown.
                        if (TextUtils.isEmpty(model.msg)) model.msg = "网络或者服务器错误";
                        ToastUtils.showToast(model.msg);
                    }

                    }

            });
        }
    }
}
