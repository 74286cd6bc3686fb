/*
 * Collects free-text feedback and submits it when the title bar's right button is tapped. Empty or
 * whitespace-only input is rejected with a toast and no request is sent. Otherwise sendFeedback
 * runs behind a loading dialog, which is dismissed on both failure and response. A "success"
 * message shows a thank-you toast, and 1.5 s later this fragment leaves by popping the fragment
 * back stack instead of finishing the activity.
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

public class SPFeedbackFragment extends SPBaseFragment {

    private EditText feedbackInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_feedback, container, false);
        SPTitleView titleView = (SPTitleView) rootView.findViewById(R.id.title_view);
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
            @Override
            public void onRightBtnClick(View view) {
                submitFeedback();
            }
        });

        feedbackInput = (EditText) rootView.findViewById(R.id.et_feedback);
        return rootView;
    }

    private void submitFeedback() {
        // Trimmed so input of only spaces counts as empty.
        String feedback = feedbackInput.getText().toString().trim();
        if (TextUtils.isEmpty(feedback)) {
            ToastUtils.showToast("输入不能为空");
        } else {
            final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
            ApiClient.getInstance().sendFeedback(feedback, new ApiCallback(getActivity()) {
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
                    // Success is signalled only by msg equal to "success".
                    if ("success".equals(model.msg)) {
                        ToastUtils.showToast("提交成功，感谢您宝贵的意见!");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A detached fragment has no fragment manager, so the pop is
                                // skipped once the screen was left.
                                if (!isAdded()) return;
                                SPFeedbackFragment.this.getFragmentManager().popBackStack();
                            }
                        }, 1500L);

                    } else {
                        // An empty server message is replaced by the generic error text.
                        if (TextUtils.isEmpty(model.msg)) model.msg = "网络或者服务器错误";
                        ToastUtils.showToast(model.msg);
                    }
                }
            });
        }
    }

}
