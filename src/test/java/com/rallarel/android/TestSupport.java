/*
 * Static helpers shared by the screen tests, grouped as set-up, calls to the replacement server,
 * activity hand-offs, fragment lookups, view searches and list gestures. Most steps drive the
 * Robolectric main looper by hand, because Retrofit replies and posted work only land when it
 * runs, so await and idle follow almost every action. Login state lives in PreferenceHelper under
 * the keys in PREF_KEYS and is swapped directly to act as other users. follow records each built
 * activity's controller and request code in weak maps, which leave and returnResult read back.
 */
package com.rallarel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.external.imagepicker.MultiImageSelectorActivity;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.SPIApi;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.LoginResponseModel;
import com.rallarel.android.models.api.model.QuestionIndexModel;
import com.rallarel.android.models.api.model.RecipeListModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.login.LoginGuard;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshBase;
import com.rallarel.android.ui.widgets.pulltorefresh.PullToRefreshListView;
import com.rallarel.android.utils.PreferenceHelper;
import com.rallarel.android.utils.StringUtils;
import com.rallarel.server.RecipeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the app's tests: the replacement server, the main looper, login state, data made
 * through the API and the screens. The screen tests extend it: the server starts before the class
 * and each test starts logged out.
 */
public abstract class TestSupport {

