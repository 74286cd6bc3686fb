/*
 * Shows one user's recipes as a two-column grid, in a form picked by the "type" argument: own
 * recipes, favourites, drafts, or recipes browsed on this device. Browsed recipes are read at once
 * from the local database, with no paging. The other forms fetch pages from the server, sharing
 * currentPage, allPagesLoaded and loadingMore with the scroll listener. The public reload methods
 * act only when their type matches, so a caller can send them to any page. A tapped recipe opens
 * its detail, or, for drafts, the upload editor for a result.
 */
package com.rallarel.android.ui.profile;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.stickynavlistview.listener.LoadMoreScrollListener;
import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.RecipeListModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.db.SPDbManager;
import com.rallarel.android.ui.adapters.RecipeGridAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.recipes.SPRecipeDetailFragment;
import com.rallarel.android.ui.upload.SPUploadEditFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class SPMyRecipeFragment extends SPBaseFragment {

    /**
     * Values for the "type" argument; they choose the data source, the adapter mode, the tap
     * action and the empty-state text.
     */
    public static final int TYPE_MINE = 0;
    public static final int TYPE_FAVORITE = 1;
    public static final int TYPE_DRAFT = 2;
    public static final int TYPE_BROWSED = 3;

    private GridView gridView;

    private RecipeGridAdapter adapter;
    private SPFrameLayout4Loading loadingLayout;

    private int currentPage = 1;
    private boolean allPagesLoaded;
    /** A page request is on its way; scrolling asks for no other until it is answered. */
    private boolean loadingMore;

    private int type;
    private String userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing "type" falls back to TYPE_MINE. With no arguments at all, type stays 0,
            // which is also TYPE_MINE.
            type = bundle.getInt("type", TYPE_MINE);
            userId = bundle.getString("uid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_my_recipe_grid, container, false);
        loadingLayout = (SPFrameLayout4Loading) view.findViewById(R.id.loading_layout);
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadFromFirstPage();
            }
        });

        gridView = (GridView) view.findViewById(R.id.id_stickynavlayout_innerscrollview);
        gridView.setOnScrollListener(new LoadMoreScrollListener(new LoadMoreScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // For browsed recipes, loadRecipes sets allPagesLoaded, so scrolling never
                // triggers a load for that type.
                if (!allPagesLoaded && !loadingMore)
                    loadRecipes();
            }
        }));
        // Drafts use their own adapter mode, and every other type shares MODE_USER.
        if (type == TYPE_DRAFT) {
            adapter = new RecipeGridAdapter(getActivity(), new ArrayList<RecipeModel>(), RecipeGridAdapter.MODE_USER_DRAFT);
        } else {
            adapter = new RecipeGridAdapter(getActivity(), new ArrayList<RecipeModel>(), RecipeGridAdapter.MODE_USER);
        }
        gridView.setAdapter(adapter);
        // Two columns with 10 dp gaps. The transparent selector hides the default highlight on
        // press.
        gridView.setNumColumns(2);
        gridView.setHorizontalSpacing(DeviceUtils.dpToPx(10));
        gridView.setVerticalSpacing(DeviceUtils.dpToPx(10));
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RecipeModel recipeModel = adapter.getItem(position);
                // Drafts open the upload editor with request code 1120 instead of the detail
                // screen, passing the recipe as a serializable extra.
                if (type != TYPE_DRAFT) {
                    SPRecipeDetailFragment.open(recipeModel, getActivity().getSupportFragmentManager());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("recipe", recipeModel);
                    SPCommonActivity.startForResult(getActivity(), 1120, SPUploadEditFragment.class, bundle);
                }
            }
        });


        loadRecipes();

        return view;
    }

    /**
     * Calls loadRecipes directly without resetting paging, because the browsed branch always
     * clears the grid and reloads everything from the database.
     */
    public void reloadBrowsed() {
        if (type == TYPE_BROWSED) loadRecipes();
    }

    public void reloadFavorites() {
        if (type == TYPE_FAVORITE) reloadFromFirstPage();
    }

    public void reloadDrafts() {
        if (type == TYPE_DRAFT) reloadFromFirstPage();
    }

    public void reloadMine() {
        if (type == TYPE_MINE) reloadFromFirstPage();
    }

    /**
     * Resets paging so the callback clears the old rows when page 1 arrives.
     */
    private void reloadFromFirstPage() {
        currentPage = 1;
        allPagesLoaded = false;
        loadRecipes();
    }

    private void loadRecipes() {
        // Browsed recipes come from the local database in one step: no spinner, no loading check
        // and no pending flag, with the grid replaced on every call.
        if (type == TYPE_BROWSED) {
            allPagesLoaded = true;
            loadingLayout.hideAllStates();
            List<RecipeModel> recipeModels = SPDbManager.getInstance().getRecipeModels();
            adapter.clear();
            adapter.addAll(recipeModels);
            adapter.notifyDataSetChanged();
            // An empty database result shows the empty state; the cleared grid stays behind it.
            if (recipeModels.size() == 0) showEmptyView();
        } else {
            // For server types, returns early while the loading layout reports loading, which
            // covers the spinner shown over an empty grid.
            if (loadingLayout.isLoading()) {
                return;
            }
            loadingLayout.hideAllStates();
            if (adapter.getCount() == 0)
                loadingLayout.showLoading();

            // One callback serves the mine, favourite and draft requests, since all three return a
            // RecipeListModel.
            ApiCallback<RecipeListModel> recipeCallback = new ApiCallback<RecipeListModel>(getActivity()) {
                @Override
                protected void onSuccess(RecipeListModel result) {
                    handleResult(result);
                }

                protected void handleResult(RecipeListModel result) {
                    loadingLayout.hideLoading();
                    loadingMore = false;
                    if (currentPage == 1) {
                        adapter.clear();
                    }
                    // Incremented after the page-1 check and before the end check. With totalPages
                    // 2, page 2 makes currentPage 3, which is greater than 2, so no further
                    // requests are made.
                    currentPage++;
                    if (result.list == null) {
                        showEmptyView();
                    } else {
                        adapter.addAll(result.list);
                        adapter.notifyDataSetChanged();
                        if (currentPage > result.totalPages) allPagesLoaded = true;
                    }
                }

                @Override
                protected void onFailure(String code, String errorMsg) {
                    loadingLayout.hideLoading();
                    loadingMore = false;
                    // The error state shows only when the grid is empty. A failed later page keeps
                    // the rows and the page number, so the next scroll retries the same page.
                    if (currentPage == 1 && adapter.getCount() == 0) {
                        loadingLayout.showError();
                    }
                }
            };

            // Set just before the request, so the scroll listener cannot send a second one while
            // this one is pending.
            loadingMore = true;
            if (type == TYPE_MINE) {
                ApiClient.getInstance().getMyRecipes(userId, currentPage, recipeCallback);
            } else if (type == TYPE_FAVORITE) {
                ApiClient.getInstance().getMyFavs(userId, currentPage, recipeCallback);
            } else if (type == TYPE_DRAFT) {
                ApiClient.getInstance().getMyDraftbox(userId, currentPage, recipeCallback);
            }
        }

    }

    private void showEmptyView() {
        loadingLayout.showEmpty();
        loadingLayout.setEmptyViewTopMargin(-DeviceUtils.dpToPx(100));
        // Types other than favourite and draft, including browsed, share the recipe empty-state
        // icon and text.
        if (type == TYPE_FAVORITE) {
            loadingLayout.setEmptyIcon(R.mipmap.ic_no_fav);
            loadingLayout.setEmptyText("暂时没有收藏");
        } else if (type == TYPE_DRAFT) {
            loadingLayout.setEmptyIcon(R.mipmap.ic_no_draft);
            loadingLayout.setEmptyText("暂时没有草稿");
        } else {
            loadingLayout.setEmptyIcon(R.mipmap.ic_no_myrecipe);
            loadingLayout.setEmptyText("暂时没有菜谱");
        }
    }
}
