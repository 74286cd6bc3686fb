/*
 * Shows the questions home tab: a block of up to four pending questions and a block of up to four
 * hot questions, each with its latest answer when there is one, fetched in a single question-index
 * request. loadQuestions drives the loading layout through loading, content and error states and
 * fills fixed slots in the layout, hiding any slot the response leaves empty. Title bar buttons
 * open search and, after a login check, the ask-question screen in a separate activity; that
 * screen's OK result triggers a reload and a notice to the main activity's handler.
 */
package com.rallarel.android.ui.tabs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.QuestionIndexModel;
import com.rallarel.android.models.api.model.QuestionModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.login.LoginGuard;
import com.rallarel.android.ui.questions.SPAnswerListFragment;
import com.rallarel.android.ui.questions.SPAskQuestionFragment;
import com.rallarel.android.ui.questions.SPQuestionDetailFragment;
import com.rallarel.android.ui.questions.SPQuestionListFragment;
import com.rallarel.android.ui.searches.SPSearchFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.RequestCodes;

public class SPQuestionFragment extends SPBaseFragment implements View.OnClickListener {

    /**
     * Parent containers of the four pending and four hot slots; slots are looked up inside them by
     * id on each load.
     */
    private View pendingLayout, hotLayout;
    private SPFrameLayout4Loading loadingLayout;

