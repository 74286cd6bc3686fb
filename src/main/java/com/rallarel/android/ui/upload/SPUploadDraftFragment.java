/*
 * Shows the current user's saved drafts in a two-column pull-to-refresh grid and returns the
 * tapped draft to the calling activity as its result. loadDrafts requests one page for the uid
 * kept in preferences, using pageIndex as the page number. Its callback appends that page to the
 * adapter, advances pageIndex and turns pulling off once the last page is passed. Pull-up and the
 * error view's retry both reach loadDrafts, directly or through refresh, and these paths share
 * pageIndex, the adapter and the loading layout's state.
 */
package com.rallarel.android.ui.upload;

import android.app.Activity;
import android.content.Intent;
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
import com.rallarel.android.utils.PreferenceHelper;

import java.util.ArrayList;

/**
 * 草稿箱
 */
public class SPUploadDraftFragment extends SPBaseFragment
        implements PullToRefreshBase.OnRefreshListener2<GridView> {

    private SPFrameLayout4Loading loadingLayout;
    private PullToRefreshGridView gridView;
    private RecipeGridAdapter adapter;
    /**
     * Page number for the next request, starting at 1. handleRecipeList increments it after each
     * page arrives, and refresh sets it back to 1.
     */
    private int pageIndex = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.sp_fragment_recipe_grid, container, false);

        SPTitleView titleView = (SPTitleView) contentView.findViewById(R.id.title_view);
        titleView.setTitleText("草稿箱");

        loadingLayout = (SPFrameLayout4Loading) contentView.findViewById(R.id.loading_layout);
        // Retry action for the loading layout's error state, which appears when the first page
        // fails. It starts again from page 1.
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        gridView = (PullToRefreshGridView) contentView.findViewById(R.id.grid_view);
        // Starts empty. Pages are appended to it through addAll as they arrive.
        adapter = new RecipeGridAdapter(getActivity(), new ArrayList<RecipeModel>(), RecipeGridAdapter.MODE_OTHER);
        gridView.setAdapter(adapter);
        gridView.getRefreshableView().setNumColumns(2);
        gridView.getRefreshableView().setHorizontalSpacing(DeviceUtils.dpToPx(10.0F));
        gridView.getRefreshableView().setVerticalSpacing(DeviceUtils.dpToPx(10.0F));
        // A transparent selector removes the press highlight on grid cells.
        gridView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));
        // With only PULL_FROM_END set, a pull on the grid reaches onPullUpToRefresh, which loads
        // the next page.
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gridView.setOnRefreshListener(this);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped RecipeModel goes back under the "result" key with RESULT_OK. The
                // start screen reads that key for request 1201 and opens the editor with it.
                RecipeModel recipe = adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("result", recipe);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });

        // The first page is requested as soon as the view exists.
        loadDrafts();
        return contentView;
    }

    /**
     * Goes back to page 1 and restores PULL_FROM_END before requesting again.
     */
    private void refresh() {
        pageIndex = 1;
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        loadDrafts();
    }

    private void loadDrafts() {
        // No request is made while the loading layout reports it is loading, so a pull during the
        // first load does not start a second request.
        if (loadingLayout.isLoading()) return;

        // The full loading view is shown only while the grid is empty. Later pages rely on the
        // pull-to-refresh indicator.
        if (adapter.getCount() == 0) loadingLayout.showLoading();
        // The uid stored in preferences picks whose drafts are listed. pageIndex is read at the
        // moment the request is made.
        ApiClient.getInstance().getMyDraftbox(PreferenceHelper.getInstance().getString("uid"), pageIndex,
                new ApiCallback(getActivity()) {
                    @Override
                    protected void onSuccess(Object obj) {
                        handleRecipeList((RecipeListModel) obj);
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        loadingLayout.hideLoading();
                        gridView.onRefreshComplete();
                        // The error view appears only when nothing is on screen. A failed later
                        // page just ends the pull and leaves pageIndex unchanged, so the same page
                        // is requested next time.
                        if (pageIndex == 1 && adapter.getCount() == 0) {
                            loadingLayout.showError();
                        }
                    }

                    protected void handleRecipeList(RecipeListModel listModel) {
                        loadingLayout.hideLoading();
                        // This runs before the totalPages check below. After page 3 of 3,
                        // pageIndex is 4, which is greater than 3, so pulling is disabled.
                        pageIndex++;
                        // A null list counts as having no drafts. The empty view gets the no-draft
                        // icon and text, and the adapter is not touched.
                        if (listModel.list == null) {
                            loadingLayout.showEmpty();
                            loadingLayout.setEmptyIcon(R.mipmap.ic_no_draft);
                            loadingLayout.setEmptyText("暂时没有草稿");
                        } else {
                            // New items go after the ones already shown.
                            adapter.addAll(listModel.list);
                            adapter.notifyDataSetChanged();
                            gridView.onRefreshComplete();
                            // Stops further pull-up loads once pageIndex passes totalPages.
                            // refresh() turns loading back on.
                            if (pageIndex > listModel.totalPages) {
                                gridView.setMode(PullToRefreshBase.Mode.DISABLED);
                            }
                        }
                    }
                });
    }

    /**
     * Pull-down goes back to the first page.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
        refresh();
    }

    /**
     * Pull-up loads the page that pageIndex now points to.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
        loadDrafts();
    }
}
