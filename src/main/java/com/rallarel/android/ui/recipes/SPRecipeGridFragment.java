/*
 * Lists recipes in a two-column grid with pull-to-refresh and load-more, choosing the latest or
 * the hottest list from the type argument. page holds the next page number to request: reload
 * resets it to 1, and loadRecipes sends it. A successful result advances page and turns load-more
 * off once it passes the total page count. Tapping a cell opens the recipe detail.
 */
package com.rallarel.android.ui.recipes;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.RecipeListModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.ui.adapters.RecipeGridAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshGridView;
import com.rallarel.android.utils.DeviceUtils;

import java.util.ArrayList;

public class SPRecipeGridFragment extends SPBaseFragment implements PullToRefreshBase.OnRefreshListener<GridView> {

    public static final int TYPE_LATEST = 0;
    public static final int TYPE_HOT = 1;

    /**
     * Read from the arguments in onCreate. TYPE_LATEST selects the latest list, and any other
     * value selects the hot list.
     */
    private int type;

    private SPFrameLayout4Loading loadingLayout;
    private PullToRefreshGridView gridView;
    private RecipeGridAdapter adapter;
    /**
     * Next page to request. It starts at 1, and only a successful load advances it.
     */
    private int page = 1;
    /** The page to go back to when a pull-down reload fails while rows are shown. */
    private int pageBeforeReload = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type", TYPE_LATEST);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_recipe_grid, container,
                false);

        SPTitleView titleView = (SPTitleView) view.findViewById(R.id.title_view);

        if (type == TYPE_LATEST) {
            titleView.setTitleText("最新菜谱");
        } else  {
            titleView.setTitleText("最热菜谱");
        }

        loadingLayout = (SPFrameLayout4Loading) view.findViewById(R.id.loading_layout);
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload();
            }
        });

        gridView = (PullToRefreshGridView) view.findViewById(R.id.grid_view);

        adapter = new RecipeGridAdapter(getActivity(), new ArrayList<RecipeModel>(), RecipeGridAdapter.MODE_USER);
        gridView.setAdapter(adapter);
        gridView.getRefreshableView().setNumColumns(2);
        gridView.getRefreshableView().setHorizontalSpacing(DeviceUtils.dpToPx(10));
        gridView.getRefreshableView().setVerticalSpacing(DeviceUtils.dpToPx(10));
        gridView.getRefreshableView()
                .setSelector(new ColorDrawable(Color.TRANSPARENT));
        // BOTH enables both pull-down reload and pull-up load-more until the last page is reached.
        gridView.setMode(PullToRefreshBase.Mode.BOTH);
        gridView.setOnRefreshListener(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SPRecipeDetailFragment.open(adapter.getItem(position), getFragmentManager());
            }
        });

        loadRecipes();

        return view;
    }

    /**
     * Remembers the current page so a failed reload can restore it. It then restarts at page 1 and
     * re-enables load-more, which reaching the last page may have turned off.
     */
    private void reload() {
        pageBeforeReload = page;
        page = 1;
        gridView.setMode(PullToRefreshBase.Mode.BOTH);
        loadRecipes();
    }

    private void loadRecipes() {
        // No request starts while the loading view is active. The full-page spinner is used only
        // when the grid is empty, so paging and refreshing keep the existing rows in view.
        if (!loadingLayout.isLoading()) {
            if (adapter.getCount() == 0) {
                loadingLayout.showLoading();
            }

            ApiCallback callback = new ApiCallback(getActivity()) {
                @Override
                protected void onSuccess(Object data) {
                    deliverResult((RecipeListModel) data);
                }

                protected void deliverResult(RecipeListModel data) {
                    loadingLayout.hideLoading();

                    // page advances before the check below, so with totalPages 3 the third success
                    // makes page 4 and turns load-more off.
                    page += 1;

                    // After a pull-down refresh the old rows are dropped before the new page is
                    // added, while load-more appends to them.
                    if (gridView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                        adapter.clear();
                    }

                    // A null list adds no rows but still counts as a loaded page.
                    if (data.list != null) adapter.addAll(data.list);
                    adapter.notifyDataSetChanged();
                    gridView.onRefreshComplete();
                    // no more pages: only pull-to-refresh stays enabled
                    if (page > data.totalPages) {
                        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }

                @Override
                protected void onFailure(String code, String msg) {
                    loadingLayout.hideLoading();
                    gridView.onRefreshComplete();
                    // A failed reload keeps the rows, so paging goes on after them.
                    if (page == 1 && adapter.getCount() > 0) page = pageBeforeReload;

                    // The error view and its retry control appear only when there is nothing to
                    // show, such as after a failed first load.
                    if (page == 1 && adapter.getCount() == 0) {
                        loadingLayout.showError();
                    }

                }
            };

            if (type == TYPE_LATEST) {
                ApiClient.getInstance().getLatestRecipes(page, callback);
            } else {
                ApiClient.getInstance().getHotRecipes(page, callback);
            }

        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {
        reload();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {
        loadRecipes();
    }
}
