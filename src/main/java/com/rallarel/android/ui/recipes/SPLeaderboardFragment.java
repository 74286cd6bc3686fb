/*
 * Shows a paged leaderboard of users from ApiClient.getLeaderboard, requesting AppConfig.PAGE_SIZE
 * entries per page, with pull-down and pull-up both enabled from the start. loadUsers fetches the
 * current page. A successful load advances the page counter and appends the entries, clearing the
 * list first when the pull came from the start; at the last page only pull-down stays enabled.
 * refresh, from the retry button or a pull-down, remembers the page, restarts at 1 and re-enables
 * both directions. A failed reload with rows on screen restores the remembered page, so pull-up
 * continues after those rows.
 */
package com.rallarel.android.ui.recipes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.LeaderboardModel;
import com.rallarel.android.models.api.model.UserModel;
import com.rallarel.android.ui.adapters.LeaderBoardAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;
import com.rallarel.android.utils.AppConfig;

import java.util.ArrayList;

public class SPLeaderboardFragment extends SPBaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private SPFrameLayout4Loading loadingLayout;
    private PullToRefreshListView listView;
    private LeaderBoardAdapter adapter;

    /**
     * The next page to request. It is set back to 1 by refresh and advanced only on success.
     */
    private int page = 1;
    /** The page to go back to when a pull-down reload fails while rows are shown. */
    private int pageBeforeReload = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_leader_board, container, false);
        loadingLayout = (SPFrameLayout4Loading) view.findViewById(R.id.loading_layout);
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        listView = (PullToRefreshListView) view.findViewById(R.id.list_view);
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setOnRefreshListener(this);
        adapter = new LeaderBoardAdapter(getActivity(), new ArrayList<UserModel>(), LeaderBoardAdapter.TYPE_VERTICAL);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is one ahead of the adapter index, so position 1 opens the
                // first user.
                UserModel user = adapter.getItem(position - 1);
                // The numeric id is passed as a string, and the profile opens through the
                // activity's support fragment manager.
                SPProfileFragment.open(user.id + "", getActivity().getSupportFragmentManager());
            }
        });

        loadUsers();

        return view;
    }

    private void refresh() {
        pageBeforeReload = page;
        page = 1;
        // BOTH undoes the pull-down-only mode set on the last page, so pull-up paging works again
        // after a reload.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        loadUsers();
    }

    private void loadUsers() {
        // Returns without a second request while the loading view reports one in progress.
        if (loadingLayout.isLoading()) {
            return;
        }

        // The full loading view is shown only over an empty list.
        if (adapter.getCount() == 0) {
            loadingLayout.showLoading();
        }
        ApiClient.getInstance().getLeaderboard(page, AppConfig.PAGE_SIZE, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object data) {
                handleLeaderboard((LeaderboardModel) data);
            }

            protected void handleLeaderboard(LeaderboardModel data) {
                loadingLayout.hideLoading();

                // The page goes up before the mode check. For example, with totalPages 2, loading
                // page 2 makes page 3, so pull-up is turned off.
                page++;
                // A pull-down refresh replaces the current entries
                if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    // Entries are cleared only when the list reports the pull-from-start mode;
                    // loads from any other path are appended after the existing entries.
                    adapter.clear();
                }
                adapter.addAll(data.list);
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                // On the last page only pull-down refresh remains
                if (page > data.totalPages) {
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }
            }

            @Override
            protected void onFailure(String errorCode, String errorDesc) {
                loadingLayout.hideLoading();
                listView.onRefreshComplete();
                // A failed reload keeps the rows, so paging goes on after them.
                if (page == 1 && adapter.getCount() > 0) page = pageBeforeReload;

                // After a restore the page is above 1, so the error view appears only when a
                // first-page load fails with no entries shown; its retry button calls refresh.
                if (page == 1) {
                    if (adapter.getCount() == 0) {
                        loadingLayout.showError();
                    }
                }
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down always reloads from page 1 through refresh.
        refresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-up requests the page after the last successful load.
        loadUsers();
    }
}
