/*
 * Runs the question tab of the search screen. Before any search, it lists saved question searches
 * (type 1) under a header with a clear button. After a search, it pages through question results
 * from the API. search() trims and saves the keyword, replaces the history list with a results
 * adapter the first time, then calls resetAndReload to start again at page 1. loadPage fetches one
 * page. Its callback ignores replies from a replaced search, advances page when data arrives, and
 * turns pull-up off after the last page.
 */
package com.rallarel.android.ui.searches;

import android.os.Bundle;
import android.text.TextUtils;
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
import com.rallarel.android.models.db.SPDbManager;
import com.rallarel.android.models.db.SPSearchEntity;
import com.rallarel.android.ui.adapters.SearchHistoryAdapter;
import com.rallarel.android.ui.adapters.SearchQuestionAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.questions.SPQuestionDetailFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class SPSearchQuestionFragment extends SPBaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private SPFrameLayout4Loading loadingLayout;
    private PullToRefreshListView listView;

    private View historyHeader;
    private SearchHistoryAdapter historyAdapter;
    private SearchQuestionAdapter questionAdapter;

    /**
     * Next page to request, starting at 1. It advances only after a reply with data, so a failed
     * page is requested again on retry.
     */
    private int page = 1;

    /**
     * Written by the host fragment or a history click before search() is called; search() trims it
     * in place.
     */
    public String keyword = "";
    /** Counts the searches started, so a reply to an older one can be told apart. */
    private int searches;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sp_fragment_search_list, container, false);

        loadingLayout = (SPFrameLayout4Loading)v.findViewById(R.id.loading_layout);
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPage();
            }
        });

        listView = (PullToRefreshListView)v.findViewById(R.id.list_view);
        // Pull-up stays off until resetAndReload turns it on for a search.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(this);

        // search history type 1: questions
        final List<SPSearchEntity> list = SPDbManager.getInstance().querySearchByType(1);
        // The header and history adapter are built only when history exists. Otherwise
        // historyAdapter stays null and the list has no adapter until the first search.
        if (list.size() > 0) {
            historyHeader = inflater.inflate(R.layout.sp_layout_search_header, null, false);

            final View historyLayout = historyHeader.findViewById(R.id.history_layout);
            historyLayout.setVisibility(View.VISIBLE);

            View clearBtn = historyHeader.findViewById(R.id.clear_btn);
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing deletes the stored question history, hides the history block and
                    // empties the adapter; the header stays in the list until a search removes it.
                    SPDbManager.getInstance().deleteSearchByType(1);
                    historyLayout.setVisibility(View.GONE);
                    historyAdapter.clear();
                    historyAdapter.notifyDataSetChanged();
                }
            });

            listView.getRefreshableView().addHeaderView(historyHeader);

            // The cast needs querySearchByType to return an ArrayList, or it throws
            // ClassCastException. The adapter shares the same list object that the click handler
            // indexes.
            historyAdapter = new SearchHistoryAdapter(getActivity(), (ArrayList<SPSearchEntity>) list);
            listView.setAdapter(historyAdapter);
            listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (historyAdapter != null) {
                        // History rows start two positions into the list, so position 2 maps to
                        // entry 0.
                        SPSearchEntity item = list.get(position - 2);
                        keyword = item.getKeyword();
                        search();
                    }
                }
            });
        }
        return v;
    }

    /**
     * Called by the host and by history clicks. A blank keyword does nothing at all, not even a
     * save.
     */
    public void search() {
        keyword = keyword.trim();
        if (TextUtils.isEmpty(keyword)) {
            return;
        }

        // 保存搜索词
        SPDbManager.getInstance().saveSearch(1, keyword);

        // 加载搜索结果数据
        if (historyAdapter != null) {
            // This runs only on the first search after history was shown; nulling historyHeader
            // and historyAdapter stops later searches from repeating it.
            listView.setAdapter(null);
            listView.getRefreshableView().removeHeaderView(historyHeader);
            historyHeader = null;
            historyAdapter = null;
        }
        // The results adapter and its click handler are made once and reused by every later
        // search.
        if (questionAdapter == null) {
            questionAdapter = new SearchQuestionAdapter(getActivity(), new ArrayList<QuestionModel>());
            listView.setAdapter(questionAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Results are offset by one row, so position 1 is the first question.
                    QuestionModel item = questionAdapter.getItem(position - 1);
                    SPQuestionDetailFragment.openQuestion(item.id, item.answerCount, getActivity().getSupportFragmentManager());
                }
            });
        }

        resetAndReload();
    }

    private void resetAndReload() {
        // Starts over at page 1 with an empty list and pull-up turned back on.
        page = 1;
        questionAdapter.clear();
        questionAdapter.notifyDataSetChanged();
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // A new search replaces one still loading; that one's reply is dropped below.
        searches++;
        // Clearing the loading state lets the new request pass loadPage's isLoading check, even
        // while an older request is still in flight.
        loadingLayout.hideLoading();
        loadPage();
    }

    private void loadPage() {
        // Returns early while the full loading view is up. That view is shown only when no results
        // are listed yet.
        if (loadingLayout.isLoading())
            return;

        if (questionAdapter.getCount() == 0) {
            loadingLayout.showLoading();
        }

        // Snapshot checked by both callbacks. For example, a reply for search 1 that arrives after
        // a second search has set searches to 2 is ignored.
        final int searchNumber = searches;
        ApiClient.getInstance().searchQuestion(keyword, page, new ApiCallback<QuestionIndexModel>(getActivity()) {
            @Override
            protected void onSuccess(QuestionIndexModel result) {
                handleResult(result);
            }

            protected void handleResult(QuestionIndexModel result) {
                if (searchNumber != searches) return;
                loadingLayout.hideLoading();

                // Only the first page treats a missing or empty list as "no results": it shows the
                // empty view and stops paging.
                if (page == 1 && (result == null || result.list == null || result.list.size() == 0)) {
                    loadingLayout.showEmpty();
                    loadingLayout.setEmptyIcon(R.mipmap.ic_no_question);
                    loadingLayout.setEmptyText("暂无搜索结果");

                    listView.onRefreshComplete();
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    // page advances only here, so the next pull-up asks for the page after this
                    // one.
                    page++;
                    questionAdapter.addAll(result.list);
                    questionAdapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    // Pull stays on only while the next page number is not past totalPages. For
                    // example, with totalPages 1 the first load sets page to 2 and disables it.
                    if (page > result.totalPages) {
                        listView.setMode(PullToRefreshBase.Mode.DISABLED);
                    }
                }
            }

            @Override
            protected void onFailure(String code, String message) {
                if (searchNumber != searches) return;
                loadingLayout.hideLoading();
                listView.onRefreshComplete();

                // Only a first page with nothing listed gets the error view. A failed later page
                // keeps the loaded results and leaves page unchanged, so pulling up again retries
                // it.
                if (page == 1) {
                    if (questionAdapter.getCount() == 0) {
                        // 还没有获取过数据，则显示错误页面
                        loadingLayout.showError();
                    }
                }
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Requests the page held in page, which is the one after the last loaded page.
        loadPage();
    }
}
