/*
 * Turns ApiClient's callback-style getHomeData call into a blocking load. The background thread
 * waits on a latch until one of the callbacks runs, then returns the result that callback left.
 */
package com.rallarel.android.fragment;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.rallarel.android.dao.RecipeDao;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.HomeDataModel;

import java.util.concurrent.CountDownLatch;

/**
 * Fetches the recommended recipes (the home data's banner) and stores them through RecipeDao.
 * The result is 0 on success and 1 on failure, as HomeFragment.onLoadFinished reads it.
 */
public class RecommendLoader extends AsyncTaskLoader<Integer> {

    /** The fragment receives the result through its LoaderCallbacks, so only the context is kept. */
    public RecommendLoader(HomeFragment fragment, Context context) {
        super(context);
    }

    @Override
    public Integer loadInBackground() {
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the callback write the result; it starts at 1, so any path that
        // skips onSuccess reports failure.
        final int[] result = {1};
        // ApiClient answers on the main thread, while this runs on the loader's own thread.
        ApiClient.getInstance().getHomeData(new ApiCallback<HomeDataModel>(getContext()) {
            @Override
            protected void onSuccess(HomeDataModel data) {
                RecipeDao recipeDao = new RecipeDao(getContext());
                recipeDao.saveRecommendations(data.banner);
                recipeDao.close();
                result[0] = 0;
                // countDown comes after the write, and the latch makes that write visible to the
                // thread returning from await.
                done.countDown();
            }

            @Override
            protected void onFailure(String code, String msg) {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // An interrupted wait reports failure even if the call later succeeds.
            return 1;
        }
        return result[0];
    }
}
