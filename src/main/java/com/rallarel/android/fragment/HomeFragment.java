/*
 * Builds the home screen: a paged carousel of recommended recipes, with indicator dots, whose ids
 * come as a comma-separated string from shared preferences, and a row of up to four recently
 * viewed recipes from RecipeDao. Images are decoded from the cache path when that file exists,
 * otherwise fetched by ImageLoadTask. A loader started in onCreate runs RecommendLoader; a result
 * of 0 rebuilds the carousel, and any other result shows a retry view if one was built because no
 * ids were cached. Every clickable view shares one listener and is told apart by its tag: 300 and
 * up for pages, 100 and up for history items, 201 for more and 202 for retry.
 */
package com.rallarel.android.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.adapter.RecommendPageChangeListener;
import com.rallarel.android.adapter.ViewPageAdapter;
import com.rallarel.android.dao.RecipeDao;
import com.rallarel.android.model.Recipe;
import com.rallarel.android.task.ImageLoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment implements LoaderManager.LoaderCallbacks {
	/**
	 * Kept from onCreateView for use when the views are rebuilt later.
	 */
	private LayoutInflater inflater;
	private ViewGroup pageIndicator;
	private ViewPager recommendPager;
	private LinearLayout historyLayout;
	private TextView tipText;
	private Button moreButton;
	ProgressBar loadingBar;
	List historyItems;
	View errorView = null;

	/**
	 * Stays null until a non-empty id string is found; onCreateView uses null to decide whether to
	 * build the retry view.
	 */
	String[] recommendIds = null;
	private android.view.View.OnClickListener clickListener = new HomeClickListener(HomeFragment.this);

	/**
	 * 读取推荐菜谱并显示
	 */
	private void loadRecommendations() {
		// Clearing both first lets repeated calls replace the pages and dots rather than adding to
		// them.
		recommendPager.removeAllViews();
		pageIndicator.removeAllViews();
		SharedPreferences recommendIdPerferences = getActivity().getSharedPreferences("rallarel", Context.MODE_PRIVATE);
		// The key is spelled as stored; reading a different spelling would always yield null.
		String ids = recommendIdPerferences.getString("recommedIds", null);



		// On an empty result the old views are already cleared and recommendIds is left as it was.
		if (null == ids || ids.length() <= 0) {
			return ;
		}
		// For example "12,7,30" gives three pages and three dots; each part must parse as an int
		// or parseInt throws.
		recommendIds = ids.split(",");
		/**显示推荐菜谱*/
		RecipeDao rd = new RecipeDao(getActivity());
		ArrayList pageLayouts = new ArrayList();

		for (int i = 0,isize = recommendIds.length; i < isize; i++) {
			View pageView = inflater.inflate(R.layout.recommend_layout, null, false);
			pageView.setOnClickListener(clickListener);
			// Page tags start at 300, e.g. the third page is 302.
			pageView.setTag(i + 300);
			Recipe rm = rd.getRecipe(Integer.parseInt(recommendIds[i]));
			((TextView) pageView.findViewById(R.id.recommendMenuText)).setText(rm.title);
			ImageView imgview = (ImageView) pageView.findViewById(R.id.recommendMenuImg);
			// Tag i+1 is also passed to ImageLoadTask, tying the download to this view.
			imgview.setTag(i + 1);
			String img = rm.coverImage;
			/**如果存在缓存*/
			String bitMapPath = RecipeDao.getImageCachePath(img);
			File tempFile = new File(bitMapPath);
			if (tempFile.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(bitMapPath);
				// Cover images are transformed after decoding; history thumbnails are not.
				bm = RecipeDao.transformBitmap(bm);
				imgview.setImageBitmap(bm);
			}/**文件不存在，请求网络*/
			else {
				new ImageLoadTask(imgview,i+1,true).execute(img);
			}
			pageLayouts.add(pageView);
		}
		rd.close();

		// Fixed 7x7 px dots with 5 px side margins, shared by every dot.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(7, 7);
		params.leftMargin = 5;
		params.rightMargin = 5;

		/**创建小圆点ImageView*/
		ArrayList dots = new ArrayList();
		for (int i = 0; i < recommendIds.length; i++) {
			ImageView iv = new ImageView(pageIndicator.getContext());
			iv.setLayoutParams(params);
			dots.add(iv);
			/**初始化选中第一个*/
			if (i == 0) {
				iv.setBackgroundResource(R.drawable.dot_hl);
			} else {
				iv.setBackgroundResource(R.drawable.dot_normal);
			}
			pageIndicator.addView(iv);
		}
		recommendPager.setAdapter(new ViewPageAdapter(pageLayouts));
		recommendPager.setOnPageChangeListener(new RecommendPageChangeListener(dots));
	}

	/**
	 * 刷新历史记录部分
	 */
	public final void loadHistory() {
		// At most four items are shown, one per quarter of the screen width.
		int maxShowHistory = 4;
		historyLayout.removeAllViews();
		/**获取屏幕参数*/
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		RecipeDao rd = new RecipeDao(getActivity());
		historyItems = rd.getHistory();
		int total = historyItems.size();
		rd.close();
		// The more button is only ever made visible here, never hidden again.
		if(total > maxShowHistory) {
			moreButton.setVisibility(View.VISIBLE);
		}

		if(total > 0) {
			tipText.setVisibility(View.GONE);
		}else {
			// removeAllViews above also detaches tipText if it sits in this layout, so it is
			// re-added when there is no history.
			historyLayout.addView(tipText);
		}
		int width = dm.widthPixels;

		// E.g. 1080 px wide at density 3 gives 270 px width and 270 + 48 = 318 px height, room for
		// the caption.
		int itemSize = width / 4;

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.width = itemSize;
		lp.height = (int)(itemSize + 16 * dm.density);
		// Walks the whole list but builds views only for the first four.
		for (int j = 0; j < total; j++) {
			if (j < maxShowHistory) {
				Recipe tempRm = (Recipe) historyItems.get(j);
				LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.img_text_item, null, false);
				linearLayout.setLayoutParams(lp);
				// History tags start at 100, e.g. the second item is 101.
				linearLayout.setTag(j + 100);
				linearLayout.setOnClickListener(clickListener);

				ImageView imageView = (ImageView) linearLayout.findViewById(R.id.imgItem);
				imageView.setTag(j + 1);
				/**如果存在缓存*/
				String bitMapPath = RecipeDao.getImageCachePath(tempRm.thumbnail);
				File tempFile = new File(bitMapPath);
				if (tempFile.exists()) {
					Bitmap bm = BitmapFactory.decodeFile(bitMapPath);
					imageView.setImageBitmap(bm);
				}/**文件不存在，请求网络*/
				else {
					// Clears any earlier image before the download fills it in.
					imageView.setImageBitmap(null);
					new ImageLoadTask(imageView,j+1,false).execute(tempRm.thumbnail);
				}

				TextView textView = (TextView) linearLayout.findViewById(R.id.textItem);
				textView.setText(tempRm.title);
				textView.setTextSize(14);
				historyLayout.addView(linearLayout);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loader id 0 and no arguments; onLoadFinished uses loadingBar, which only exists once
		// onCreateView has run.
		getLoaderManager().initLoader(0, null, HomeFragment.this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.inflater = inflater;
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);
		ViewGroup rl = (ViewGroup)vg.findViewById(R.id.layout);
		recommendPager = (ViewPager) vg.findViewById(R.id.recommendPages);
		pageIndicator = (ViewGroup) vg.findViewById(R.id.pageControl);
		// Must run after recommendIds' null state is checked below; it reads cached ids before the
		// loader finishes.
		loadRecommendations();
		/**推荐菜谱高度为宽度的3/4*/
		int pagerHeight = (int)(dm.widthPixels * 3/4.0f);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) recommendPager.getLayoutParams();
		lp.width = dm.widthPixels;
		lp.height = pagerHeight;
		recommendPager.setLayoutParams(lp);
		loadingBar = new ProgressBar(getActivity());
		RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		centerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		centerParams.topMargin = pagerHeight/2;
		loadingBar.setLayoutParams(centerParams);
		rl.addView(loadingBar);
		/**出错，显示刷新部分*/
		if(null == recommendIds){
			errorView = inflater.inflate(R.layout.network_error,null,false);
			centerParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			centerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			centerParams.topMargin = pagerHeight/2;
			errorView.setLayoutParams(centerParams);
			rl.addView(errorView);
			errorView.setVisibility(View.GONE);
			Button retryBtn = (Button)errorView.findViewById(R.id.retryBtn);
			retryBtn.setTag(Integer.valueOf(202));
			retryBtn.setOnClickListener(clickListener);
		}
		// These views must be assigned before loadHistory, which uses all three.
		moreButton = (Button)vg.findViewById(R.id.moreButton);
		moreButton.setTag(201);
		moreButton.setOnClickListener(clickListener);
		tipText = (TextView)vg.findViewById(R.id.textTip);

		historyLayout = ((LinearLayout)vg.findViewById(R.id.historyItems));

		loadHistory();
		return vg;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader loader = new RecommendLoader(HomeFragment.this,getActivity());
		// Starts the background work at once each time a loader is created.
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// RecommendLoader must deliver an Integer, or this cast fails.
		Integer result = (Integer)data;
		loadingBar.setVisibility(View.GONE);
		// 0 means new ids were stored, so the carousel is rebuilt from preferences.
		if(result.intValue() == 0){
			loadRecommendations();
		}else{
			if(null != errorView){
				errorView.setVisibility(View.VISIBLE);

			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
	}
}
