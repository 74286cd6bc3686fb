/*
 * Sends a note to one user and closes the screen after success. onCreateView reads the recipient's
 * uid from the arguments and hooks the title bar's right button to sendNote(). sendNote() rejects
 * blank text, shows a loading dialog and posts the note; the callback dismisses the dialog, then
 * shows the outcome and, on success, pops the screen after a short delay.
 */
package com.rallarel.android.ui.message;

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

public class SPSendNoteFragment extends SPBaseFragment {
    private EditText contentEdit;
    /**
     * Recipient id taken from the "uid" argument; it stays null if no arguments were set.
     */
    private String uid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.sp_fragment_feedback, container, false);

        if(getArguments() != null) {
            uid = getArguments().getString("uid");
        }

        SPTitleView titleView = view.findViewById(R.id.title_view);
        titleView.setTitleText("发纸条");
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
            @Override
            public void onRightBtnClick(View view) {
                sendNote();
            }
        });

        contentEdit = view.findViewById(R.id.et_feedback);
        contentEdit.setHint("请输入纸条内容");
        return view;
    }

    private void sendNote() {
        // Trimmed first, so input made only of whitespace counts as empty and is rejected without
        // a request.
        String content = contentEdit.getText().toString().trim();
        if(TextUtils.isEmpty(content)) {
            ToastUtils.show("输入不能为空");
            return;
        }

        // Kept final so both callback paths can dismiss this dialog.
        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
        ApiClient.getInstance().sendNote(uid, content, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object o) {
                deliverResult((BaseResponseModel) o);
            }
            protected void deliverResult(BaseResponseModel model) {
                LoadingDialog.dismiss(loadingDialog);

                // Success is decided by the response message equal to "success", not by the
                // callback alone; any other message is shown to the user.
                if("success".equals(model.msg)) {
                    ToastUtils.show("纸条发送成功");
                    // The 1500 ms delay keeps the success toast visible before leaving. isAdded()
                    // prevents popping the back stack once this fragment is already detached.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) getFragmentManager().popBackStack();
                        }
                    }, 1500);
                } else {
                    // A blank server message falls back to the generic network or server error
                    // text.
                    if(TextUtils.isEmpty(model.msg)) {
                        model.msg = "网络或者服务器错误";
                    }
                    ToastUtils.show(model.msg);
                }
            }

            @Override
            protected void onFailure(String code, String errMsg) {
                // Transport failures dismiss the dialog and show the generic error, leaving the
                // typed text in place for another try.
                LoadingDialog.dismiss(loadingDialog);
                ToastUtils.show("网络或者服务器错误");
            }
        });
    }
}
