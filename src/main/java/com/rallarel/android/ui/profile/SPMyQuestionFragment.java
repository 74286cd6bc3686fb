/*
 * Lists the questions a user has asked, page by page, and opens a question's detail when its row
 * is tapped. The user id comes from the "uid" argument, and the first page is requested as soon as
 * the view is built. The scroll listener, retry control and refresh all call loadQuestions. Its
 * callback advances currentPage, replaces the rows after page 1, appends them after later pages,
 * and marks the end once the page count passes the server's totalPages.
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
import com.rallarel.android.models.api.model.QuestionIndexModel;
import com.rallarel.android.models.api.model.QuestionModel;
import com.rallarel.android.ui.adapters.QuestionListAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.questions.SPQuestionDetailFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.utils.DeviceUtils;

import java.util.ArrayList;

/**
 * 用户提问页面
 */
public class SPMyQuestionFragment extends SPBaseFragment {


    private ListView listView;

    /**
     * Question rows use QuestionListAdapter, while the answer list uses QuestionAdapter.
     */
    private QuestionListAdapter adapter;
    private SPFrameLayout4Loading loadingLayout;

    private int currentPage = 1;
    private boolean allPagesLoaded;
    /** A page request is on its way; scrolling asks for no other until it is answered. */
    private boolean loadingMore;

    private String userId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // With no arguments, userId is left null.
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
        // Asks for the next page only while more pages remain and no request is pending.
        listView.setOnScrollListener(new LoadMoreScrollListener(new LoadMoreScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!allPagesLoaded && !loadingMore)
                    loadQuestions();
            }
        }));
        // The adapter is created before the first load, because loadQuestions reads its count.
        adapter = new QuestionListAdapter(getActivity(), new ArrayList<QuestionModel>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                QuestionModel question = adapter.getItem(position);
                SPQuestionDetailFragment.openQuestion(
                        question.id,
                        question.answerCount,
                        getActivity().getSupportFragmentManager());
            }
        });


        loadQuestions();

        return view;
    }

    /**
     * Setting currentPage back to 1 makes the callback clear the old rows before adding the new
     * ones.
     */
    public void refresh() {
        currentPage = 1;
        allPagesLoaded = false;
        loadQuestions();
    }

    private void loadQuestions() {
        // Skipped while the loading layout reports loading, so a second tap on retry does not send
        // a second request.
        if (loadingLayout.isLoading()) {
            return;
        }

        loadingLayout.hideAllStates();
        // The full-screen spinner is shown only for an empty list; later pages load behind the
        // rows already shown.
        if (adapter.getCount() == 0)
            loadingLayout.showLoading();
        loadingMore = true;
        ApiClient.getInstance()
                .getMyQuestions(userId, currentPage, new ApiCallback<QuestionIndexModel>(getActivity()) {
                    @Override
                    protected void onSuccess(QuestionIndexModel result) {
                        handleResult(result);
                    }

                    protected void handleResult(QuestionIndexModel result) {
                        loadingLayout.hideLoading();
                        loadingMore = false;
                        // The check uses the page just requested, so this must come before the
                        // increment below.
                        if (currentPage == 1) {
                            adapter.clear();
                        }
                        // Example: with totalPages 1, page 1 makes currentPage 2, which is greater
                        // than 1, so scrolling stops asking.
                        currentPage++;
                        if (result.questions == null) {
                            showEmptyView();
                        } else {
                            // The server already sends QuestionModel rows, so they are added as
                            // they come, with no mapping step.
                            adapter.addAll(result.questions);
                            adapter.notifyDataSetChanged();
                            if (currentPage > result.totalPages) allPagesLoaded = true;
                        }
                    }

                    @Override
                    protected void onFailure(String code, String errorMsg) {
                        loadingLayout.hideLoading();
                        loadingMore = false;
                        // A failure after rows are shown keeps them and leaves currentPage
                        // unchanged, so the same page is asked for on the next scroll.
                        if (currentPage == 1 && adapter.getCount() == 0) {
                            loadingLayout.showError();
                        }
                    }
                });
    }


    private void showEmptyView() {
        loadingLayout.showEmpty();
        loadingLayout.setEmptyViewTopMargin(-DeviceUtils.dpToPx(100));
        loadingLayout.setEmptyIcon(R.mipmap.ic_no_question);
        loadingLayout.setEmptyText("暂时没有问题");
    }
}
