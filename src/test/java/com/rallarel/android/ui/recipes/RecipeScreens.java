/*
 * Static steps shared by the recipe and search tests, grouped as navigation, list gestures and
 * server seeding. shownRecipe waits until the top recipe detail shows a name, and back sends a
 * full Back key press and then idles so the back stack has popped. pullUp, loadingMore and
 * scrollToEnd drive the pull-to-refresh lists with synthetic touches or selection and read the
 * "正在加载..." text of the loading indicator. publishByNewCooks logs in a fresh user before each
 * publish, since publish posts as whoever is logged in, and clears the preferences at the end.
 */
package com.rallarel.android.ui.recipes;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.rallarel.android.R;
import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Steps shared by the recipe and search screen tests: the recipe screen, the back stack, the lists. */
public final class RecipeScreens {

    /**
     * Static helpers only; no instances.
     */
    private RecipeScreens() {
    }

    /** The recipe detail pushed last, once its recipe is shown. */
    public static SPRecipeDetailFragment shownRecipe(FragmentActivity activity) {
        SPRecipeDetailFragment detail = TestSupport.top(activity, SPRecipeDetailFragment.class);
        // A non-empty name is taken as the sign that the recipe has loaded.
        TestSupport.await("recipe shown", () -> TestSupport.text(detail, R.id.name_tv).length() > 0);
        return detail;
    }

    /** The phone's Back key. */
    public static void back(FragmentActivity activity) {
        // Both the down and the up event are sent, as for a real key press; the idle afterwards
        // lets the pop finish before the caller looks at the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle(100);
    }

    /**
     * Drags the list up at its end; true when that starts loading more (the indicator shows at
     * once, before any reply).
     */
    public static boolean pullUp(PullToRefreshBase<?> list) {
        // A drag at x=50 from y=400 up to y=100, 300 pixels over 100 ms, all stamped from the same
        // start time.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
        // Checked right after the gesture, before any server reply can arrive.
        return loadingMore(list);
    }

    /** Whether the list shows that it is loading more. */
    public static boolean loadingMore(PullToRefreshBase<?> list) {
        // For anything but a ListView, such as a grid, the whole widget is searched for the
        // loading text.
        View indicator = list;
        if (list.getRefreshableView() instanceof ListView) {
            // The list's footer row, which may not be laid out yet
            ListView view = (ListView) list.getRefreshableView();
            // The last adapter row, built fresh with a null convertView, is the footer, so the
            // check works even before layout.
            indicator = view.getAdapter().getView(view.getCount() - 1, null, view);
        }
        return TestSupport.texts(indicator).contains("正在加载...");
    }

    /** Scrolls the list to its last row, which loads the next page when there is one. */
    public static void scrollToEnd(PullToRefreshBase<?> list) {
        AbsListView view = (AbsListView) list.getRefreshableView();
        int headers = view instanceof ListView ? ((ListView) view).getHeaderViewsCount() : 0;
        // The selection skips the header rows: with 1 header and 20 rows it selects position 20,
        // the last data row.
        view.setSelection(headers + TestSupport.rowCount(list) - 1);
        TestSupport.idle(100);
    }

    /**
     * Publishes one recipe named "<name> <i>" for each of count new cooks (one recipe each, so
     * they all reach the leaderboard). Leaves the app logged out.
     */
    public static void publishByNewCooks(String name, int count) {
        for (int i = 0; i < count; i++) {
            // Cook i is named "厨师"+i and posts name+" "+i; for "饺子" and 21 this gives "饺子 0" to
            // "饺子 20".
            TestSupport.logInAsNewUser("厨师" + i);
            publish(name + " " + i, "面粉 200克", "1. 和面。\n2. 包好煮熟。");
        }
        // Clearing the preferences leaves the app logged out for the tests that follow.
        TestSupport.clearPrefs();
    }

    /** Publishes a recipe as the user logged in now. */
    public static void publish(String name, String material, String steps) {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("description", name + "的做法");
        params.put("material", material);
        params.put("steps", steps);
        // The call runs to its reply before returning; anything but "success" fails the test at
        // once.
        assertEquals("success", TestSupport.call((ApiCallback<BaseResponseModel> cb) -> ApiClient.getInstance().createRecipe(params, cb)).msg);
    }
}
