/*
 * Runs the recipe tab of the search screen. Before any search, a header offers up to six hot-word
 * buttons from the comma-separated "words" preference, plus the saved recipe searches (type 0).
 * After a search, the list pages through recipe results from the API. A hot word, a history row or
 * the host's search box sets keyword and calls search(). search() saves the keyword, swaps the
 * history adapter for the results adapter once, and restarts at page 1 through resetAndReload.
 * loadPage fetches one page, and its callback discards replies from a replaced search by comparing
 * searchNumber with searches.
 */
package com.rallarel.android.ui.searches;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.RecipeListModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.db.SPDbManager;
import com.rallarel.android.models.db.SPSearchEntity;
import com.rallarel.android.ui.adapters.RecipeListAdapter;
import com.rallarel.android.ui.adapters.SearchHistoryAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.recipes.SPRecipeDetailFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;
import com.rallarel.android.utils.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class SPSearchRecipeFragment extends SPBaseFragment implements PullToRefreshBase.OnRefreshListener2<ListView> {

    private SPFrameLayout4Loading loadingLayout;
    private PullToRefreshListView listView;

    private View historyHeader;
    private SearchHistoryAdapter historyAdapter;
    private RecipeListAdapter recipeAdapter;

    /**
     * Next page to request. It advances after every successful reply, including an empty first
     * page.
     */
    private int page = 1;

    /**
     * The host reads this to refill the search box when this tab is selected. The host, hot words
     * and history write it before search().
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
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(this);

        String words = PreferenceHelper.getInstance().getString("words");
        // search history type 0: recipes
        final List<SPSearchEntity> list = SPDbManager.getInstance().querySearchByType(0);
        // The header is added when there are hot words, saved searches, or both; the hot block
        // inside it is hidden when there are no words.
        if (!TextUtils.isEmpty(words) || list.size() > 0) {
            historyHeader = inflater.inflate(R.layout.sp_layout_search_header, null, false);

            // set hot words, when there are any
            historyHeader.findViewById(R.id.hot_layout).setVisibility(TextUtils.isEmpty(words) ? View.GONE : View.VISIBLE);

            LinearLayout row2 = (LinearLayout)historyHeader.findViewById(R.id.hot_row2_layout);
            View divider = historyHeader.findViewById(R.id.divider);
            // For example, "a,b,c,d" splits into four words, so len is 4, the second row and
            // divider appear, and buttons 1 to 4 receive text.
            final String[] wordsArray = words.split(",");
            int len = wordsArray.length;
            // The second button row and its divider are shown only when there are more than three
            // words.
            if (len > 3) {
                row2.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
            }
            int[] btnArray = new int[] {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6};
            // Stops at six buttons or at the word count, whichever is smaller, so any words past
            // the sixth are not shown.
            for (int i = 0; i < btnArray.length && i < len; i++) {
                Button btn = (Button)historyHeader.findViewById(btnArray[i]);
                String word = wordsArray[i];
                btn.setText(word);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each listener captures its own word, so clicking a button searches that
                        // hot word.
                        keyword = word;
                        search();
                    }
                });
            }

            // set search history
            if (list.size() > 0) {
                final View historyLayout = historyHeader.findViewById(R.id.history_layout);
                historyLayout.setVisibility(View.VISIBLE);

                View clearBtn = historyHeader.findViewById(R.id.clear_btn);
                clearBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing deletes the stored recipe history and empties the adapter's
                        // copy; list itself keeps its entries.
                        SPDbManager.getInstance().deleteSearchByType(0);
                        historyLayout.setVisibility(View.GONE);
                        historyAdapter.clear();
                        historyAdapter.notifyDataSetChanged();
                    }
                });
            }

            listView.getRefreshableView().addHeaderView(historyHeader);
        }

        // Built even when list is empty, so the first search always takes the branch that creates
        // recipeAdapter. The adapter gets a copy of list, so its clear() leaves list untouched.
        historyAdapter = new SearchHistoryAdapter(getActivity(), new ArrayList<SPSearchEntity>(list));
        listView.setAdapter(historyAdapter);
        listView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (historyAdapter != null && position >= 2) {
                    // The first history entry arrives at position 2, two rows after the list's
                    // start; position 1 is the header itself.
                    SPSearchEntity item = list.get(position - 2);
                    keyword = item.getKeyword();
                    search();
                }
            }
        });

        return v;
    }

    public void search() {
        // A blank keyword is ignored before anything is saved or reset.
        keyword = keyword.trim();
        if (TextUtils.isEmpty(keyword)) {
            return;
        }

        // 保存搜索词
        SPDbManager.getInstance().saveSearch(0, keyword);

        // 加载搜索结果数据
        if (historyAdapter != null) {
            // historyAdapter is set in onCreateView, so this branch runs exactly on the first
            // search. It drops the history, then installs the results adapter and click handler
            // that resetAndReload and later searches rely on.
            listView.setAdapter(null);
            listView.getRefreshableView().removeHeaderView(historyHeader);
            historyHeader = null;
            historyAdapter = null;

            recipeAdapter = new RecipeListAdapter(getActivity(), new ArrayList<RecipeModel>());
            listView.setAdapter(recipeAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Results are offset by one row, so position 1 is the first recipe.
                    RecipeModel item = recipeAdapter.getItem(position - 1);
                    SPRecipeDetailFragment.open(item, getActivity().getSupportFragmentManager());
                }
            });
        }

        resetAndReload();
    }

    private void resetAndReload() {
        // Starts over at page 1 with an empty list and pull-up turned back on.
        page = 1;
        recipeAdapter.clear();
        recipeAdapter.notifyDataSetChanged();
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // A new search replaces one still loading; that one's reply is dropped below.
        searches++;
        // Clearing the loading state lets loadPage send the new request even while an older page
        // is still loading.
        loadingLayout.hideLoading();
        loadPage();
    }

    private void loadPage() {
        // Skips the call while the full loading view is up, which happens only when no recipes are
        // listed yet.
        if (loadingLayout.isLoading())
            return;

        if (recipeAdapter.getCount() == 0) {
            loadingLayout.showLoading();
        }

        // Snapshot of the search this request serves; both callbacks drop the reply once searches
        // has moved on.
        final int searchNumber = searches;
        ApiClient.getInstance().searchRecipe(keyword, page, new ApiCallback<RecipeListModel>(getActivity()) {
            @Override
            protected void onSuccess(RecipeListModel result) {
                handleResult(result);
            }

            protected void handleResult(RecipeListModel result) {
                if (searchNumber != searches) return;
                loadingLayout.hideLoading();
                // Unlike the question tab, an empty first page shows the empty view and still
                // falls through: page becomes 2, and with totalPages of 0 or 1 the check below
                // turns pull-up off.
                if (page == 1 && (result.list == null || result.list.size() == 0)) {
                    loadingLayout.showEmpty();
                    loadingLayout.setEmptyIcon(R.mipmap.ic_no_recipe);
                    loadingLayout.setEmptyText("暂无搜索结果");
                }
                // For example, after page 3 of 3 is added, page becomes 4, which is past
                // totalPages, so pull-up is turned off.
                page++;
                // A null list leaves the adapter's contents unchanged.
                if (result.list != null) recipeAdapter.addAll(result.list);
                recipeAdapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                // Pull stays on only while the next page number is not past totalPages.
                if (page > result.totalPages) {
                    listView.setMode(PullToRefreshBase.Mode.DISABLED);
                }
            }

            @Override
            protected void onFailure(String code, String message) {
                if (searchNumber != searches) return;
                loadingLayout.hideLoading();
                listView.onRefreshComplete();

                // Only a first page with nothing listed gets the error view. A failed later page
                // leaves page unchanged, so the next pull-up retries the same page.
                if (page == 1) {
                    if (recipeAdapter.getCount() == 0) {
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