    protected SPTitleView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_question, container, false);

        titleView = (SPTitleView) view.findViewById(R.id.title_view);
        // The search page is opened with an "index" argument of 1.
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
            @Override
            public void onRightBtnClick(View rightBtn) {
                // open search fragment
                SPSearchFragment fragment = new SPSearchFragment();
                Bundle data = new Bundle();
                data.putInt("index", 1);
                fragment.setArguments(data);
                FragmentUtils.addFragment(getFragmentManager(), fragment);
            }
        });
        titleView.setOnLeftBtnClickListener(new SPTitleView.LeftBtnClickListener() {
            @Override
            public void onLeftBtnClick(View btnL) {
                // show ask question fragment
                LoginGuard.requireLogin(getActivity(), new LoginGuard.LoginCallback() {
                    @Override
                    public void onLoggedIn() {
                        // Request code 1005 is the value onActivityResult checks before reloading
                        // the list.
                        SPCommonActivity.startFromFragment(SPQuestionFragment.this, 1005, SPAskQuestionFragment.class, null);
                    }
                });
            }
        });

        loadingLayout = (SPFrameLayout4Loading) view.findViewById(R.id.loading_layout);
        // The retry control shown by the loading layout after a failure calls loadQuestions again.
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQuestions();
            }
        });

        pendingLayout = view.findViewById(R.id.pending_layout);
        hotLayout = view.findViewById(R.id.hot_layout);

        view.findViewById(R.id.more_question_btn).setOnClickListener(this);
        view.findViewById(R.id.more_hot_btn).setOnClickListener(this);

        ImageView logoView = (ImageView) view.findViewById(R.id.logo);
        // Tints the logo image with the border colour.
        logoView.setColorFilter(getResources().getColor(R.color.border));

        loadQuestions();

        return view;
    }

    public void loadQuestions() {
        // Ignores calls while a request is in progress, so taps on retry or a result arriving
        // mid-load cannot start a second request.
        if (loadingLayout.isLoading()) {
            return;
        }

        loadingLayout.showLoading();
        ApiClient.getInstance().getQuestionIndex(new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object response) {
                // The response is cast to QuestionIndexModel, so getQuestionIndex must deliver
                // that type to onSuccess.
                deliverResult((QuestionIndexModel) response);
            }

            protected void deliverResult(QuestionIndexModel result) {
                loadingLayout.hideLoading();

                // There are four fixed slots. Slots that receive a question are made visible
                // and filled; the others are hidden.
                int[] ids = new int[]{R.id.pending_q1, R.id.pending_q2, R.id.pending_q3, R.id.pending_q4};
                for (int i = 0; i < 4; i++) {
                    // Equivalent to i < size; with two pending questions, slots 0 and 1 are filled
                    // and slots 2 and 3 are hidden, and extra questions beyond four are ignored.
                    if (i + 1 <= result.zeroQuestions.size()) {
                        final QuestionModel question = result.zeroQuestions.get(i);
                        View view = pendingLayout.findViewById(ids[i]);
                        // Slots are made visible explicitly because an earlier load with fewer
                        // questions may have hidden them.
                        view.setVisibility(View.VISIBLE);

                        ImageView avatarView = (ImageView) view.findViewById(R.id.avatar_iv);
                        TextView nameView = (TextView) view.findViewById(R.id.name_tv);
                        TextView timeView = (TextView) view.findViewById(R.id.time_tv);
                        TextView contentView = (TextView) view.findViewById(R.id.title_tv);

                        String avatarUrl = ImageUtils.getAvatarUrl(question.userImage);
                        ImageUtils.loadAvatar(SPQuestionFragment.this.getContext(), avatarUrl, avatarView);
                        nameView.setText(question.userName);
                        timeView.setText(question.time);
                        contentView.setText(question.title);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SPQuestionDetailFragment.openQuestion(question.id, question.answerCount, SPQuestionFragment.this.getFragmentManager());
                            }
                        });

                        avatarView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A user id of 0 means no profile is opened, so the avatar tap
                                // does nothing.
                                if (question.userId != 0) {
                                    SPProfileFragment.open(question.userId + "", SPQuestionFragment.this.getActivity().getSupportFragmentManager());
                                }
                            }
                        });
                    } else {
                        pendingLayout.findViewById(ids[i]).setVisibility(View.GONE);
                    }
                }

                Drawable bubbleIcon = SPQuestionFragment.this.getContext().getResources().getDrawable(R.mipmap.ic_bubble);
                // setCompoundDrawables draws with the drawable's own bounds, so both icons are
                // sized to 15 dp squares here before use.
                bubbleIcon.setBounds(0, 0, DeviceUtils.dpToPx(15), DeviceUtils.dpToPx(15));
                Drawable cheerIcon = SPQuestionFragment.this.getContext().getResources().getDrawable(R.mipmap.ic_cheer);
                cheerIcon.setBounds(0, 0, DeviceUtils.dpToPx(15), DeviceUtils.dpToPx(15));
                ids = new int[]{R.id.hot_q1, R.id.hot_q2, R.id.hot_q3, R.id.hot_q4};
                for (int i = 0; i < 4; i++) {
                    if (i + 1 <= result.hotQuestions.size()) {
                        final QuestionModel question = result.hotQuestions.get(i);
                        View view = hotLayout.findViewById(ids[i]);
                        view.setVisibility(View.VISIBLE);

                        TextView contentView = (TextView) view.findViewById(R.id.question_tv);
                        TextView countView = (TextView) view.findViewById(R.id.answer_count_tv);

                        contentView.setText(question.title);
                        countView.setText("回答数 " + question.answerCount);
                        // The same bubble drawable instance is set on every hot slot.
                        countView.setCompoundDrawables(bubbleIcon, null, null, null);
                        countView.setCompoundDrawablePadding(DeviceUtils.dpToPx(5));

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SPQuestionDetailFragment.openQuestion(question.id, question.answerCount, SPQuestionFragment.this.getFragmentManager());
                            }
                        });

                        // With no latest answer the answer row is hidden; otherwise it is shown
                        // again in case a previous load hid it.
                        if (TextUtils.isEmpty(question.lastAnswer)) {
                            view.findViewById(R.id.answer_layout).setVisibility(View.GONE);
                        } else {
                            view.findViewById(R.id.answer_layout).setVisibility(View.VISIBLE);

                            ImageView avatarView = (ImageView) view.findViewById(R.id.avatar_iv);
                            TextView nameView = (TextView) view.findViewById(R.id.name_tv);
                            TextView timeView = (TextView) view.findViewById(R.id.time_tv);
                            TextView cheerCountView = (TextView) view.findViewById(R.id.cheer_tv);
                            TextView replyView = (TextView) view.findViewById(R.id.answer_tv);

                            String avatarUrl = ImageUtils.getAvatarUrl(question.lastAnswerUserImage);
                            ImageUtils.loadAvatar(SPQuestionFragment.this.getContext(), avatarUrl, avatarView);
                            nameView.setText(question.lastAnswerUserName);
                            timeView.setText(question.lastAnswerTime);
                            cheerCountView.setText(question.lastAnswerZan + "");
                            replyView.setText(question.lastAnswer);
                            cheerCountView.setCompoundDrawables(cheerIcon, null, null, null);
                            cheerCountView.setCompoundDrawablePadding(DeviceUtils.dpToPx(5));

                            avatarView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // As for pending questions, an answerer id of 0 disables the
                                    // avatar link.
                                    if (question.lastAnswerUserId != 0) {
                                        SPProfileFragment.open(question.lastAnswerUserId + "", SPQuestionFragment.this.getActivity().getSupportFragmentManager());
                                    }
                                }
                            });
                        }
                    } else {
                        hotLayout.findViewById(ids[i]).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            protected void onFailure(String code, String error) {
                // Loading is cleared before the error state so retry can pass the isLoading guard.
                loadingLayout.hideLoading();
                loadingLayout.showError();
            }
        });
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        // Each more button opens the full list for its block as a new fragment.
        if (viewId == R.id.more_question_btn) {
            SPQuestionListFragment fragment = new SPQuestionListFragment();
            FragmentUtils.addFragment(getFragmentManager(), fragment);
        } else if (viewId == R.id.more_hot_btn) {
            SPAnswerListFragment fragment = new SPAnswerListFragment();
            FragmentUtils.addFragment(getFragmentManager(), fragment);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results from the ask-question screen started with request code 1005 that finished
        // with RESULT_OK are handled.
        if (requestCode == 1005
                && resultCode == Activity.RESULT_OK) {
            // refresh the question list view
            loadQuestions();

            // notify the main activity
            if (SPMainActivity.handler != null) {
                // The static handler can be null, so the QUESTION_ASKED message is posted only
                // when the main activity has set one.
                SPMainActivity.handler.obtainMessage(RequestCodes.QUESTION_ASKED).sendToTarget();
            }
        }
    }
}
