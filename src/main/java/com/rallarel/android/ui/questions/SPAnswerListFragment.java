/*
 * Shows a paged list of hot questions, with pull-down reload and pull-up load-more, and opens a
 * question's detail screen when a row is tapped. The field page holds the next page to request.
 * Each successful load increments it, reload resets it to 1 after saving the old value in
 * pageBeforeReload, and a failed reload with rows still shown restores that value. When the next
 * page would pass the server's page count, pull-up is turned off until a reload enables both
 * directions again.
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
import com.rallarel.android.ui.adapters.QuestionAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class SPAnswerListFragment extends SPBaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {
    private SPFrameLayout4Loading loadingLayout;
    private PullToRefreshListView listView;
    private QuestionAdapter adapter;

    /**
     * Next page to request, starting at 1.
     */
    private int page = 1;
    /** The page to go back to when a pull-down reload fails while rows are shown. */
    private int pageBeforeReload = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sp_fragment_leader_board, container, false);

        SPTitleView titleView = (SPTitleView) rootView.findViewById(R.id.title_view);
        titleView.setTitleText("热门问题");

        loadingLayout = (SPFrameLayout4Loading) rootView.findViewById(R.id.loading_layout);
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        listView = (PullToRefreshListView) rootView.findViewById(R.id.list_view);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);

        adapter = new QuestionAdapter(getActivity(), new ArrayList<QuestionModel>());
        listView.setAdapter(adapter);

        loadPage();

        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is reduced by one before the adapter lookup, so position 1
                // reads the first question.
                QuestionModel model = adapter.getItem(position - 1);
                SPQuestionDetailFragment.openQuestion(model.id, model.answerCount, getFragmentManager());
            }
        });

        return rootView;
    }

    /**
     * Saves page before resetting it so a failed reload can put it back. It also re-enables the
     * pull-up that a last page may have turned off.
     */
    private void reload() {
        pageBeforeReload = page;
        page = 1;
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        loadPage();
    }

    private void loadPage() {
        // Further loads are ignored while the full-screen loading state shows. That state is shown
        // only when the list is empty, so pulls on a filled list are not blocked by it.
        if (!loadingLayout.isLoading()) {
            if (adapter.getCount() == 0) {
                loadingLayout.showLoading();
            }
            ApiClient.getInstance().getHotQuestions(page, new ApiCallback(getActivity()) {
                @Override
                protected void onSuccess(Object responseModel) {
                    handleQuestions((QuestionIndexModel) responseModel);
                }

                protected void handleQuestions(QuestionIndexModel model) {
                    loadingLayout.hideLoading();

                    page++;
                    // Rows are cleared only when the refresh came from a pull-down, so a load-more
                    // appends to the rows already shown.
                    if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                        adapter.clear();
                    }
                    adapter.addAll(model.hotQuestions);
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();

                    // Once the next page number passes totalPages, only pull-down stays enabled.
                    if (page > model.totalPages) {
                        // Example: with totalPages 3, page becomes 4 after the third page loads,
                        // so pull-up stops here.
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }

                @Override
                protected void onFailure(String code, String msg) {
                    loadingLayout.hideLoading();
                    listView.onRefreshComplete();
                    // A failed reload keeps the rows, so paging goes on after them.
                    if (page == 1 && adapter.getCount() > 0) page = pageBeforeReload;
                    // Example: a reload started at page 4 fails while rows are shown, so page
                    // returns to 4 and the next pull-up asks for page 4. Only an empty list at
                    // page 1 shows the error state.
                    if (page == 1 && adapter.getCount() == 0) {
                        loadingLayout.showError();
                    }
                }
            });
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // 下拉刷新
        reload();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // 上拉加载更多
        loadPage();
    }
}
