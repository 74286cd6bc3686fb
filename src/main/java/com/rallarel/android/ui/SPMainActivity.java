/*
 * Hosts the app's five bottom tabs and switches their content by hand. The TabHost supplies only
 * the indicator row, while each tab's fragment lives in its own container view (tab_1, tab_2,
 * tab_4, tab_5), and switchTab toggles their visibility. Tab taps are routed through switchTab,
 * which adds a missing fragment lazily, sends the publish and profile tabs through LoginGuard, and
 * keeps the TabHost's current index in step. onResume reloads home and question data at most about
 * once a minute. A static MainHandler lets other screens ask the profile fragment to refresh.
 */
package com.rallarel.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.umeng.socialize.UMShareAPI;
import com.rallarel.android.R;
import com.rallarel.android.ui.base.SPBaseActivity;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.login.LoginGuard;
import com.rallarel.android.ui.tabs.SPCategoryFragment;
import com.rallarel.android.ui.tabs.SPHomeFragment;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.tabs.SPQuestionFragment;
import com.rallarel.android.ui.upload.SPUploadStartFragment;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.RequestCodes;

import java.lang.ref.WeakReference;

public class SPMainActivity extends SPBaseActivity {

    /**
     * Provides only the tab indicator row; each tab's content is an empty placeholder from
     * TabViewFactory.
     */
    private TabHost tabHost;
    /**
     * Static so messages can be posted without a reference to the activity; each onCreate replaces
     * it with a handler for the newest instance.
     */
    public static MainHandler handler;
    /**
     * Seconds since the epoch of the last timed refresh; 0 means no baseline has been recorded
     * yet.
     */
    private long lastRefreshTime;

