/*
 * Shows one question with its answers and offers answering and following it. openQuestion passes
 * the question id and answer count as arguments. onCreateView builds a header holding the question
 * fields and the two action buttons, puts it on the list, then calls loadQuestion, which fills
 * both the adapter and the header. Answering opens a separate activity under request code 1100,
 * and a successful result comes back through onActivityResult, which reloads and notifies the main
 * activity. Both answering and following run their work from a LoginGuard login callback.
 */
package com.rallarel.android.ui.questions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.AnswerModel;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.QuestionDetailModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.adapters.AnswerAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.login.LoginGuard;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.RequestCodes;
import com.rallarel.android.utils.StringUtils;
import com.rallarel.android.utils.ToastUtils;

import java.util.ArrayList;

public class SPQuestionDetailFragment extends SPBaseFragment {
    private SPFrameLayout4Loading loadingLayout;
    private PullToRefreshListView listView;
    private AnswerAdapter answerAdapter;
    private View headerView;

    /**
     * answerCount only sets the title; questionId keys every request and stays 0 when no arguments
     * are given.
     */
    private int answerCount = 0;
    private long questionId = 0;

    /**
     * The arguments use the keys "qid" and "count", the same keys onCreateView reads back.
     */
    public static void openQuestion(long questionId, int answerCount, FragmentManager fragmentManager) {
        SPQuestionDetailFragment fragment = new SPQuestionDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("qid", questionId);
        bundle.putInt("count", answerCount);
        fragment.setArguments(bundle);
        FragmentUtils.addFragment(fragmentManager, fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_leader_board, container, false);

        if (getArguments() != null) {
            answerCount = getArguments().getInt("count", 0);
            questionId = getArguments().getLong("qid");
        }

        SPTitleView titleView = (SPTitleView) view.findViewById(R.id.title_view);
        // The title count comes from the argument and is not updated by loadQuestion.
        titleView.setTitleText(answerCount + "个回答");

        loadingLayout = (SPFrameLayout4Loading) view.findViewById(R.id.loading_layout);
        // The retry control on the error view runs loadQuestion again.
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQuestion();
            }
        });
        listView = (PullToRefreshListView) view.findViewById(R.id.list_view);
        // Pull-to-refresh is off, so the screen reloads only on retry or after an answer is
        // posted.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        // Inflated without a parent because the list, not this fragment's layout, will host the
        // header.
        headerView = inflater.inflate(R.layout.sp_layout_question_header, null, false);
        TextView answerTv = (TextView) headerView.findViewById(R.id.answer_btn_tv);
        Drawable answerDrawable = getContext().getResources().getDrawable(R.mipmap.ic_bubble_orange);
        // setCompoundDrawables draws each drawable at its own bounds, so each icon is given a 20dp
        // square first; without bounds it would not be drawn.
        answerDrawable.setBounds(0, 0, DeviceUtils.dpToPx(20.0F), DeviceUtils.dpToPx(20.0F));
        answerTv.setCompoundDrawables(answerDrawable, null, null, null);
        answerTv.setCompoundDrawablePadding(DeviceUtils.dpToPx(10.0F));

        TextView followTv = (TextView) headerView.findViewById(R.id.follow_btn_tv);
        Drawable followDrawable = getContext().getResources().getDrawable(R.mipmap.ic_follow_circle);
        followDrawable.setBounds(0, 0, DeviceUtils.dpToPx(20.0F), DeviceUtils.dpToPx(20.0F));
        followTv.setCompoundDrawables(followDrawable, null, null, null);
        followTv.setCompoundDrawablePadding(DeviceUtils.dpToPx(10.0F));

        headerView.findViewById(R.id.answer_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer screen opens only from the login callback; request code 1100 ties its
                // result to onActivityResult.
                LoginGuard.requireLogin(getActivity(), new LoginGuard.LoginCallback() {
                    @Override
                    public void onLoggedIn() {
                        Bundle bundle = new Bundle();
                        bundle.putLong("qid", questionId);
                        SPCommonActivity.startFromFragment(SPQuestionDetailFragment.this, 1100,
                                SPAnswerQuestionFragment.class, bundle);
                    }
                });
            }
        });
        headerView.findViewById(R.id.follow_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                follow();
            }
        });
        // header
        listView.getRefreshableView().addHeaderView(headerView);

        answerAdapter = new AnswerAdapter(getActivity(), new ArrayList<AnswerModel>());
        listView.setAdapter(answerAdapter);
        loadQuestion();

        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below 2 are ignored; position 2 maps to answer 0 and position 5 to
                // answer 3.
                if (position - 2 >= 0) {
                    AnswerModel answer = answerAdapter.getItem(position - 2);
                    // The title is read back from the header, so it is the trimmed title from the
                    // last load, or the layout's default text if no load has finished.
                    TextView titleTv = (TextView) headerView.findViewById(R.id.title_tv);
                    SPAnswerDetailFragment.show(questionId, answer.answerId, titleTv.getText().toString(),
                            getFragmentManager());
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the answer screen reloads; a cancelled one changes
        // nothing.
        if (requestCode == 1100
                && resultCode == Activity.RESULT_OK) {
            loadQuestion();

            // The main activity's static handler may be null, so the message is sent only when one
            // is set.
            if (SPMainActivity.handler != null) {
                SPMainActivity.handler.obtainMessage(RequestCodes.QUESTION_ANSWERED).sendToTarget();
            }
        }
    }

    private void loadQuestion() {
        // While a request is in flight, later calls return at once, so a retry tap cannot start a
        // second request.
        if (loadingLayout.isLoading()) {
            return;
        }
        loadingLayout.showLoading();
        ApiClient.getInstance().getQuestionDetail(questionId, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object result) {
                deliverResult((QuestionDetailModel) result);
            }

            protected void deliverResult(final QuestionDetailModel detail) {
                loadingLayout.hideLoading();
                // set list model
                answerAdapter.clear();
                // Each load replaces the rows with the returned answerList instead of adding to
                // them.
                answerAdapter.addAll(detail.answerList);
                answerAdapter.notifyDataSetChanged();

                // set question detail
                TextView titleTv = (TextView) headerView.findViewById(R.id.title_tv);
                titleTv.setText(StringUtils.trimSpaces(detail.question.title));

                TextView nameTv = (TextView) headerView.findViewById(R.id.name_tv);
                nameTv.setText(detail.question.userName);

                TextView timeTv = (TextView) headerView.findViewById(R.id.time_tv);
                // Time and view count share one line, each followed by its own label.
                timeTv.setText(detail.question.time + "发布    " + detail.question.browserTimes + "浏览");

                ImageView avatarIv = (ImageView) headerView.findViewById(R.id.avatar_iv);
                String avatarUrl = ImageUtils.buildTinyImageUrl(detail.question.userImage);
                ImageUtils.loadCircleImage(getContext(), avatarUrl, avatarIv);

                // The listener captures this load's detail, so each load binds the avatar to its
                // own user; a user id of 0 opens nothing.
                avatarIv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (detail.question.userId != 0) {
                            SPProfileFragment.open("" + detail.question.userId,
                                    getActivity().getSupportFragmentManager());
                        }
                    }
                });

                // The content view is made visible only when the question has content text.
                if (!TextUtils.isEmpty(detail.question.content)) {
                    TextView questionContentTv = (TextView) headerView.findViewById(R.id.content_tv);
                    questionContentTv.setVisibility(View.VISIBLE);
                    questionContentTv.setText(detail.question.content);
                }

                TextView tipTv = (TextView) headerView.findViewById(R.id.tip_tv);
                // The tip row appears only when the answer list is empty.
                if (detail.answerList.size() == 0) {
                    tipTv.setVisibility(View.VISIBLE);
                } else {
                    tipTv.setVisibility(View.GONE);
                }
            }

            @Override
            protected void onFailure(String code, String msg) {
                // On failure the loading view gives way to the error view, whose retry calls
                // loadQuestion again.
                loadingLayout.hideLoading();
                loadingLayout.showError();
            }
        });
    }

    private void follow() {
        LoginGuard.requireLogin(getActivity(), new LoginGuard.LoginCallback() {
            @Override
            public void onLoggedIn() {
                // The dialog is shown after login and dismissed on both the success and the
                // failure path.
                final LoadingDialog dialog = LoadingDialog.show(getActivity());
                ApiClient.getInstance().followQuestion(questionId, new ApiCallback(getActivity()) {
                    @Override
                    protected void onSuccess(Object result) {
                        deliverResult((BaseResponseModel) result);
                    }

                    protected void deliverResult(BaseResponseModel result) {
                        LoadingDialog.dismiss(dialog);
                        // Only the message "success" counts as followed. Any other message is
                        // shown as it is, and an empty one is first replaced by a generic error
                        // text.
                        if ("success".equals(result.msg)) {
                            ToastUtils.show("已关注");
                        } else {
                            if (TextUtils.isEmpty(result.msg)) {
                                result.msg = "网络或者服务器错误";
                            }
                            ToastUtils.show(result.msg);
                        }
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        // A failed request only closes the dialog; no toast is shown.
                        LoadingDialog.dismiss(dialog);
                    }
                });
            }
        });
    }
}
