package com.rallarel.android.ui.recipes;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Steps shared by the recipe and search screen tests: the main screen, the back stack, the lists. */
public final class RecipeScreens {

    private RecipeScreens() {
    }

    /** The main screen as the guide or splash opens it, with its first loads run. */
    public static SPMainActivity startMain() {
        SPMainActivity main = Robolectric.buildActivity(SPMainActivity.class).setup().get();
        TestSupport.idle(100);
        return main;
    }

    /** The screen pushed last with FragmentUtils.addFragment, which must be of the given class. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T top(FragmentActivity activity, Class<T> expected) {
        TestSupport.idle(100);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(expected.getName());
        assertTrue(expected.getSimpleName() + " is not shown", fragment != null && fragment.isResumed());
        int count = activity.getSupportFragmentManager().getBackStackEntryCount();
        assertEquals(expected.getName(), activity.getSupportFragmentManager().getBackStackEntryAt(count - 1).getName());
        return (T) fragment;
    }

    /** The recipe detail pushed last, once its recipe is shown. */
    public static SPRecipeDetailFragment shownRecipe(FragmentActivity activity) {
        SPRecipeDetailFragment detail = top(activity, SPRecipeDetailFragment.class);
        TestSupport.await("recipe shown", () -> ((TextView) detail.getView().findViewById(R.id.name_tv)).length() > 0);
        return detail;
    }

    /** The phone's Back key. */
    public static void back(FragmentActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle(100);
    }

    /** Drags the list down from its top, far enough to refresh, and waits for the reload. */
    public static void pullDown(PullToRefreshBase<?> list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
        assertTrue("no refresh started", TestSupport.texts(list).contains("正在刷新..."));
        TestSupport.await("refresh", () -> !TestSupport.texts(list).contains("正在刷新..."));
    }

    /**
     * Drags the list up at its end; true when that starts loading more (the indicator shows at
     * once, before any reply).
     */
    public static boolean pullUp(PullToRefreshBase<?> list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
        return loadingMore(list);
    }

    /** Whether the list shows that it is loading more. */
    public static boolean loadingMore(PullToRefreshBase<?> list) {
        View indicator = list;
        if (list.getRefreshableView() instanceof ListView) {
            // The list's footer row, which may not be laid out yet
            ListView view = (ListView) list.getRefreshableView();
            indicator = view.getAdapter().getView(view.getCount() - 1, null, view);
        }
        return TestSupport.texts(indicator).contains("正在加载...");
    }

    /** Scrolls the list to its last row, which loads the next page when there is one. */
    public static void scrollToEnd(PullToRefreshBase<?> list) {
        AbsListView view = (AbsListView) list.getRefreshableView();
        int headers = view instanceof ListView ? ((ListView) view).getHeaderViewsCount() : 0;
        view.setSelection(headers + rows(list) - 1);
        TestSupport.idle(100);
    }

    /** Rows of a list or grid with the pull indicators left out. */
    public static int rows(PullToRefreshBase<?> list) {
        AbsListView view = (AbsListView) list.getRefreshableView();
        return view instanceof ListView
                ? view.getAdapter().getCount() - ((ListView) view).getHeaderViewsCount() - ((ListView) view).getFooterViewsCount()
                : view.getAdapter().getCount();
    }

    /**
     * Publishes one recipe named "<name> <i>" for each of count new cooks (one recipe each, so
     * they all reach the leaderboard). Leaves the app logged out.
     */
    public static void publishByNewCooks(String name, int count) {
        for (int i = 0; i < count; i++) {
            TestSupport.logInAsNewUser("厨师" + i);
            publish(name + " " + i, "面粉 200克", "1. 和面。\n2. 包好煮熟。");
        }
        TestSupport.clearPrefs();
    }

    /** Publishes a recipe as the user logged in now. */
    public static void publish(String name, String material, String steps) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("description", name + "的做法");
        params.put("material", material);
        params.put("steps", steps);
        final BaseResponseModel[] reply = new BaseResponseModel[1];
        ApiClient.getInstance().createRecipe(params, new ApiCallback<BaseResponseModel>(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onSuccess(BaseResponseModel result) {
                reply[0] = result;
            }
        });
        TestSupport.await("recipe published", () -> reply[0] != null);
        assertEquals("success", reply[0].msg);
    }
}
