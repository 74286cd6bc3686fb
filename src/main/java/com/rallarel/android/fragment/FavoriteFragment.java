/*
 * Lists favourite recipes read from RecipeDao through a FavoriteAdapter. Data is queried once when
 * the view is built, and again whenever reloadFavorites installs a fresh adapter. Item clicks and
 * long clicks go to listeners that receive this fragment.
 */
package com.rallarel.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rallarel.android.R;
import com.rallarel.android.adapter.FavoriteAdapter;
import com.rallarel.android.dao.RecipeDao;

import java.util.List;

public class FavoriteFragment  extends Fragment {

	/**
	 * Assigned in onCreateView; reloadFavorites needs it set, so it must not run before the view
	 * exists.
	 */
	ListView favoriteList;

	/**
	 * Builds a new adapter instead of updating the old one, so the list is redrawn from scratch.
	 */
	public final void reloadFavorites() {

		RecipeDao recipeDao = new RecipeDao(getActivity());

		List recipeModels = recipeDao.getFavorites();
		// Closed right after the query; the returned list is used after closing.
		recipeDao.close();

		FavoriteAdapter favoriteAdapter = new FavoriteAdapter(getActivity(), R.layout.simple_list_item1, recipeModels);
		favoriteList.setAdapter(favoriteAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_favorite, container, false);
		RecipeDao recipeDao = new RecipeDao(getActivity());

		List recipeModels = recipeDao.getFavorites();
		recipeDao.close();
		
		favoriteList = (ListView)vg.findViewById(R.id.favListView);
		FavoriteAdapter favoriteAdapter = new FavoriteAdapter(getActivity(), R.layout.simple_list_item1, recipeModels);
		favoriteList.setAdapter(favoriteAdapter);
		favoriteList.setOnItemClickListener(itemClickListener);
		favoriteList.setOnItemLongClickListener(itemLongClickListener);
		
		return vg;
	}


	/**
	 * Field initializers run at construction, so both listeners exist before onCreateView attaches
	 * them.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new FavoriteItemClickListener(FavoriteFragment.this);

	private AdapterView.OnItemLongClickListener itemLongClickListener = new FavoriteItemLongClickListener(FavoriteFragment.this);
}
