/*
 * Lets the user write an answer to one question, attach up to four images, and submit it. Picked
 * images go into the grid ahead of a trailing placeholder item. On submit, uploadNextImage uploads
 * the images one at a time; each success appends the returned URL and calls it again for the next
 * grid item. The chain stops at the placeholder, at an item with no path, or at the end, and then
 * postAnswer sends the text with the collected URLs. The loading dialog opened in submit is closed
 * by whichever step ends the chain.
 */
package com.rallarel.android.ui.questions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.external.imagepicker.model.ImageItem;
import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.UploadImageModel;
import com.rallarel.android.ui.adapters.ImagePickerAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.FileCacheUtils;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.ToastUtils;

import java.util.ArrayList;

public class SPAnswerQuestionFragment extends SPBaseFragment {
    private EditText contentEdit;
    private GridView imageGrid;
    private ImagePickerAdapter imageAdapter;

    private long questionId;
    private LoadingDialog loadingDialog;

    /**
     * Server URLs collected in upload order and sent along with the answer.
     */
    private ArrayList<String> uploadedUrls = new ArrayList<String>();
    /**
     * Grid position of the next item to upload; only uploadNextImage advances it.
     */
    private int uploadIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_answer_question, container, false);

        if (getArguments() != null) {
            // Without arguments, questionId stays 0.
            questionId = getArguments().getLong("qid");
        }

        SPTitleView titleView = (SPTitleView) rootView.findViewById(R.id.title_view);
        // The title bar's right button starts submission.
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
            @Override
            public void onRightBtnClick(View view) {
                submit();
            }
        });

        contentEdit = (EditText) rootView.findViewById(R.id.et_content);

        imageGrid = (GridView) rootView.findViewById(R.id.grid_view);
        imageAdapter = new ImagePickerAdapter(getActivity(), new ArrayList<ImageItem>());
        imageAdapter.setMaxCount(4);
        // Cell size for four columns with five 10 dp gaps, used as the item height. On a 1080 px
        // screen where 10 dp is 30 px, this gives (1080 - 150) / 4 = 232 px.
        int width = (DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(10.0F) * 5) / 4;
        imageAdapter.setItemHeight(width);
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setNumColumns(4);

        // placeholder item that opens the image picker
        ImageItem imageItem = new ImageItem("", "", 0L);
        // Type 1 marks the placeholder. Picked images are inserted just before it, and
        // uploadNextImage stops when it reaches an item of this type.
        imageItem.type = 1;
        imageAdapter.add(imageItem);
        imageAdapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1002 with RESULT_OK is handled, and the chosen paths come from the
        // select_result extra.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> paths = data.getStringArrayListExtra("select_result");
            if (paths != null && paths.size() != 0) {

                for (String p : paths) {
                    ImageItem item = new ImageItem(p, "", 0L);
                    // Inserting at count - 1 places each new image before the placeholder, keeping
                    // the picks in order.
                    imageAdapter.insert(item, imageAdapter.getCount() - 1);
                }

                // With four images plus the placeholder the count is 5, so the last item, the
                // placeholder, is removed and the four images remain.
                if (imageAdapter.getCount() > 4) {
                    imageAdapter.remove(imageAdapter.getItem(imageAdapter.getCount() - 1));
                }

                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    private void submit() {
        // The text is trimmed before the check, so input of only whitespace is rejected before any
        // dialog opens.
        if (TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
            ToastUtils.showToast("回答内容不能为空");
            return;
        }

        loadingDialog = LoadingDialog.show(getActivity());

        uploadNextImage();
    }

    private void uploadNextImage() {
        boolean needUpload = true;
        // There is nothing more to upload past the end of the grid, at the placeholder, or at an
        // item with no path, so the answer is posted.
        if (uploadIndex >= imageAdapter.getCount()) {
            needUpload = false;

        } else {
            ImageItem imageViewModel = imageAdapter.getItem(uploadIndex);
            if (imageViewModel.type == 1 || TextUtils.isEmpty(imageViewModel.path)) {
                needUpload = false;
            }
        }

        if (!needUpload) {
            postAnswer();

        } else {
            ImageItem imageViewModel = imageAdapter.getItem(uploadIndex);

            // The image is decoded within 2000x2000 and saved to a temp file, whose path is uploaded.
            Bitmap bitmap = ImageUtils.decodeScaledBitmap(imageViewModel.path, 2000, 2000);
            String path = FileCacheUtils.saveTempImage(bitmap);

            // The next call to uploadNextImage happens only inside this callback, so uploads run
            // strictly one after another.
            ApiClient.getInstance().uploadImage(path, new ApiCallback(getActivity()) {
                @Override
                protected void onSuccess(Object responseModel) {
                    handleUploadResult((UploadImageModel) responseModel);
                }

                protected void handleUploadResult(UploadImageModel model) {
                    // An empty URL in the response ends the chain with an error toast, and the
                    // answer is not posted.
                    if (TextUtils.isEmpty(model.imgURL)) {
                        LoadingDialog.dismiss(loadingDialog);
                        ToastUtils.showToast("网络或者服务器错误");

                    } else {
                        uploadedUrls.add(model.imgURL);
                        uploadIndex++;
                        uploadNextImage();
                    }
                }

                @Override
                protected void onFailure(String code, String msg) {
                    LoadingDialog.dismiss(loadingDialog);
                    ToastUtils.showToast("网络或者服务器错误");
                }
            });
        }
    }

    private void postAnswer() {
        // The text is trimmed here the same way as in the check in submit.
        ApiClient.getInstance().answerQuestion(questionId, contentEdit.getText().toString().trim(), uploadedUrls, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object responseModel) {
                handlePostResult((BaseResponseModel) responseModel);
            }

            protected void handlePostResult(BaseResponseModel model) {
                LoadingDialog.dismiss(loadingDialog);

                if ("success".equals(model.msg)) {
                    // 提交成功
                    ToastUtils.showToast("已回答");
                    finishWithResult();

                } else {
                    // An empty message becomes a generic error text. A message containing 审核 is
                    // treated as accepted: the screen still finishes, and the server's message is
                    // shown as the toast.
                    if (TextUtils.isEmpty(model.msg)) {
                        model.msg = "网络或者服务器错误";

                    } else if (model.msg.contains("审核")) {
                        // 提交成功
                        finishWithResult();
                    }
                    ToastUtils.showToast(model.msg);
                }
            }

            @Override
            protected void onFailure(String code, String msg) {
                LoadingDialog.dismiss(loadingDialog);
                ToastUtils.showToast("网络或者服务器错误");
            }
        });
    }

    private void finishWithResult() {

        // The activity gets RESULT_OK and is finished 1500 ms after this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing to close once the screen was left.
                if (!isAdded()) return;
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }, 1500);
    }
}
