/*
 * Shows a user's profile page: a header with avatar, blurred backdrop, name and view and favourite
 * counts, plus a three-tab pager of recipes, favourites and questions. The profile shown is the
 * logged-in user's when no "uid" argument is given, otherwise the user named by that argument.
 * onCreateView resolves userId first, then configures header buttons, builds the pager adapter
 * from that userId and starts the network request that fills the header. The public refresh
 * methods and logViewAppeared act only on the own-profile tab with no arguments, reaching into the
 * adapter's page fragments to reload one list.
 */
package com.rallarel.android.ui.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.stickynavlistview.listener.ViewPagerListener;
import com.stickynavlistview.view.SimpleViewPagerIndicator;
import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.UserInfoModel;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.login.LoginGuard;
import com.rallarel.android.ui.message.SPMessageFragment;
import com.rallarel.android.ui.message.SPSendNoteFragment;
import com.rallarel.android.ui.profile.SPMyAnswerFragment;
import com.rallarel.android.ui.profile.SPMyQuestionFragment;
import com.rallarel.android.ui.profile.SPMyRecipeFragment;
import com.rallarel.android.ui.profile.SPProfileQuestionFragment;
import com.rallarel.android.ui.profile.SPProfileRecipeFragment;
import com.rallarel.android.ui.settings.SPSettingsFragment;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.PreferenceHelper;
import com.rallarel.android.utils.ToastUtils;

import java.util.ArrayList;

public class SPProfileFragment extends SPBaseFragment implements View.OnClickListener, ViewPagerListener {

    /**
     * Created in onCreateView; stays null until the view exists, which is why every refresh method
     * checks it before use.
     */
    private ProfilePagerAdapter pagerAdapter;

    private ViewPager viewPager;
    private SimpleViewPagerIndicator indicator;

    private ImageView avatarView, blurView;
    private TextView nameView, viewCountView, favCountView;
    private ImageButton followButton;

    /**
     * Resolved in onCreateView from the "uid" argument or, failing that, the stored logged-in uid;
     * the adapter, header load, follow and note actions all read it afterwards.
     */
    private String userId;

    /**
     * Always sets arguments, so a profile opened this way is never treated as the own-profile tab
     * by the refresh methods, even when uid is the logged-in user's.
     */
    public static void open(String uid, FragmentManager fm) {
        SPProfileFragment fragment = new SPProfileFragment();
        Bundle data = new Bundle();
        data.putString("uid", uid);
        fragment.setArguments(data);

        FragmentUtils.addFragment(fm, fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_profile, container, false);

        if (getArguments() != null) {
            userId = getArguments().getString("uid");
        }

        ImageButton backButton = (ImageButton) view.findViewById(R.id.back_btn);
        ImageButton messageButton = (ImageButton) view.findViewById(R.id.notify_btn);
        ImageButton settingsButton = (ImageButton) view.findViewById(R.id.settings_btn);
        TextView sendNoteButton = (TextView) view.findViewById(R.id.send_tv);
        TextView titleView = (TextView) view.findViewById(R.id.title_tv);

        avatarView = (ImageView) view.findViewById(R.id.avatar_iv);
        blurView = (ImageView) view.findViewById(R.id.blur_iv);
        followButton = (ImageButton) view.findViewById(R.id.follow_btn);
        viewCountView = (TextView) view.findViewById(R.id.view_count_tv);
        favCountView = (TextView) view.findViewById(R.id.fav_count_tv);
        nameView = (TextView) view.findViewById(R.id.name_tv);

        // A missing argument bundle or an empty "uid" both fall back to the logged-in user, so
        // this branch covers the main own-profile tab.
        if (TextUtils.isEmpty(userId)) {
            // show current user
            userId = PreferenceHelper.getInstance().getString("uid");

            followButton.setVisibility(View.GONE);

            messageButton.setOnClickListener(this);
            settingsButton.setOnClickListener(this);
        } else {
            // show another user's profile
            backButton.setVisibility(View.VISIBLE);
            messageButton.setVisibility(View.GONE);
            settingsButton.setVisibility(View.GONE);

            backButton.setOnClickListener(this);

            titleView.setText("厨友主页");

            // only other users can receive notes and be followed
            if (!userId.equals(PreferenceHelper.getInstance().getString("uid"))) {
                sendNoteButton.setVisibility(View.VISIBLE);

                sendNoteButton.setOnClickListener(this);
                followButton.setOnClickListener(this);
            } else {
                // Reached when open() was given the logged-in user's own uid: back button and
                // title still show, but follow is hidden and the note button is not made visible.
                followButton.setVisibility(View.GONE);
            }
        }

        indicator = (SimpleViewPagerIndicator) view.findViewById(R.id.id_stickynavlayout_indicator);
        // Three titles line up with the three pages the adapter builds and with getCount returning
        // 3.
        indicator.setTitles(new String[]{"菜谱", "收藏", "问答"});
        indicator.setViewPagerListener(this);

        viewPager = (ViewPager) view.findViewById(R.id.id_stickynavlayout_viewpager);
        // A limit of 3 exceeds the two neighbouring pages, so all three page fragments stay
        // attached and the refresh methods can reach them while another tab is showing.
        viewPager.setOffscreenPageLimit(3);

        // Must come after userId is resolved above, because the adapter constructor decides the
        // first page and each page's "uid" argument from it.
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Together with selectPage this keeps indicator and pager in step in both directions:
        // swipes move the indicator, indicator taps move the pager.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indicator.scroll(position, 0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Runs after every header view is bound, since the asynchronous callback writes straight
        // into those fields.
        loadUserInfo();

        return view;
    }

