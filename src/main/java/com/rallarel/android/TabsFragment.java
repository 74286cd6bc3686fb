/*
 * Hosts a five-tab TabHost whose tabs map, in the order they are added, to the indices 0 to 4 kept
 * in currentTab. Each tab change sets currentTab first and then calls showTabFragment, which
 * clears the back stack and either creates the fragment for that index in the tab's container
 * under the tab's tag, or, if one with that tag exists and is visible, asks it to reload its data.
 * The instance is retained, so currentTab outlives recreation and onActivityCreated reselects the
 * same tab.
 */
package com.rallarel.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.rallarel.android.fragment.FavoriteFragment;
import com.rallarel.android.fragment.HomeFragment;
import com.rallarel.android.fragment.MoreFragment;
import com.rallarel.android.fragment.SuggestFragment;
import com.rallarel.android.ui.searches.SPSearchFragment;

/**
 * Switches between the tabs of a TabHost through fragments.
 */
public class TabsFragment extends Fragment implements TabHost.OnTabChangeListener {
	/**
	 * Rebuilt in every onCreateView, so it is non-null only once a view exists.
	 */
	private TabHost tabHost;
	/**
	 * Index 0 to 4 of the selected tab; showTabFragment decides which fragment to build from this
	 * rather than from the tag, so the two must agree.
	 */
	private int currentTab = 0;
	private View rootView;
	
    /**
     * Inflates a custom indicator with the tab bar as parent but not attached, so it gets the
     * parent's layout params; rootView must already be set.
     */
    private TabHost.TabSpec buildTab(String tag, int labelId, int iconId, int tabContentId){

		Log.d("FragmentTabs", "buildTab(): tag=" + tag);

		View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab,
				(ViewGroup) rootView.findViewById(android.R.id.tabs), false);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Five tabs share the screen width, e.g. 1080 px gives 216 px per indicator.
		int width = dm.widthPixels/5;
		// The cast relies on the tab bar being a LinearLayout-based TabWidget.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) indicator.getLayoutParams();
		lp.width = width;
		indicator.setLayoutParams(lp);
		TextView title = (TextView) indicator.findViewById(R.id.text);
		title.setText(labelId);
		ImageView icon = (ImageView) indicator.findViewById(R.id.img_of_tab);
		icon.setImageResource(iconId);

		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(tabContentId);
		return tabSpec;
	}


	/**显示指定标签对应的Fragment*/
	private void showTabFragment(String tabName,int layoutId){
		/**得到fragment管理器*/
		FragmentManager fm = getFragmentManager();
		/**清空回退栈*/
		fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		/**通过标签查找Fragment是否已经存在*/
		Fragment fragment = fm.findFragmentByTag(tabName);
		/**如果不存在*/
		if(null == fragment){
			// Reached only when no fragment carries this tag yet; the index picks the type, and
			// any index above 3 falls through to MoreFragment.
			if(currentTab == 0){
				fragment = new HomeFragment();
			}
			else if(currentTab == 1){
				fragment = new SPSearchFragment();
			}else if(currentTab == 2){
				fragment = new FavoriteFragment();
			}else if(currentTab == 3){
				fragment = new SuggestFragment();
			}else {
				fragment = new MoreFragment();
			}
			/**开启一份事物*/
			fm.beginTransaction()
					.replace(layoutId, fragment, tabName)
					.commit();

		}
		/**如果已经存在*/
		else {

			// An existing fragment is only refreshed, and only when visible; search and more have
			// no refresh, and each cast assumes the tag was created for that type.
			if(currentTab == 0){
				HomeFragment hf = (HomeFragment)fm.findFragmentByTag(tabName);
				if(hf.isVisible()){
					hf.loadHistory();
				}
			}else if(currentTab == 2){
				FavoriteFragment ff =(FavoriteFragment) fm.findFragmentByTag(tabName);
				if(ff.isVisible()){
					ff.reloadFavorites();
				}
			}else if(currentTab == 3){
				SuggestFragment sf =(SuggestFragment) fm.findFragmentByTag(tabName);
				if(sf.isVisible()){
					sf.reloadSuggestions();
				}
			}
		}


	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root params are not applied here.
		rootView = inflater.inflate(R.layout.tabs_fragment, null);
		tabHost = (TabHost)rootView.findViewById(android.R.id.tabhost);
		tabHost.setup();
		// The order of these calls fixes the indices 0 to 4 that onTabChanged assigns to each tag.
		tabHost.addTab(buildTab("home", R.string.tab_home, R.drawable.tab_home, R.id.tab_1));
		tabHost.addTab(buildTab("search", R.string.tab_search, R.drawable.tab_search, R.id.tab_2));
		tabHost.addTab(buildTab("favorites", R.string.tab_favorites, R.drawable.tab_favo, R.id.tab_3));
		tabHost.addTab(buildTab("suggest", R.string.tab_suggest, R.drawable.tab_suggest, R.id.tab_4));
		tabHost.addTab(buildTab("more", R.string.tab_more, R.drawable.tab_more, R.id.tab_5));
		return rootView;
	}

	@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Keeps currentTab across configuration changes, since the fragment object survives
			// while its view is rebuilt.
			setRetainInstance(true);
			tabHost.setOnTabChangedListener(this);
			// Selecting the already current tab does not fire onTabChanged, so the home fragment
			// is shown explicitly below; a retained other tab is shown by onTabChanged.
			tabHost.setCurrentTab(currentTab);
			/**显示出第一个Fragment*/
			if (currentTab == 0) showTabFragment("home", R.id.tab_1);
		}

	@Override
	public void onTabChanged(String tabId) {
		Log.d("FragmentTabs", "onTabChanged(): tabId=" + tabId);
		if ("home".equals(tabId)) {
			currentTab = 0;
			showTabFragment(tabId, R.id.tab_1);
		}
		else if ("search".equals(tabId)) {
			currentTab =1;
			showTabFragment(tabId, R.id.tab_2);
		}
		else if ("favorites".equals(tabId)) {
			currentTab = 2;
			showTabFragment(tabId, R.id.tab_3);
		} else if ("suggest".equals(tabId)) {
			currentTab = 3;
			showTabFragment(tabId, R.id.tab_4);
		}else if ("more".equals(tabId)) {
			currentTab = 4;
			showTabFragment(tabId, R.id.tab_5);
		}
	}
}
