/*
 * Shows a paged list of recipes for one search category, fetched through ApiClient.searchRecipe,
 * with more pages loaded by pulling up at the end of the list. The category comes from the
 * fragment arguments, is recorded as a search in SPDbManager and is used as the title. loadRecipes
 * requests the current page. On success, page 1 replaces the rows, later pages are appended, and
 * paging stops once the page counter passes the server's total. refresh, reached from the retry
 * button or a pull-down, restarts at page 1 and remembers the old page so that a failed reload can
 * resume paging after the rows already shown.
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
import com.rallarel.android.models.api.model.RecipeListModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.db.SPDbManager;
import com.rallarel.android.ui.adapters.RecipeListAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

public class SPCategoryRecipeListFragment extends SPBaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private SPFrameLayout4Loading loadingLayout;
    private PullToRefreshListView listView;
    private RecipeListAdapter adapter;

    /**
     * The next page to request. It grows by one only after a successful load, so a failed page is
     * requested again on the next pull.
     */
    private int page = 1;
    /** The page to go back to when a pull-down reload fails while rows are shown. */
    private int pageBeforeReload = 1;
    private String category = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The category is read and saved as a search only when arguments exist; otherwise the
            // field keeps its initial value.
            category = args.getString("category");
            SPDbManager.getInstance().saveSearch(0, category);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_leader_board, container, false);

        SPTitleView titleView = (SPTitleView) view.findViewById(R.id.title_view);
        titleView.setTitleText(category);

        loadingLayout = (SPFrameLayout4Loading) view.findViewById(R.id.loading_layout);
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        listView = (PullToRefreshListView) view.findViewById(R.id.list_view);
        // At first only pull-up paging is offered; pull-down becomes possible once refresh
        // switches the mode to BOTH.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(this);
        adapter = new RecipeListAdapter(getActivity(), new ArrayList<RecipeModel>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is one ahead of the adapter index, so position 1 opens the
                // first recipe.
                RecipeModel recipe = adapter.getItem(position - 1);
                SPRecipeDetailFragment.open(recipe, getFragmentManager());
            }
        });

        loadRecipes();

        return view;
    }

    private void refresh() {
        // Example: with pages 1 and 2 shown, page is 3. It is saved here, and a failed reload
        // restores it so the next pull-up still asks for page 3.
        pageBeforeReload = page;
        page = 1;
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        loadRecipes();
    }

    private void loadRecipes() {
        // Returns without a second request while the loading view reports one in progress.
        if (loadingLayout.isLoading()) {
            return;
        }

        // The full loading view only covers an empty list; when rows exist, they stay visible
        // during the request.
        if (adapter.getCount() == 0) {
            loadingLayout.showLoading();
        }
        ApiClient.getInstance().searchRecipe(category, page, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object data) {
                handleRecipeList((RecipeListModel) data);
            }

            protected void handleRecipeList(RecipeListModel data) {
                loadingLayout.hideLoading();

                // Page 1 replaces the rows. Nothing found on it: show the empty state
                if (page == 1) {
                    adapter.clear();
                    if (data.list == null || data.list.size() == 0) {
                        loadingLayout.showEmpty();
                        loadingLayout.setEmptyIcon(R.mipmap.ic_no_recipe);
                        loadingLayout.setEmptyText("暂无搜索结果");
                    }
                }

                // The page advances before the last-page test. With totalPages 3, loading page 3
                // makes page 4, which is past 3, so every pull direction is switched off.
                page++;
                if (data.list != null) adapter.addAll(data.list);
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                // Stop paging once the last page is reached
                if (page > data.totalPages) {
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }

            @Override
            protected void onFailure(String errorCode, String errorDesc) {
                loadingLayout.hideLoading();
                listView.onRefreshComplete();
                // A failed reload keeps the rows, so paging goes on after them.
                if (page == 1 && adapter.getCount() > 0) page = pageBeforeReload;

                // After a restore the page is above 1, so the error view appears only when a
                // first-page load fails with no rows to show; its retry button calls refresh.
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
        // A pull-up requests the page as it stands, which is the one after the last successful
        // load.
        loadRecipes();
    }
}