    /**
     * Each tag names a tab spec, is stored on its indicator view for tabClickListener, and is the
     * fragment tag used with findFragmentByTag.
     */
    public static final String HOME_TAB ="home";
    public static final String CATEGORY_TAB ="category";
    public static final String NEW_TAB ="new";
    public static final String QUESTION_TAB ="question";
    public static final String PROFILE_TAB ="profile";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sp_activity_main);

        this.lastRefreshTime = 0;
        tabHost = (TabHost) this.findViewById(android.R.id.tabhost);

        // Tabs must exist before switchTab runs, since it calls tabHost.setCurrentTab by index.
        this.setupTabs();

        // No profile fragment is added here. switchTab creates it after login. A recreated
        // activity gets its fragments back from the saved state.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.tab_1, new SPHomeFragment(), HOME_TAB);
            fragmentTransaction.add(R.id.tab_2, new SPCategoryFragment(), CATEGORY_TAB);
            fragmentTransaction.add(R.id.tab_4, new SPQuestionFragment(), QUESTION_TAB);
            fragmentTransaction.commitAllowingStateLoss();
        }

        this.handler = new MainHandler(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        if(FragmentUtils.homeNeedsRefresh){
            // Cleared before reloading so one request from elsewhere triggers only one leaderboard
            // load.
            FragmentUtils.homeNeedsRefresh = false;

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(HOME_TAB);
            if (FragmentUtils.isActive(fragment)) {
                ((SPHomeFragment)fragment).loadLeaderboard(false);
            }
        }

        // The first resume only records a baseline time and reloads nothing.
        if (isRefreshDue()) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(HOME_TAB);
            if (FragmentUtils.isActive(fragment)) {
                ((SPHomeFragment)fragment).loadHomeData(false);
            }

            fragment = getSupportFragmentManager().findFragmentByTag(QUESTION_TAB);
            if (FragmentUtils.isActive(fragment)) {
                ((SPQuestionFragment) fragment).loadQuestions();
            }
        }
    }

    /**
     * Works in whole seconds. The first call stores the current time and returns false. Later
     * calls return true and reset the baseline only once more than 60 seconds have passed.
     * Example: with baseline 1000, a call at 1060 returns false and keeps 1000, while a call at
     * 1061 returns true and stores 1061.
     */
    private boolean isRefreshDue(){

        long currentTime = System.currentTimeMillis()/1000;

        if (this.lastRefreshTime == 0) {
            this.lastRefreshTime = currentTime;
            return false;
        }

        if (currentTime-this.lastRefreshTime > 60) {
            this.lastRefreshTime = currentTime;
            return true;
        }

        return false;
    }


    /**
     * Tab order here fixes the indices used by switchTab: 0 home, 1 category, 2 new, 3 question, 4
     * profile.
     */
    private void setupTabs() {
        tabHost.setup();

        tabHost.addTab(createTabSpec(HOME_TAB, R.string.tab_home, R.drawable.sp_tab_home_selector));
        tabHost.addTab(createTabSpec(CATEGORY_TAB, R.string.tab_category, R.drawable.sp_tab_category_selector));
        tabHost.addTab(createTabSpec(NEW_TAB, R.string.tab_home, R.drawable.sp_tab_new_selector));
        tabHost.addTab(createTabSpec(QUESTION_TAB, R.string.tab_question, R.drawable.sp_tab_question_selector));
        tabHost.addTab(createTabSpec(PROFILE_TAB, R.string.tab_profile, R.drawable.sp_tab_profile_selector));

        // Replaces the click handling the TabWidget sets on each indicator, so tapping a tab never
        // changes the TabHost on its own. All changes go through switchTab, which may first
        // require login.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setOnClickListener(tabClickListener);
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String type = (String) v.getTag();
            switchTab(type);
        }
    };

    /**
     * Pops one back-stack entry, shows the home tab and reloads its leaderboard. It then removes
     * the profile fragment, so the next profile visit builds a fresh one after the login check.
     */
    public void returnToHome() {
        getSupportFragmentManager().popBackStack();

        switchTab(HOME_TAB);

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(HOME_TAB);
        if (fragment != null) {
            ((SPHomeFragment)fragment).loadLeaderboard(false);
        }

        fragment = getSupportFragmentManager().findFragmentByTag(PROFILE_TAB);
        if (fragment != null) {
            FragmentUtils.removeFragment(getSupportFragmentManager(), fragment);
        }
    }

    /**
     * Adds the named tab's fragment to its container if the manager has none with that tag, then
     * shows that container, hides the others and sets the matching current tab. The publish tab
     * never switches; after login it opens the upload screen for result 1120. Any name not matched
     * earlier, including PROFILE_TAB, takes the profile path, which adds and shows the profile
     * only after login.
     */
    public void switchTab(final String tabName) {
        // Home's container is the default, since the home branch does not set it.
        int viewResId = R.id.tab_1;

        final FragmentManager manager = getSupportFragmentManager();
        // Looked up once here; the profile callback below tests this same captured value when
        // login completes.
        final Fragment fragment = manager.findFragmentByTag(tabName);
        if (tabName.equalsIgnoreCase(HOME_TAB)) {
            if (fragment == null) {
                manager.beginTransaction().add(R.id.tab_1, new SPHomeFragment(), HOME_TAB).commitAllowingStateLoss();
            }
        } else if (tabName.equalsIgnoreCase(CATEGORY_TAB)) {
            if (fragment == null) {
                manager.beginTransaction().add(R.id.tab_2, new SPCategoryFragment(), CATEGORY_TAB).commitAllowingStateLoss();
            }
            viewResId = R.id.tab_2;
        } else if (tabName.equalsIgnoreCase(NEW_TAB)) {
            LoginGuard.requireLogin(this, new LoginGuard.LoginCallback() {
                @Override
                public void onLoggedIn() {
                    // Request code 1120 is matched in onActivityResult, which refreshes the
                    // profile's published list on success.
                    SPCommonActivity.startForResult(SPMainActivity.this, 1120, SPUploadStartFragment.class, null);
                }
            });

            return;
        } else if (tabName.equalsIgnoreCase(QUESTION_TAB)) {
            if (fragment == null) {
                manager.beginTransaction().add(R.id.tab_4, new SPQuestionFragment(), QUESTION_TAB).commitAllowingStateLoss();
            }
            viewResId = R.id.tab_4;
        } else {
            LoginGuard.requireLogin(this, new LoginGuard.LoginCallback() {
                @Override
                public void onLoggedIn() {
                    if (fragment == null) {
                        manager.beginTransaction().add(R.id.tab_5, new SPProfileFragment(), PROFILE_TAB).commitAllowingStateLoss();
                    }

                    // Same index layout as the tabs: position 4 is the profile, so
                    // setCurrentTab(4) is called and the other containers are hidden.
                    int[] resIds = { R.id.tab_1, R.id.tab_2, 0, R.id.tab_4, R.id.tab_5 };
                    for (int i = 0; i < resIds.length; i++) {
                        int id = resIds[i];

                        // index 2 is the publish tab, which has no content view
                        if (i != 2) {
                            if (id == R.id.tab_5) {
                                findViewById(id).setVisibility(View.VISIBLE);
                                tabHost.setCurrentTab(i);
                            } else {
                                findViewById(id).setVisibility(View.GONE);
                            }
                        }
                    }

                }
            });

            return;
        }

        // Array positions match tab indices from setupTabs, so the position whose ID equals
        // viewResId becomes the current tab. For the question tab, tab_4 sits at position 3,
        // giving setCurrentTab(3).
        int[] resIds = {R.id.tab_1, R.id.tab_2, 0, R.id.tab_4, R.id.tab_5};
        for (int i = 0; i < resIds.length; i++) {
            int id = resIds[i];

            // index 2 is the publish tab, which has no content view
            if (i != 2) {
                if (id == viewResId) {
                    findViewById(id).setVisibility(View.VISIBLE);
                    this.tabHost.setCurrentTab(i);
                } else {
                    findViewById(id).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Builds a custom indicator one fifth of the screen width wide, for example 216 px each on a
     * 1080 px display, with empty content from TabViewFactory.
     */
    private TabHost.TabSpec createTabSpec(String tag, int title, int iconResId) {
        // Inflating against the tabs container without attaching gives the view LinearLayout
        // parameters, which the cast below expects.
        View view = LayoutInflater.from(this).inflate(R.layout.sp_layout_tab_item, (ViewGroup) findViewById(android.R.id.tabs), false);
        view.setTag(tag);

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels / 5;
        LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        llParams.width = width;

        view.setLayoutParams(llParams);

        ImageView icon = (ImageView) view.findViewById(R.id.img_of_tab);
        // The publish tab shows only a 40 dp square icon and no title, even though setupTabs
        // passes it a title string.
        if (tag.equalsIgnoreCase(NEW_TAB)) {
            view.findViewById(R.id.text).setVisibility(View.GONE);
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) icon.getLayoutParams();
            rlParams.width = DeviceUtils.dpToPx(40.0f);
            rlParams.height = DeviceUtils.dpToPx(40.0f);
            icon.setLayoutParams(rlParams);
        } else {
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(title);
        }

        icon.setImageResource(iconResId);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(view);
        // Content is a blank view; the visible content is the tab_N containers that switchTab
        // shows and hides.
        tabSpec.setContent(new TabViewFactory(this));
        return tabSpec;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded for every request so the share SDK receives the results of its own screens.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

        // Published recipes are refreshed only after a successful return from the upload screen
        // opened in switchTab, and only if the profile fragment is active.
        if (requestCode == 1120
                && resultCode == RESULT_OK) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(PROFILE_TAB);
            if (FragmentUtils.isActive(fragment)) {
                ((SPProfileFragment) fragment).refreshPublishedRecipes();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UMShareAPI.get(this).release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }

    /**
     * Gives TabHost the content view each tab spec requires; every tab gets a new empty View.
     */
    public static class TabViewFactory implements TabHost.TabContentFactory {

        private Context context;

        public TabViewFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            return new View(context);
        }
    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive. Messages arriving after
     * it is collected or while it is finishing are dropped.
     */
    public static class MainHandler extends Handler {

        WeakReference<SPMainActivity> activityRef;

        MainHandler(SPMainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SPMainActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Each message code triggers one refresh on the profile fragment, and only when that
            // fragment is active. Favorites and drafts have their own refreshes. For questions,
            // asked questions use 0 and answered questions or changed answers use 1.
            if (msg.what == RequestCodes.RECIPE_FAVORITED) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(PROFILE_TAB);
                if (FragmentUtils.isActive(fragment)) {
                    ((SPProfileFragment)fragment).refreshFavoriteRecipes();
                }
            } else if (msg.what == RequestCodes.QUESTION_ASKED) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(PROFILE_TAB);
                if (FragmentUtils.isActive(fragment)) {
                    ((SPProfileFragment)fragment).refreshQuestions(0);
                }
            } else if (msg.what == RequestCodes.QUESTION_ANSWERED) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(PROFILE_TAB);
                if (FragmentUtils.isActive(fragment)) {
                    ((SPProfileFragment)fragment).refreshQuestions(1);
                }
            } else if (msg.what == RequestCodes.DRAFTS_CHANGED) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(PROFILE_TAB);
                if (FragmentUtils.isActive(fragment)) {
                    ((SPProfileFragment)fragment).refreshDraftRecipes();
                }
            } else if (msg.what == RequestCodes.ANSWERS_CHANGED) {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(PROFILE_TAB);
                if (FragmentUtils.isActive(fragment)) {
                    ((SPProfileFragment)fragment).refreshQuestions(1);
                }
            }
        }
    }
}
