/*
 * Builds the home tab: a banner carousel with dot indicators, horizontal rows of latest and hot
 * recipes, and a leaderboard row, all filled from ApiClient callbacks. onCreateView wires every
 * view and adapter, then calls loadData, which shows a loading overlay and starts three requests.
 * The home-data and leaderboard requests each decrement the shared pendingRequests counter through
 * onRequestDone, and the overlay is hidden only when both have succeeded. If either fails, the
 * error state is shown instead, and its refresh button calls loadData again. Hot search words are
 * fetched alongside but are not counted.
 */
package com.rallarel.android.ui.tabs;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.HomeDataModel;
import com.rallarel.android.models.api.model.LeaderboardModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.api.model.UserModel;
import com.rallarel.android.ui.adapters.SPImagePageAdapter;
import com.rallarel.android.ui.adapters.LeaderBoardAdapter;
import com.rallarel.android.ui.adapters.RecipeGridAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.recipes.SPLeaderboardFragment;
import com.rallarel.android.ui.recipes.SPRecipeDetailFragment;
import com.rallarel.android.ui.recipes.SPRecipeGridFragment;
import com.rallarel.android.ui.searches.SPSearchFragment;
import com.rallarel.android.ui.widgets.HorizontalListView;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.PreferenceHelper;

import java.util.ArrayList;

/**
 * Handles clicks on the four "more" buttons itself through onClick.
 */
public class SPHomeFragment extends SPBaseFragment implements View.OnClickListener {

    private SPFrameLayout4Loading loadingLayout;

    private ViewPager viewPager;
    private ViewGroup pageControl;

    private View latestLayout;
    private RecipeGridAdapter latestAdapter;

    private View hotLayout;
    private RecipeGridAdapter hotAdapter;

    private View dynamicsLayout;

    private View leaderboardLayout;
    private LeaderBoardAdapter leaderAdapter;

    private View footerView;

