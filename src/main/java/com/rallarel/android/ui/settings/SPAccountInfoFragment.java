/*
 * Shows the user's avatar and name, and sends taps to the image picker, the name editor or the
 * signature editor. Results come back through onActivityResult and are told apart by request code:
 * 1000 carries an edited name and 1001 the paths of picked images. A picked image is scaled, saved
 * as a temp file and sent through two chained requests: an image upload, then a profile update
 * with the URL the server returned. One loading dialog covers both requests and is dismissed on
 * each failure or completion branch. A new name or avatar URL is written back to preferences, so a
 * later open without arguments shows it.
 */
package com.rallarel.android.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.external.imagepicker.MultiImageSelectorActivity;
import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.UploadImageModel;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.utils.FileCacheUtils;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.PreferenceHelper;
import com.rallarel.android.utils.ToastUtils;

import java.util.ArrayList;

public class SPAccountInfoFragment extends SPBaseFragment implements View.OnClickListener {

    private TextView nameView;

    private ImageView avatarView;
    /**
     * Full avatar URL; it is replaced after a successful upload so the view and the "my_avatar"
     * preference stay in step.
     */
    private String avatarUrl;
    private String userName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_account_info, container, false);

        // Arguments, when given, win over stored values; SPSettingsFragment opens this screen with
        // no arguments, so that path reads preferences.
        if (getArguments() != null) {
            avatarUrl = getArguments().getString("avatarUrl");
            userName = getArguments().getString("userName");
        } else {
            avatarUrl = PreferenceHelper.getInstance().getString("my_avatar");
            userName = PreferenceHelper.getInstance().getString("username");
        }

        rootView.findViewById(R.id.avatar_layout).setOnClickListener(this);
        rootView.findViewById(R.id.name_layout).setOnClickListener(this);
        rootView.findViewById(R.id.sign_layout).setOnClickListener(this);
        nameView = (TextView) rootView.findViewById(R.id.name_tv);
        nameView.setText(userName);

        avatarView = (ImageView) rootView.findViewById(R.id.avatar_iv);
        // The view loads the URL produced by ImageUtils.buildTinyImageUrl, not the stored avatar
        // URL itself.
        String url = ImageUtils.buildTinyImageUrl(avatarUrl);
        ImageUtils.loadCircleImage(getContext(), url, avatarView);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The picker is started from this fragment with request code 1001, so its result is
        // delivered to onActivityResult below.
        if (viewId == R.id.avatar_layout)
            MultiImageSelectorActivity.start(this, 1, true, 0, 1001);
        else if (viewId == R.id.name_layout) {
            Bundle bundle = new Bundle();
            bundle.putString("name", userName);
            // Request code 1000 brings back SPChangeNameFragment's "name" extra; the current name
            // goes in under "name" to prefill its input.
            SPCommonActivity.startFromFragment(this, 1000, SPChangeNameFragment.class, bundle);
        } else if (viewId == R.id.sign_layout) {
            // Started without a request code, so no result returns and nothing on this screen
            // changes after the signature is edited.
            SPCommonActivity.start(getActivity(), SPChangeSignFragment.class, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK is what SPChangeNameFragment sets along with the "name" extra.
        // The preference is rewritten so a later open without arguments shows the new name.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra("name");
            nameView.setText(name);
            PreferenceHelper.getInstance().putString("username", name);
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // Only the first selected path is used; a null or empty list leaves the avatar
            // unchanged.
            ArrayList<String> paths = data.getStringArrayListExtra("select_result");
            if (paths != null && paths.size() != 0) {
                // The image is decoded with 500 by 500 bounds and saved as a temp copy, and that
                // copy is uploaded rather than the picked file.
                final String path = FileCacheUtils.saveTempImage(ImageUtils.decodeScaledBitmap(paths.get(0), 500, 500));
                uploadAvatar(path);
            }
        }
    }

    private void uploadAvatar(String path) {
        // The dialog is final so both nested callbacks can dismiss it.
        final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
        ApiClient.getInstance().uploadImage(path, new ApiCallback(getActivity()) {

            @Override
            protected void onSuccess(Object model) {
                handleUploadResult((UploadImageModel) model);
            }

            @Override
            protected void onFailure(String code, String msg) {
                LoadingDialog.dismiss(loadingDialog);
                ToastUtils.showToast("网络或者服务器错误");
            }

            protected void handleUploadResult(UploadImageModel response) {
                // An upload that returns no image URL is handled like a request failure.
                if (TextUtils.isEmpty(response.imgURL)) {
                    LoadingDialog.dismiss(loadingDialog);
                    ToastUtils.showToast("网络或者服务器错误");
                    return;
                }

                final String avatarPath = response.imgURL;
                // Empty name and sign strings leave those fields out, so only the avatar changes;
                // the name and signature screens send the same call the same way.
                ApiClient.getInstance().updateProfile("", response.imgURL, "", new ApiCallback(SPAccountInfoFragment.this.getActivity()) {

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
                        // The server reports success through msg equal to "success"; any other
                        // non-empty msg is shown as is, and an empty one is replaced by the
                        // generic error text.
                        if ("success".equals(model.msg)) {
                            ToastUtils.showToast("上传成功");
                            // The returned path's "/pictures" part becomes a fixed image host
                            // prefix, so a full URL is stored; for example "/pictures/a.jpg"
                            // becomes that prefix followed by "/a.jpg".
                            avatarUrl = avatarPath.replace("/pictures", "https://images.example");
                            String url = ImageUtils.buildTinyImageUrl(avatarUrl);
                            ImageUtils.loadCircleImage(SPAccountInfoFragment.this.getContext(), url, avatarView);
                            // Saving this lets a later open without arguments show the new avatar.
                            PreferenceHelper.getInstance().putString("my_avatar", avatarUrl);
                        } else {
                            if (TextUtils.isEmpty(model.msg)) model.msg = "网络或者服务器错误";
                            ToastUtils.showToast(model.msg);
                        }
                    }
                });
            }
        });
    }

}
