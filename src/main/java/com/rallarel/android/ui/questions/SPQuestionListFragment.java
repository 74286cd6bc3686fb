/*
 * Lists questions page by page, with pull-down reload and pull-up paging. The field page holds the
 * next page to request: loadNextPage asks for it and increments it on success. refreshList resets
 * it to 1 and keeps the old value in pageBeforeReload for the failure path. The list's current
 * pull mode decides whether new rows replace or extend the list. Pull-up is switched off once the
 * last page is passed.
 */
package com.rallarel.android.ui.questions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.QuestionIndexModel;
import com.rallarel.android.models.api.model.QuestionModel;
import com.rallarel.android.ui.adapters.QuestionListAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class SPQuestionListFragment extends SPBaseFragment implements PullToRefreshBase.OnRefreshListener<ListView> {
    private SPFrameLayout4Loading loadingLayout;
    private PullToRefreshListView listView;
    private QuestionListAdapter questionAdapter;

    /**
     * Next page to request; it starts at 1 and only grows on a successful load.
     */
    private int page = 1;
    /** The page to go back to when a pull-down reload fails while rows are shown. */
    private int pageBeforeReload = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_leader_board, container, false);

        SPTitleView titleView = (SPTitleView) view.findViewById(R.id.title_view);
        titleView.setTitleText("等你回答");

        loadingLayout = (SPFrameLayout4Loading) view.findViewById(R.id.loading_layout);
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshList();
            }
        });

        listView = (PullToRefreshListView) view.findViewById(R.id.list_view);
        // Both directions start enabled; refreshList turns pull-up back on after the last page
        // switched it off.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);

        questionAdapter = new QuestionListAdapter(getActivity(), new ArrayList<QuestionModel>());
        listView.setAdapter(questionAdapter);
        loadNextPage();

        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 maps to adapter item 0, so the click position is shifted down by one.
                QuestionModel question = questionAdapter.getItem(position - 1);
                SPQuestionDetailFragment.openQuestion(question.id, question.answerCount, getFragmentManager());
            }
        });
        return view;
    }

    private void refreshList() {
        // Example: at page 4 a pull-down saves 4 and requests page 1; if that fails while rows are
        // shown, page goes back to 4.
        pageBeforeReload = page;
        page = 1;
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        loadNextPage();
    }

    private void loadNextPage() {
        if (loadingLayout.isLoading()) {
            return;
        }
        // The full-screen loading view is used only while the list is empty; later pages show just
        // the pull indicator.
        if (questionAdapter.getCount() == 0) {
            loadingLayout.showLoading();
        }
        ApiClient.getInstance().getZeroQuestions(page, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object result) {
                deliverResult((QuestionIndexModel) result);
            }

            protected void deliverResult(QuestionIndexModel detail) {
                loadingLayout.hideLoading();
                // Example with 3 total pages: after page 3 loads, page becomes 4, 4 > 3, so
                // pull-up is switched off.
                page++;
                // Rows are cleared only when the list reports its current mode as pull-from-start;
                // otherwise the new page is appended.
                if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    questionAdapter.clear();
                }
                questionAdapter.addAll(detail.zeroQuestions);
                questionAdapter.notifyDataSetChanged();
                // onRefreshComplete runs on both the success and the failure path, so the pull
                // indicator stops either way.
                listView.onRefreshComplete();

                // Once the next page number passes totalPages, only pull-down stays enabled.
                if (page > detail.totalPages) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }

            @Override
            protected void onFailure(String code, String msg) {
                loadingLayout.hideLoading();
                listView.onRefreshComplete();
                // A failed reload keeps the rows, so paging goes on after them.
                if (page == 1 && questionAdapter.getCount() > 0) page = pageBeforeReload;
                // The error view with its retry appears only when a first-page load fails and the
                // list has no rows.
                if (page == 1 && questionAdapter.getCount() == 0) {
                    loadingLayout.showError();
                }
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // down refresh
        refreshList();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // up refresh
        loadNextPage();
    }
}