    /**
     * Only these keys are cleared before each test; a key missing here carries over from one test
     * to the next.
     */
    private static final String[] PREF_KEYS = {"uid", "default_uid", "username", "password", "my_avatar", "guided", "words"};
    /** The request code each activity built by follow() was started for, to hand its result back. */
    private static final Map<Activity, Integer> REQUEST_CODES = new WeakHashMap<>();
    /** The controller of each activity built by follow(), so leave() can close it as the system would. */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /** Starts the replacement server once and points ApiClient at it; call before ApiClient loads. */
    @BeforeClass
    public static void startServer() {
        try {
            // The property is set to the address RecipeServer.start returns; an IOException is
            // rethrown unchecked so the class's set-up fails.
            System.setProperty("rallarel.api", RecipeServer.start());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each test starts logged out, with no action waiting for a login. */
    @Before
    public void startLoggedOut() {
        clearPrefs();
        LoginGuard.setCallback(null);
    }

    /** Lets the replies still on their way land while this test's screens are up, not in the next test's set-up. */
    @After
    public void letRepliesLand() throws InterruptedException {
        // Waits until every thread whose name starts with Retrofit- is named exactly
        // Retrofit-Idle, then allows 20 ms of real time and 100 ms of looper time so posted
        // replies are delivered.
        await("replies on their way", () -> Thread.getAllStackTraces().keySet().stream()
                .allMatch(t -> !t.getName().startsWith("Retrofit-") || t.getName().equals("Retrofit-Idle")));
        Thread.sleep(20);
        idle(100);
    }

    /** PreferenceHelper keeps one SharedPreferences for the whole run, so each test starts from empty keys. */
    public static void clearPrefs() {
        for (String key : PREF_KEYS) {
            PreferenceHelper.getInstance().remove(key);
        }
    }

    /** Runs the main looper (where Retrofit delivers its replies) until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) {
        // A fixed deadline of 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                // Each round runs 10 ms of main-looper time, then sleeps 10 ms of real time so
                // background threads can progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // fail throws an AssertionError, which is not an Exception and so passes through
            // unwrapped; exceptions from the condition are wrapped with its description.
            throw new AssertionError(what, e);
        }
    }

    /** Lets posted work and animations run for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // ---- the server ----

    /** Makes an ApiClient call and waits for its reply; a failure fails the test. */
    @SuppressWarnings("unchecked")
    public static <T> T call(Consumer<ApiCallback<T>> request) {
        // A one-slot array lets the callback, which cannot assign a local, hand back the reply;
        // the wait ends when the slot is non-null.
        Object[] reply = new Object[1];
        request.accept(new ApiCallback<T>(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onSuccess(T result) {
                reply[0] = result;
            }

            @Override
            protected void onFailure(String code, String msg) {
                // A failure is stored as an error so it is told apart from a result and thrown on
                // the test thread, not inside the callback.
                reply[0] = new AssertionError(code + " " + msg);
            }
        });
        await("the server's reply", () -> reply[0] != null);
        if (reply[0] instanceof AssertionError) {
            throw (AssertionError) reply[0];
        }
        return (T) reply[0];
    }

    /**
     * Runs the steps with the app's API pointed at a port of this machine where nothing listens, as
     * when the server can't be reached, then points it back at the server.
     */
    public static void offline(Runnable steps) {
        ApiClient client = ApiClient.getInstance();
        SPIApi api = client.api;
        // Port 0 binds a free port, and the socket is closed when the try ends, so the address
        // points at a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            // createApi is private, so it is reached by reflection and given the unused base
            // address.
            Method createApi = ApiClient.class.getDeclaredMethod("createApi", String.class);
            createApi.setAccessible(true);
            client.api = (SPIApi) createApi.invoke(client, "http://localhost:" + socket.getLocalPort() + "/api/app/");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try {
            steps.run();
        } finally {
            // Restored in finally, so a failing step does not leave later tests offline.
            client.api = api;
        }
    }

    /** Registers a new account and stores it as the login screen does after a login. */
    public static LoginResponseModel logInAsNewUser(String nickname) {
        // nanoTime makes every address distinct, so each call registers a fresh account.
        String email = "u" + System.nanoTime() + "@example.com";
        LoginResponseModel reply = call(cb -> ApiClient.getInstance().registerUser(email, nickname, "secret", cb));
        assertEquals("0", reply.code);
        PreferenceHelper.getInstance().putString("username", nickname);
        PreferenceHelper.getInstance().putString("uid", reply.uid);
        // The password is stored as its lowercase MD5, not as plain text.
        PreferenceHelper.getInstance().putString("password", StringUtils.md5("secret").toLowerCase());
        return reply;
    }

    /** Registers another cook, acts as them, then logs the current user back in; returns the other cook. */
    public static LoginResponseModel asAnotherUser(String name, Runnable actions) {
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        // All three login keys are saved first, because logInAsNewUser overwrites them.
        String uid = prefs.getString("uid"), username = prefs.getString("username"), password = prefs.getString("password");
        LoginResponseModel other = logInAsNewUser(name);
        actions.run();
        prefs.putString("uid", uid);
        prefs.putString("username", username);
        prefs.putString("password", password);
        return other;
    }

    /** Acts as a cook registered earlier (every test cook has the same password), then switches back. */
    public static void asUser(LoginResponseModel user, Runnable actions) {
        // Only the uid is swapped; the username and password stay those of the current user.
        PreferenceHelper prefs = PreferenceHelper.getInstance();
        String uid = prefs.getString("uid");
        prefs.putString("uid", user.uid);
        actions.run();
        prefs.putString("uid", uid);
    }

    /** Asks a question as the logged-in user and returns its id. */
    public static long ask(String title, String content) {
        // The lambda's parameter type is written out so the call's T is known to be
        // BaseResponseModel.
        assertEquals("success", call((ApiCallback<BaseResponseModel> cb) -> ApiClient.getInstance().askQuestion(title, content, cb)).msg);
        QuestionIndexModel mine = call(cb -> ApiClient.getInstance().getMyQuestions(PreferenceHelper.getInstance().getString("uid"), 1, cb));
        // The new question is taken to be the first entry on page 1 of the user's questions.
        return mine.questions.get(0).id;
    }

    /** Answers the question, without photos, as the logged-in user. */
    public static void answer(long questionId, String text) {
        assertEquals("success", call((ApiCallback<BaseResponseModel> cb) ->
                ApiClient.getInstance().answerQuestion(questionId, text, new ArrayList<>(), cb)).msg);
    }

    /** The first page of the logged-in user's drafts, as the server keeps them. */
    public static RecipeListModel myDrafts() {
        return call(cb -> ApiClient.getInstance().getMyDraftbox(PreferenceHelper.getInstance().getString("uid"), 1, cb));
    }

    // ---- activities ----

    /** The main screen as the guide or splash opens it, with its first loads run. */
    public static SPMainActivity startMain() {
        // setup runs create, start, post-create, resume and visible; idle then lets the first
        // requests' posted work run.
        SPMainActivity main = Robolectric.buildActivity(SPMainActivity.class).setup().get();
        idle(100);
        return main;
    }

    /**
     * What a tap on a tab of the main screen calls: Robolectric's TabHost keeps the tab views out
     * of the TabWidget, so there is none to tap (StartTest's RealTabHost puts them back, see tab).
     */
    public static void showTab(SPMainActivity main, String tag) {
        main.switchTab(tag);
        idle(100);
    }

    /** The main screen's tab view at the index, with StartTest's RealTabHost and RealTabSpec shadows. */
    public static View tab(SPMainActivity main, int index) {
        return ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(index);
    }

    /**
     * Builds and shows the activity that the given one started last, as the system would, keeping
     * the request code it was started for (see returnResult).
     */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        // Fails unless the intent targets exactly the expected class.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent, so the new activity reads the same extras it was started
        // with.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        T started = controller.get();
        CONTROLLERS.put(started, controller);
        // An activity started without a result request gets no entry here, and returnResult must
        // not be called for it.
        if (forResult != null) {
            REQUEST_CODES.put(started, forResult.requestCode);
        }
        return started;
    }

    /** Back on an activity built by follow() that shows its first screen: it finishes and is destroyed. */
    public static void leave(Activity activity) {
        // Back should finish the activity; the recorded controller then drives pause, stop and
        // destroy in the system's order. Only activities built by follow() have a controller.
        activity.onBackPressed();
        CONTROLLERS.get(activity).pause().stop().destroy();
    }

    /** Hands what the activity built by follow() set back to the one that started it, as the system would. */
    public static void returnResult(Activity from, Activity started) {
        // The request code is the one follow() recorded; the result code and intent are whatever
        // the started activity set with setResult.
        shadowOf(from).callOnActivityResult(REQUEST_CODES.get(started), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        idle(100);
    }

    /** Taps the opener, ticks the rows of the image picker that opens in that order, taps done and hands the photos back. */
    public static MultiImageSelectorActivity pick(Activity from, View opener, int... rows) {
        opener.performClick();
        MultiImageSelectorActivity picker = follow(from, MultiImageSelectorActivity.class);
        ListView list = picker.findViewById(android.R.id.list);
        for (int i : rows) {
            // getView builds a fresh row for position i, which performItemClick passes to the
            // picker's item listener with i as the id.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        picker.findViewById(android.R.id.button1).performClick();
        returnResult(from, picker);
        return picker;
    }

    // ---- screens ----

    /** The screen pushed last with FragmentUtils.addFragment. */
    public static Fragment top(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Needs at least one pushed screen, because an empty back stack gives index -1. The
        // entry's name is the tag addFragment gave the fragment.
        return fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
    }

    /** The screen of the given class on top: pushed last, or the activity's base screen while none is pushed. */
    public static <T extends Fragment> T top(FragmentActivity activity, Class<T> expected) {
        // Commits are posted to the main looper, so the looper is run first to let pending
        // transactions finish.
        idle(100);
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(expected.getName());
        // The fragment is found by its tag (the class name) and must be resumed, which also holds
        // for the base screen that showFragment adds without a back-stack entry.
        assertTrue(expected.getSimpleName() + " is not shown", fragment != null && fragment.isResumed());
        int count = fm.getBackStackEntryCount();
        // When screens are pushed, the last entry must be the expected class; with none pushed,
        // the tag match is enough.
        if (count > 0) {
            assertEquals(expected.getName(), fm.getBackStackEntryAt(count - 1).getName());
        }
        return expected.cast(fragment);
    }

    /** The profile screen that opened, once it shows the user's name: the uid it was opened for. */
    public static String profileShown(FragmentActivity activity, String name) {
        SPProfileFragment profile = top(activity, SPProfileFragment.class);
        // Waits for the name to appear, because the profile is filled by a server reply after the
        // screen opens.
        await("the profile of " + name, () -> name.equals(text(profile, R.id.name_tv)));
        return profile.getArguments().getString("uid");
    }

    // ---- views ----

    /** The texts a user sees under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Views that are invisible or gone are skipped along with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews include buttons; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first: a parent's text comes before its children's, in child order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Fragment screen, int id) {
        return text(screen.getView(), id);
    }

    /** Taps the text button (a title-bar button too) under the view that a user sees with exactly that text. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no " + text, view);
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals needs the whole text to match; the first visible match in depth-first
        // order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The tab at the index of the screen's TabPageIndicator (R.id.page_indicator). */
    public static View pageTab(View screen, int index) {
        // Child 0 of the indicator is its tab row, whose children are the tabs in page order.
        return ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.page_indicator)).getChildAt(0)).getChildAt(index);
    }