    @Override
    public void logViewAppeared() {
        super.logViewAppeared();

        if (getArguments() == null && pagerAdapter != null) {
            // show user information from local preferences
            showLocalUserInfo();

            // getItem returns the instance built in the adapter constructor rather than a new one;
            // the instanceof check is needed because for any other user's profile page 0 is a
            // plain SPMyRecipeFragment.
            Fragment fragment = pagerAdapter.getItem(0);
            if (FragmentUtils.isValid(fragment) && fragment instanceof SPProfileRecipeFragment) {
                SPProfileRecipeFragment profileRecipeFragment = (SPProfileRecipeFragment) fragment;
                Fragment pageFragment = profileRecipeFragment.getPageFragment(1);
                if (FragmentUtils.isValid(pageFragment)) {
                    SPMyRecipeFragment recipeFragment = (SPMyRecipeFragment) pageFragment;
                    recipeFragment.reloadBrowsed();
                }
            }
        }
    }

    /**
     * Own-profile tab only; page 1 is always the favourites SPMyRecipeFragment built with
     * TYPE_FAVORITE.
     */
    public void refreshFavoriteRecipes() {
        if (getArguments() == null && pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getItem(1);
            if (FragmentUtils.isValid(fragment) && fragment instanceof SPMyRecipeFragment) {
                SPMyRecipeFragment recipeFragment = (SPMyRecipeFragment) fragment;
                recipeFragment.reloadFavorites();
            }
        }
    }

    /**
     * index selects the sub-page of the questions tab: 0 is treated as the user's questions, any
     * other value as the user's answers, and the cast follows that choice.
     */
    public void refreshQuestions(int index) {
        if (getArguments() == null && pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getItem(2);
            if (FragmentUtils.isValid(fragment) && fragment instanceof SPProfileQuestionFragment) {
                SPProfileQuestionFragment profileQuestionFragment = (SPProfileQuestionFragment) fragment;
                Fragment pageFragment = profileQuestionFragment.getPageFragment(index);
                if (FragmentUtils.isValid(pageFragment)) {
                    if (index == 0) {
                        SPMyQuestionFragment questionFragment = (SPMyQuestionFragment) pageFragment;
                        questionFragment.refresh();
                    } else {
                        SPMyAnswerFragment answerFragment = (SPMyAnswerFragment) pageFragment;
                        answerFragment.refresh();
                    }
                }
            }
        }
    }

    /**
     * Reloads drafts, which sit at sub-page 2 of the recipe tab on the own profile.
     */
    public void refreshDraftRecipes() {
        if (getArguments() == null && pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getItem(0);
            if (FragmentUtils.isValid(fragment) && fragment instanceof SPProfileRecipeFragment) {
                SPProfileRecipeFragment profileRecipeFragment = (SPProfileRecipeFragment) fragment;
                Fragment pageFragment = profileRecipeFragment.getPageFragment(2);
                if (FragmentUtils.isValid(pageFragment)) {
                    SPMyRecipeFragment recipeFragment = (SPMyRecipeFragment) pageFragment;
                    recipeFragment.reloadDrafts();
                }
            }
        }
    }