    /**
     * Counted requests still outstanding in the current load. loadData sets it to 2, and it drops
     * only when a request succeeds, so a failed request leaves it above zero.
     */
    private int pendingRequests;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_home, container, false);

        SPTitleView titleView = (SPTitleView) view.findViewById(R.id.title_view);
        titleView.setRightButtonVisible(false);
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
            @Override
            public void onRightBtnClick(View rightBtn) {
                SPSearchFragment fragment = new SPSearchFragment();
                FragmentUtils.addFragment(getFragmentManager(), fragment);
            }
        });

        loadingLayout = (SPFrameLayout4Loading) view.findViewById(R.id.loading_layout);
        // Refresh on the error state restarts the whole load.
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        pageControl = (ViewGroup) view.findViewById(R.id.page_control);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Repaints every dot so that only the one at the selected position is highlighted;
                // the cast relies on pageControl holding only the ImageView dots added in
                // showHomeData.
                int count = pageControl.getChildCount();
                for(int i = 0; i < count; i++) {
                    ImageView imageView = (ImageView) pageControl.getChildAt(i);
                    if(i == position) {
                        imageView.setImageResource(R.drawable.bg_dot_highlight);
                    } else {
                        imageView.setImageResource(R.drawable.bg_dot_normal);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        latestLayout = view.findViewById(R.id.latest_layout);
        HorizontalListView latestListView = (HorizontalListView) view.findViewById(R.id.latest_list_view);
        // The adapters start empty and are reused across reloads; the callbacks clear and refill
        // them rather than replacing them.
        latestAdapter = new RecipeGridAdapter(getActivity(), new ArrayList<RecipeModel>(), RecipeGridAdapter.MODE_PLAIN);
        latestListView.setAdapter(latestAdapter);
        latestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SPRecipeDetailFragment.open(latestAdapter.getItem(position), getFragmentManager());
            }
        });

        hotLayout = view.findViewById(R.id.hot_layout);
        HorizontalListView hotListView = (HorizontalListView) view.findViewById(R.id.hot_list_view);
        hotAdapter = new RecipeGridAdapter(getActivity(), new ArrayList<RecipeModel>(), RecipeGridAdapter.MODE_PLAIN);
        hotListView.setAdapter(hotAdapter);
        hotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SPRecipeDetailFragment.open(hotAdapter.getItem(position), getFragmentManager());
            }
        });

        leaderboardLayout = view.findViewById(R.id.leader_board_layout);
        HorizontalListView leaderListView = (HorizontalListView) view.findViewById(R.id.leader_list_view);
        leaderAdapter = new LeaderBoardAdapter(getActivity(), new ArrayList<UserModel>(), LeaderBoardAdapter.TYPE_HORIZONTAL);
        leaderListView.setAdapter(leaderAdapter);
        leaderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The user id is turned into a string, and the profile opens through the
                // activity's support fragment manager rather than the getFragmentManager used
                // elsewhere.
                SPProfileFragment.open(leaderAdapter.getItem(position).id + "", getActivity().getSupportFragmentManager());
            }
        });

        footerView = view.findViewById(R.id.footer_view);

        ((ImageView) view.findViewById(R.id.logo)).setColorFilter(getResources().getColor(R.color.border));
        // All four buttons route to onClick below, which branches on the view id.
        view.findViewById(R.id.more_latest_btn).setOnClickListener(this);
        view.findViewById(R.id.more_hot_btn).setOnClickListener(this);
        view.findViewById(R.id.more_dynamics_btn).setOnClickListener(this);
        view.findViewById(R.id.more_leader_btn).setOnClickListener(this);

        // Called last so that every field the callbacks touch is already assigned.
        loadData();

        return view;
    }

    private void loadData() {
        // Returns early while the overlay reports loading, so a second tap cannot start a parallel
        // round that would reset pendingRequests mid-flight.
        if(loadingLayout.isLoading()) {
            return;
        }

        loadingLayout.showLoading();
        // Counts only the home-data and leaderboard requests; the hot-words request is left out,
        // so it neither holds nor releases the overlay.
        pendingRequests = 2;
        loadHomeData(true);
        loadLeaderboard(true);

        // Hot search words are stored in preferences under "words"; a failure is ignored, and a
        // null words field leaves the stored value unchanged.
        ApiClient.getInstance().getHotSearchWords(new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object t) {
                storeWords((BaseResponseModel) t);
            }

            @Override
            protected void onFailure(String reason, String description) {

            }

            protected void storeWords(BaseResponseModel m) {
                if(m.words != null) {
                    PreferenceHelper.getInstance().putString("words", m.words);
                }
            }
        });
    }

    /**
     * With refresh true, the result drives the shared overlay: success counts toward onRequestDone
     * and failure shows the error state. With false, neither happens and only the content is
     * updated.
     */
    public void loadHomeData(final boolean refresh) {
        ApiClient.getInstance().getHomeData(new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object t) {
                showHomeData((HomeDataModel) t);
            }

            @Override
            protected void onFailure(String reason, String description) {
                if(refresh) {
                    loadingLayout.showError();
                }
            }

            protected void showHomeData(final HomeDataModel data) {
                if(refresh) {
                    onRequestDone();
                }

                // Rebuilds the dot indicators from scratch so their count matches the new banner
                // list.
                pageControl.removeAllViews();
                // Each dot is a 7 dp square; the margins of 10 are raw pixels, not converted from
                // dp.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(7.0F), DeviceUtils.dpToPx(7.0F));
                params.leftMargin = 10;
                params.rightMargin = 10;

                ArrayList<Object> banner = new ArrayList<>();
                // One URL and one dot are added per banner, in the same order, so page i, dot i
                // and data.banner.get(i) all refer to the same recipe; with three banners, pages 0
                // to 2 map to dots 0 to 2 and the click handler's index stays valid.
                for(RecipeModel r : data.banner) {
                    banner.add(ImageUtils.buildLargeImageUrl(r.shipuImage));

                    ImageView imageView = new ImageView(getActivity());
                    imageView.setLayoutParams(params);
                    imageView.setImageResource(R.drawable.bg_dot_normal);
                    pageControl.addView(imageView);
                }
                // Highlight the first dot, if there is any banner
                if(pageControl.getChildCount() > 0) {
                    ((ImageView) pageControl.getChildAt(0)).setImageResource(R.drawable.bg_dot_highlight);
                }

                viewPager.removeAllViews();
                SPImagePageAdapter bannerAdapter = new SPImagePageAdapter(getActivity(), banner);
                bannerAdapter.setOnPageClickListener(new SPImagePageAdapter.OnPageClickListener() {
                    @Override
                    public void onPageClick(int position) {
                        SPRecipeDetailFragment.open(data.banner.get(position), getFragmentManager());
                    }
                });
                viewPager.setAdapter(bannerAdapter);

                // Each section becomes visible only once data arrives and is refilled by clearing,
                // adding and then notifying, so the list redraws once.
                latestLayout.setVisibility(View.VISIBLE);
                latestAdapter.clear();
                latestAdapter.addAll(data.rallarel);
                latestAdapter.notifyDataSetChanged();

                hotLayout.setVisibility(View.VISIBLE);
                hotAdapter.clear();
                hotAdapter.addAll(data.hotshipu);
                hotAdapter.notifyDataSetChanged();

                // The footer appears with the home data, not with the leaderboard.
                footerView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Uses the same refresh handling as loadHomeData; on success, it shows the leaderboard row and
     * refills its adapter from m.list.
     */
    public void loadLeaderboard(final boolean refresh) {
        ApiClient.getInstance().getLeaderboard(1, 7, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object t) {
                showLeaderboard((LeaderboardModel) t);
            }

            @Override
            protected void onFailure(String reason, String description) {
                if(refresh) {
                    loadingLayout.showError();
                }
            }

            protected void showLeaderboard(LeaderboardModel m) {
                if(refresh) {
                    onRequestDone();
                }

                leaderboardLayout.setVisibility(View.VISIBLE);
                leaderAdapter.clear();
                leaderAdapter.addAll(m.list);
                leaderAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Marks one counted request as done and hides all overlay states when the last one finishes,
     * returning true only for that final call. For example, after loadData sets 2, home data
     * arriving leaves 1 and the overlay stays; the leaderboard arriving then makes 0 and hides it.
     * If the leaderboard fails instead, the error shows and the count stays at 1.
     */
    private boolean onRequestDone() {
        boolean done = false;
        pendingRequests--;
        if(pendingRequests == 0) {
            loadingLayout.hideAllStates();
            done = true;
        }
        return done;
    }

    /**
     * The latest and hot lists share SPRecipeGridFragment and differ only in the "type" argument
     * put into its bundle.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.more_latest_btn: {
                SPRecipeGridFragment fragment = new SPRecipeGridFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("type", SPRecipeGridFragment.TYPE_LATEST);
                fragment.setArguments(bundle);
                FragmentUtils.addFragment(getFragmentManager(), fragment);
                break;
            }

            case R.id.more_hot_btn: {
                SPRecipeGridFragment fragment = new SPRecipeGridFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("type", SPRecipeGridFragment.TYPE_HOT);
                fragment.setArguments(bundle);
                FragmentUtils.addFragment(getFragmentManager(), fragment);
                break;
            }

            // The dynamics button is wired but opens nothing.
            case R.id.more_dynamics_btn:
                /** Do nothing **/
                break;

            // The leaderboard screen is pushed with no arguments.
            case R.id.more_leader_btn:
                SPLeaderboardFragment fragment = new SPLeaderboardFragment();
                FragmentUtils.addFragment(getFragmentManager(), fragment);
                break;
        }
    }
}
