/*
 * Shows the answers a user has written, page by page, as question rows; tapping a row opens that
 * question's detail. onCreate reads the user id. onCreateView builds the list and asks for page 1.
 * Scrolling near the end, the retry control and refresh all go through loadAnswers. The request
 * callback shares currentPage, allPagesLoaded and loadingMore with the scroll listener: it
 * advances the page, replaces the rows when it answered page 1, and sets the end flag from the
 * server's page count.
 */
package com.rallarel.android.ui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.stickynavlistview.listener.LoadMoreScrollListener;
import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.AnswerDetailModel;
import com.rallarel.android.models.api.model.QuestionIndexModel;
import com.rallarel.android.models.api.model.QuestionModel;
import com.rallarel.android.ui.adapters.QuestionAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.questions.SPQuestionDetailFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * 用户回答页面
 */
public class SPMyAnswerFragment extends SPBaseFragment {


    private ListView listView;

    private QuestionAdapter adapter;
    private SPFrameLayout4Loading loadingLayout;

    private int currentPage = 1;
    private boolean allPagesLoaded;
    /** A page request is on its way; scrolling asks for no other until it is answered. */
    private boolean loadingMore;

    private String userId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments userId stays null, and that null is what the request sends.
        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getString("uid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_my_question, container, false);
        loadingLayout = (SPFrameLayout4Loading) view.findViewById(R.id.loading_layout);
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        listView = (ListView) view.findViewById(R.id.id_stickynavlayout_innerscrollview);
        // Runs when the list scrolls near its end; the two flags stop it from asking past the last
        // page or while a page is still on its way.
        listView.setOnScrollListener(new LoadMoreScrollListener(new LoadMoreScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!allPagesLoaded && !loadingMore)
                    loadAnswers();
            }
        }));
        adapter = new QuestionAdapter(getActivity(), new ArrayList<QuestionModel>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are built from answers in loadAnswers, so the id and answerCount passed
                // here are those of the question that was answered.
                QuestionModel question = adapter.getItem(position);
                SPQuestionDetailFragment.openQuestion(
                        question.id,
                        question.answerCount,
                        getActivity().getSupportFragmentManager());
            }
        });


        // The first request waits until the adapter exists, because loadAnswers reads its count to
        // decide whether to show the full-screen spinner.
        loadAnswers();

        return view;
    }

    /**
     * Resets paging so the next response replaces the rows; the old rows stay on screen until that
     * response clears them.
     */
    public void refresh() {
        currentPage = 1;
        allPagesLoaded = false;
        loadAnswers();
    }

    private void loadAnswers() {
        // Returns early while the loading layout reports loading, which covers the spinner shown
        // over an empty list.
        if (loadingLayout.isLoading()) {
            return;
        }

        loadingLayout.hideAllStates();
        // When rows are already shown, later pages load without covering them.
        if (adapter.getCount() == 0)
            loadingLayout.showLoading();
        loadingMore = true;
        ApiClient.getInstance()
                .getMyAnswers(userId, currentPage, new ApiCallback<QuestionIndexModel>(getActivity()) {
                    @Override
                    protected void onSuccess(QuestionIndexModel result) {
                        handleResult(result);
                    }

                    protected void handleResult(QuestionIndexModel result) {
                        loadingLayout.hideLoading();
                        loadingMore = false;
                        // currentPage still holds the page that was just requested, so a page-1
                        // answer replaces the rows and later pages append.
                        if (currentPage == 1) {
                            adapter.clear();
                        }
                        // Advanced before the end check. With totalPages 3, loading page 3 makes
                        // currentPage 4, which is greater than 3, so no further requests are made.
                        currentPage++;
                        if (result.userAnswers == null) {
                            showEmptyView();
                        } else {
                            for (AnswerDetailModel answer : result.userAnswers) {
                                // Each answer becomes a QuestionModel. Its title, count and id
                                // come from the question, and its last-answer fields hold the
                                // user's own answer, so the question adapter can draw it.
                                QuestionModel question = new QuestionModel();
                                question.title = answer.question.title;
                                question.answerCount = answer.question.answerCount;
                                question.lastAnswer = answer.answer.content;
                                question.lastAnswerUserImage = answer.answer.answerUserImage;
                                question.lastAnswerUserName = answer.answer.answerUserName;
                                question.lastAnswerTime = answer.answer.answerTime;
                                question.lastAnswerZan = answer.answer.answerZan;
                                question.id = answer.question.qid;
                                adapter.add(question);
                            }
                            adapter.notifyDataSetChanged();
                            if (currentPage > result.totalPages) allPagesLoaded = true;
                        }
                    }

                    @Override
                    protected void onFailure(String code, String errorMsg) {
                        loadingLayout.hideLoading();
                        loadingMore = false;
                        // The error state appears only when nothing is on screen. A failed later
                        // page leaves the rows and currentPage unchanged, so the next scroll asks
                        // for the same page again.
                        if (currentPage == 1 && adapter.getCount() == 0) {
                            loadingLayout.showError();
                        }
                    }
                });
    }


    private void showEmptyView() {
        loadingLayout.showEmpty();
        // The negative top margin lifts the empty view by 100 dp.
        loadingLayout.setEmptyViewTopMargin(-DeviceUtils.dpToPx(100));
        loadingLayout.setEmptyIcon(R.mipmap.ic_no_answer);
        loadingLayout.setEmptyText("暂时没有回答");
    }
}