    /**
     * Reloads the user's own published recipes at sub-page 0 of the recipe tab.
     */
    public void refreshPublishedRecipes() {
        if (getArguments() == null && pagerAdapter != null) {
            Fragment fragment = pagerAdapter.getItem(0);
            if (FragmentUtils.isValid(fragment) && fragment instanceof SPProfileRecipeFragment) {
                SPProfileRecipeFragment profileRecipeFragment = (SPProfileRecipeFragment) fragment;
                Fragment pageFragment = profileRecipeFragment.getPageFragment(0);
                if (FragmentUtils.isValid(pageFragment)) {
                    SPMyRecipeFragment recipeFragment = (SPMyRecipeFragment) pageFragment;
                    recipeFragment.reloadMine();
                }
            }
        }
    }

    // fetches user info from server and renders page on UI
    private void loadUserInfo() {
        ApiClient.getInstance().getUserInfo(userId, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object response) {
                // The response is cast to UserInfoModel, so getUserInfo must deliver that type to
                // onSuccess.
                deliverResult((UserInfoModel) response);
            }

            protected void deliverResult(UserInfoModel result) {
                // A response without a user object leaves the header exactly as it was.
                if (result.user != null) {
                    final String avatarUrl = ImageUtils.getProfileAvatarUrl(result.user.userImage);
                    ImageUtils.loadAvatar(SPProfileFragment.this.getContext(), avatarUrl, avatarView);

                    // fit the blurred background to its container
                    blurView.getLayoutParams().height = ((View) blurView.getParent()).getHeight();
                    // The height is read from the parent's last layout pass, so the backdrop only
                    // matches the header once that parent has been measured.
                    ImageUtils.loadBlurImage(SPProfileFragment.this.getContext(), avatarUrl, blurView);

                    // remember the avatar of the logged-in user
                    String loggedInUserId = PreferenceHelper.getInstance().getString("uid");
                    // Caching the avatar only for the logged-in user is what lets
                    // showLocalUserInfo paint the header later without a request.
                    if (userId.equals(loggedInUserId)) {
                        PreferenceHelper.getInstance().putString("my_avatar", result.user.userImage);
                    }

                    nameView.setText(result.user.userName);
                    // Concatenating with an empty string turns the number into text;
                    // TextView.setText(int) would otherwise treat the value as a string resource
                    // id.
                    viewCountView.setText(result.user.userVisited + "");
                    favCountView.setText(result.user.shipuSavedByOthers + "");
                }
            }

            // On failure the header keeps whatever it showed before, for example the locally
            // cached values.
            @Override
            protected void onFailure(String code, String error) {
            }
        });
    }

    // show information from local preference if possible
    private void showLocalUserInfo() {
        // Reads the same "uid", "my_avatar" and "username" preferences that login and loadUserInfo
        // write; for any other user nothing changes.
        String loggedInUserId = PreferenceHelper.getInstance().getString("uid");
        // only show user information in the header layout if it is the logged-in user's profile
        if (userId.equals(loggedInUserId)) {
            String avatar = PreferenceHelper.getInstance().getString("my_avatar");
            String name = PreferenceHelper.getInstance().getString("username");

            nameView.setText(name);

            String url = ImageUtils.getProfileAvatarUrl(avatar);
            ImageUtils.loadAvatar(getContext(), url, avatarView);
            blurView.getLayoutParams().height = ((View) blurView.getParent()).getHeight();
            ImageUtils.loadBlurImage(getContext(), url, blurView);
        }
    }

    @Override
    public void onClick(View view) {
        // Each id is only wired when its button is relevant, for example notify and settings only
        // on the own profile and send and follow only for another user.
        int viewId = view.getId();

        if (viewId == R.id.back_btn) {
            // Pops this page, which open() added through FragmentUtils, off the host's fragment
            // stack.
            getFragmentManager().popBackStack();
        } else if (viewId == R.id.notify_btn) {
            final SPMessageFragment fragment = new SPMessageFragment();
            FragmentUtils.addFragment(getFragmentManager(), fragment);
        } else if (viewId == R.id.settings_btn) {
            final SPSettingsFragment fragment = new SPSettingsFragment();
            FragmentUtils.addFragment(getFragmentManager(), fragment);
        } else if (viewId == R.id.send_tv) {
            final SPSendNoteFragment sendNoteFragment = new SPSendNoteFragment();
            Bundle data = new Bundle();
            // The note page receives the profile's user id under the same "uid" key this fragment
            // reads.
            data.putString("uid", userId);
            sendNoteFragment.setArguments(data);

            FragmentUtils.addFragment(getFragmentManager(), sendNoteFragment);
        } else if (viewId == R.id.follow_btn) {
            // following requires a logged-in user
            LoginGuard.requireLogin(getActivity(), new LoginGuard.LoginCallback() {
                @Override
                public void onLoggedIn() {
                    // Runs only after LoginGuard confirms a login, so followUser never sends a
                    // request without one.
                    followUser();
                }
            });
        }
    }

    private void followUser() {
        // Shown before the request and dismissed on both the success and failure paths, so the
        // dialog cannot be left open.
        final LoadingDialog dialog = LoadingDialog.show(getActivity());
        ApiClient.getInstance().followUser(userId, new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object response) {
                deliverResult((BaseResponseModel) response);
            }

            protected void deliverResult(BaseResponseModel result) {
                LoadingDialog.dismiss(dialog);

                // Only the literal message "success" counts as a follow; any other message,
                // including an empty one replaced by a default text, is shown as a toast.
                if ("success".equals(result.msg)) {
                    ToastUtils.show("已关注");
                    followButton.setImageResource(R.mipmap.ic_followed);
                    // Disabling the button after success prevents a second follow request from the
                    // same page.
                    followButton.setEnabled(false);
                } else {
                    if (TextUtils.isEmpty(result.msg)) {
                        result.msg = "网络或者服务器错误";
                    }
                    ToastUtils.show(result.msg);
                }
            }

            @Override
            protected void onFailure(String code, String error) {
                LoadingDialog.dismiss(dialog);
            }
        });
    }

    @Override
    public void selectPage(int position) {
        // Called by the indicator when a tab is tapped; the pager's page change listener then
        // scrolls the indicator to match.
        viewPager.setCurrentItem(position);
    }

    /**
     * Inner class because it reads the outer userId, which must already be set when the
     * constructor runs.
     */
    private class ProfilePagerAdapter extends FragmentPagerAdapter {

        /**
         * Holds the three page fragments in tab order: recipes, favourites, questions.
         */
        public ArrayList<SPBaseFragment> fragments = new ArrayList<>();


        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);

            // another user's page shows only their recipes, the own page shows the recipe tabs
            String loggedInUserId = PreferenceHelper.getInstance().getString("uid");
            // Another user gets a single list of their own recipes; the own profile gets
            // SPProfileRecipeFragment, whose sub-pages the refresh methods address by index 0 to
            // 2.
            if (!userId.equals(loggedInUserId)) {
                SPMyRecipeFragment recipeFragment = new SPMyRecipeFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("type", SPMyRecipeFragment.TYPE_MINE);
                bundle.putString("uid", userId);
                recipeFragment.setArguments(bundle);
                fragments.add(recipeFragment);
            } else {
                SPProfileRecipeFragment profileRecipeFragment = new SPProfileRecipeFragment();
                Bundle recipeBundle = new Bundle();
                recipeBundle.putString("uid", userId);
                profileRecipeFragment.setArguments(recipeBundle);
                fragments.add(profileRecipeFragment);
            }

            SPMyRecipeFragment favRecipeFragment = new SPMyRecipeFragment();
            Bundle favBundle = new Bundle();
            favBundle.putInt("type", SPMyRecipeFragment.TYPE_FAVORITE);
            favBundle.putString("uid", userId);
            favRecipeFragment.setArguments(favBundle);
            fragments.add(favRecipeFragment);

            SPProfileQuestionFragment questionFragment = new SPProfileQuestionFragment();
            Bundle questionBundle = new Bundle();
            questionBundle.putString("uid", userId);
            questionFragment.setArguments(questionBundle);
            fragments.add(questionFragment);
        }

        @Override
        public int getCount() {
            // Fixed at three to match the fragments built in the constructor and the indicator
            // titles.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from SimpleViewPagerIndicator, so the adapter supplies none.
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt fragment rather than creating one, which is what allows the
            // outer class to call methods on these same instances.
            return fragments.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments.remove(position);
        }
    }

}
