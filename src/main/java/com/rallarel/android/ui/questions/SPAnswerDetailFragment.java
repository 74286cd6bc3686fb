/*
 * Shows one answer to a question. The static show method packs the question id, answer id and
 * title into arguments, and onCreateView reads them back and calls loadDetail. showDetail then
 * draws the response into the views inside the loading layout. The comment and like counts from
 * the response are kept in fields, so the comment button and the like handler read the latest
 * values. Liking goes through the login guard first and, on a success message, raises the stored
 * count locally instead of reloading the answer.
 */
package com.rallarel.android.ui.questions;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.AnswerDetailModel;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.login.LoginGuard;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.ToastUtils;

public class SPAnswerDetailFragment extends SPBaseFragment {
    private SPFrameLayout4Loading loadingLayout;

    /**
     * Filled from the arguments in onCreateView; they stay 0 and empty when no arguments were
     * given.
     */
    private long questionId = 0;
    private long answerId = 0;
    private String title = "";
    /**
     * Both counts are copied from the loaded answer in showDetail. zanCount is then raised by one
     * for each successful like, and commentCount is handed to the comment screen.
     */
    private int zanCount = 0;
    private int commentCount = 0;

    /**
     * Entry point for opening this screen. The keys qid, aid and title written here must match the
     * ones onCreateView reads.
     */
    public static void show(long questionId, long answerId, String title, FragmentManager fragmentManager) {
        SPAnswerDetailFragment fragment = new SPAnswerDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("qid", questionId);
        bundle.putLong("aid", answerId);
        bundle.putString("title", title);

        fragment.setArguments(bundle);
        FragmentUtils.showFragment(fragmentManager, fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_answer_detail, container, false);

        // Without arguments the ids stay 0 and the title stays empty, and the request below is
        // still sent with those values.
        if (getArguments() != null) {
            questionId = getArguments().getLong("qid");
            answerId = getArguments().getLong("aid");
            title = getArguments().getString("title");
        }

        SPTitleView titleView = (SPTitleView) rootView.findViewById(R.id.title_view);
        titleView.setTitleText(title);

        loadingLayout = (SPFrameLayout4Loading) rootView.findViewById(R.id.loading_layout);
        // The retry control on the error state reruns the same request.
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDetail();
            }
        });
        loadDetail();

        return rootView;
    }

    /**
     * Skips the request while the loading state is already showing, so a retry tap during a load
     * does not send a second request. The callback hides the loading state either way and shows
     * the error state only on failure.
     */
    private void loadDetail() {
        if (!loadingLayout.isLoading()) {
            loadingLayout.showLoading();
            ApiClient.getInstance().getAnswersOfQuestion(questionId, answerId, new ApiCallback(getActivity()) {
                @Override
                protected void onSuccess(Object responseModel) {
                    handleDetail((AnswerDetailModel) responseModel);
                }

                protected void handleDetail(AnswerDetailModel model) {
                    loadingLayout.hideLoading();
                    showDetail(model);
                }

                @Override
                protected void onFailure(String code, String msg) {
                    loadingLayout.hideLoading();
                    loadingLayout.showError();
                }
            });
        }
    }

    private void showDetail(AnswerDetailModel model) {
        // When the response lacks the answer or the question, nothing is filled in and the layout
        // stays as inflated, with the loading state already hidden.
        if (model.answer != null && model.question != null) {
            TextView titleTV = (TextView) loadingLayout.findViewById(R.id.title_tv);
            titleTV.setText(title);

            TextView nameTV = (TextView) loadingLayout.findViewById(R.id.name_tv);
            nameTV.setText(model.answer.answerUserName);

            TextView timeTV = (TextView) loadingLayout.findViewById(R.id.time_tv);
            // Puts the answer time and the question's view count on one line, with fixed labels
            // after each value.
            timeTV.setText(model.answer.answerTime+"发布    "+model.question.browserTimes+"浏览");

            ImageView iconIV = (ImageView) loadingLayout.findViewById(R.id.avatar_iv);
            String avatar = ImageUtils.getAvatarUrl(model.answer.answerUserImage);
            ImageUtils.loadAvatar(getContext(), avatar, iconIV);

            TextView commentTv = (TextView)loadingLayout.findViewById(R.id.comment_btn_tv);
            Drawable commentDrawable = getContext().getResources().getDrawable(R.mipmap.ic_comment);
            // The icon is sized to 20 dp square here because setCompoundDrawables draws a drawable
            // only within bounds that were already set on it.
            commentDrawable.setBounds(0, 0, DeviceUtils.dpToPx(20.0F), DeviceUtils.dpToPx(20.0F));
            commentTv.setCompoundDrawables(commentDrawable, null, null, null);
            commentTv.setCompoundDrawablePadding(DeviceUtils.dpToPx(10.0F));
            commentTv.setText("评论" + model.answer.commentCount);
            // Kept so the click listener below passes the count that was shown.
            commentCount = model.answer.commentCount;

            commentTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SPCommentFragment fragment = new SPCommentFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("qid", questionId);
                    bundle.putLong("aid", answerId);
                    // The comment screen receives the same question and answer ids under qid and
                    // aid, plus the current count under the key count.
                    bundle.putInt("count", commentCount);
                    fragment.setArguments(bundle);

                    FragmentUtils.showFragment(getFragmentManager(), fragment);
                }
            });

            TextView zanTv = (TextView)loadingLayout.findViewById(R.id.zan_btn_tv);
            Drawable zanDrawable = getContext().getResources().getDrawable(R.mipmap.ic_cheer);
            zanDrawable.setBounds(0, 0, DeviceUtils.dpToPx(20.0F), DeviceUtils.dpToPx(20.0F));
            zanTv.setCompoundDrawables(zanDrawable, null, null, null);
            zanTv.setCompoundDrawablePadding(DeviceUtils.dpToPx(10.0F));
            zanTv.setText("点赞"+model.answer.answerZan);
            // Stored so likeAnswer can raise the shown number by one without reloading.
            zanCount = model.answer.answerZan;

            zanTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    likeAnswer();
                }
            });

            // When the answer has no text, the content view keeps its inflated visibility.
            if (!TextUtils.isEmpty(model.answer.content)) {
                TextView contentTV = (TextView) loadingLayout.findViewById(R.id.content_tv);
                contentTV.setVisibility(View.VISIBLE);
                contentTV.setText(model.answer.content);
            }

            // The four step images are read from fixed fields, and answerImageCount picks how many
            // of them, counting from the first, are shown.
            if (model.answer.answerImageCount > 0) {
                String[] images = new String[4];
                images[0] = model.answer.stepImage0;
                images[1] = model.answer.stepImage1;
                images[2] = model.answer.stepImage2;
                images[3] = model.answer.stepImage3;

                int padding = DeviceUtils.dpToPx(15.0F);
                // Every image view shares this one params object: full width minus 15 dp side
                // margins, 15 dp below, and a height of two thirds of the screen width less 30 dp.
                // On a 1080 px screen where 30 dp is 90 px, that gives 990 * 2 / 3 = 660 px. The 7
                // dp size passed to the constructor is overwritten.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(7.0F), DeviceUtils.dpToPx(7.0F));
                params.leftMargin = padding;
                params.rightMargin = padding;
                params.bottomMargin = padding;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = (DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(30.0F)) * 2 / 3;

                for (int i = 0; i < model.answer.answerImageCount; i++) {
                    String image = images[i];
                    // relative paths are served from the image host
                    if (!image.contains("http")) {
                        // A path such as /a.jpg becomes a full URL on the image host; any value
                        // that already contains http is used as it is.
                        image = "https://img.example" + image;
                    }

                    // Each image view is appended after the existing children of the content
                    // layout, in image order.
                    LinearLayout layout = (LinearLayout) loadingLayout.findViewById(R.id.content_layout);
                    ImageView imageView = new ImageView(getContext());
                    imageView.setLayoutParams(params);
                    layout.addView(imageView);

                    ImageUtils.loadImage(getContext(), ImageUtils.getImageUrl(image), imageView);
                }
            }
        }
    }

    /**
     * The like request is sent only from the login guard's onLoggedIn callback, so a user who is
     * not logged in goes through the guard first.
     */
    private void likeAnswer() {
        LoginGuard.requireLogin(getActivity(), new LoginGuard.LoginCallback() {
            @Override
            public void onLoggedIn() {
                final LoadingDialog loadingDialog = LoadingDialog.show(getActivity());
                ApiClient.getInstance().zanAnswer(questionId, answerId, new ApiCallback(getActivity()){
                    @Override
                    protected void onSuccess(Object responseModel) {
                        handleZanResult((BaseResponseModel) responseModel);
                    }

                    protected void handleZanResult(BaseResponseModel model) {
                        LoadingDialog.dismiss(loadingDialog);
                        // Only the exact message success counts as a like. The label is then
                        // rebuilt from the local count without reloading, for example 12 becomes
                        // 13.
                        if ("success".equals(model.msg)) {
                            ToastUtils.showToast("已点赞");
                            TextView zanTv = (TextView)loadingLayout.findViewById(R.id.zan_btn_tv);
                            zanCount++;
                            zanTv.setText("点赞" + zanCount);

                        } else {
                            // An empty message is replaced by a generic error text, so the toast
                            // is never blank.
                            if (TextUtils.isEmpty(model.msg)) {
                                model.msg = "网络或者服务器错误";
                            }
                            ToastUtils.showToast(model.msg);
                        }
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        // A transport failure only closes the dialog; no toast is shown on this
                        // path.
                        LoadingDialog.dismiss(loadingDialog);
                    }
                });
            }
        });
    }
}