    /** The address of what Glide was last asked to load into the view (the request it keeps as the view's tag). */
    public static String loadedUrl(ImageView view) throws Exception {
        Object request = view.getTag();
        // The model field is read by reflection from the request object kept as the view's tag;
        // String.valueOf turns a null model into the text null.
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return String.valueOf(model.get(request));
    }

    /** All the bytes of the stream. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop; a read of 0 bytes would
        // end it too.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- lists ----

    /** The list inside the screen's pull-to-refresh list (R.id.list_view). */
    public static ListView refreshableList(Fragment screen) {
        return ((PullToRefreshListView) screen.getView().findViewById(R.id.list_view)).getRefreshableView();
    }

    /** Rows of a list or grid with the list's header and footer rows (the pull indicators) left out. */
    public static int rowCount(AbsListView view) {
        // A ListView's adapter counts header and footer rows too: e.g. 10 items with one header
        // and one footer give 12, so 10 is returned. Other lists count only the adapter's rows.
        return view instanceof ListView
                ? view.getAdapter().getCount() - ((ListView) view).getHeaderViewsCount() - ((ListView) view).getFooterViewsCount()
                : view.getAdapter().getCount();
    }

    public static int rowCount(PullToRefreshBase<?> list) {
        // Counts the rows of the list or grid inside the pull-to-refresh wrapper.
        return rowCount((AbsListView) list.getRefreshableView());
    }

    /** The row (grid cell) view at a position of the list (a pull-to-refresh list's header is position 0), laid out. */
    public static View row(AbsListView list, int position) {
        idle(50);
        // Scrolls only for positions below the last visible one; a position above the first
        // visible one finds no child and fails.
        if (position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle(50);
        }
        // Children exist only for visible rows, so the child index is relative to the first
        // visible position; e.g. position 5 with 3 first is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("no row " + position, row);
        return row;
    }

    public static void clickRow(AbsListView list, int position) {
        // Passes the laid-out row and its adapter id, as a real tap would.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Drags the list down from its top, far enough to refresh, and waits for the reload. */
    public static void pullDown(PullToRefreshBase<?> list) {
        // Down at y 100, a move to y 400 and up there: a 300 px drag, with event times 50 ms
        // apart.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
        // The header's refreshing text must appear after the drag, and the wait ends when it is
        // gone.
        assertTrue("no refresh started", texts(list).contains("正在刷新..."));
        await("refresh", () -> !texts(list).contains("正在刷新..."));
    }
}
