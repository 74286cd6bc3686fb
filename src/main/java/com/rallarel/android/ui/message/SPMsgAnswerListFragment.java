/*
 * Shows a paged list of answer messages: pulling down reloads from page 1, pulling up fetches the
 * next page, and tapping a row opens that question's detail screen. onCreateView builds the list
 * and adapter, then starts the first load. refresh() and loadQuestions() share the page counters
 * with the response callback, which replaces or appends rows, advances the page and drops pull-up
 * after a short page.
 */
package com.rallarel.android.ui.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.CommonListModel;
import com.rallarel.android.models.api.model.QuestionModel;
import com.rallarel.android.ui.adapters.MessageAnswerAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.questions.SPQuestionDetailFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class SPMsgAnswerListFragment extends SPBaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {
    private SPFrameLayout4Loading loadingLayout;
    private PullToRefreshListView listView;
    private MessageAnswerAdapter adapter;
    /**
     * Next page to request, starting at 1. Each successful response increments it, even an empty
     * one.
     */
    private int page = 1;
    /** The page to go back to when a pull-down reload fails while rows are shown. */
    private int pageBeforeReload = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.sp_fragment_leader_board, container, false);

        SPTitleView titleView = view.findViewById(R.id.title_view);
        titleView.setTitleText("回答");

        loadingLayout = view.findViewById(R.id.loading_layout);
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        listView = view.findViewById(R.id.list_view);
        // Both pull directions start enabled; a short page later leaves only pull-down.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);

        adapter = new MessageAnswerAdapter(getActivity(), new ArrayList<QuestionModel>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter indices trail list positions by one, so position 1 maps to item 0.
                QuestionModel model = adapter.getItem(position - 1);
                // The row's id and answer count are passed along to open the question detail.
                SPQuestionDetailFragment.openQuestion(model.id, model.answerCount, getFragmentManager());
            }
        });

        loadQuestions();
        return view;
    }

    private void refresh() {
        // Remembers the current page so a failed reload with rows still shown can resume paging
        // from it, e.g. back to 4 after three pages.
        pageBeforeReload = page;
        page = 1;
        // Restores pull-up in case an earlier short page disabled it.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        loadQuestions();
    }

    private void loadQuestions() {
        // Returns without requesting while the loading layout says a load is in progress.
        if(loadingLayout.isLoading()) {
            return;
        }

        if(adapter.getCount() == 0) {
            loadingLayout.showLoading();
        }

        // List kind 3 selects the answers feed of the shared message-list call.
        ApiClient.getInstance().getMessageList(3, page, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object o) {
                deliverResult((CommonListModel) o);
            }

            protected void deliverResult(CommonListModel model) {
                loadingLayout.hideLoading();

                // The empty view appears only for an empty first page; on later pages an empty
                // result just ends paging.
                if(page == 1 && (model.question == null || model.question.size() == 0)) {
                    loadingLayout.showEmpty();
                    loadingLayout.setEmptyIcon(R.mipmap.ic_no_note);
                    loadingLayout.setEmptyText("暂无消息");
                }

                // PULL_FROM_START here means a pull-down reload is finishing, so the old rows are
                // cleared first; pull-up results are appended.
                if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    adapter.clear();
                }

                page++;
                if (model.question != null) adapter.addAll(model.question);
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();

                // Fewer than 20 questions, or none, marks the last page, so pull-up is turned off.
                // A page of 20 keeps it on.
                if(model.question == null || model.question.size() < 20) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }

            @Override
            protected void onFailure(String code, String errMsg) {
                loadingLayout.hideLoading();
                listView.onRefreshComplete();
                // A failed reload keeps the rows, so paging goes on after them.
                if (page == 1 && adapter.getCount() > 0) page = pageBeforeReload;
                // With nothing on screen, a failed first page shows the error view, whose refresh
                // click retries through refresh().
                if(page == 1 && adapter.getCount() == 0) {
                    loadingLayout.showError();
                }
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Loads the page after the last one received, keeping the rows already shown.
        loadQuestions();
    }
}
