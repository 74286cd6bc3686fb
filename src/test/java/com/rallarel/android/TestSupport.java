package com.rallarel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.LoginResponseModel;
import com.rallarel.android.utils.PreferenceHelper;
import com.rallarel.android.utils.StringUtils;
import com.rallarel.server.RecipeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the app's tests: the replacement server, the main looper, login state and screens. */
public final class TestSupport {

    private static final String[] PREF_KEYS = {"uid", "default_uid", "username", "password", "my_avatar", "guided", "words"};

    private TestSupport() {
    }

    /** Starts the replacement server once and points ApiClient at it; call before ApiClient loads. */
    public static void startServer() {
        try {
            System.setProperty("rallarel.api", RecipeServer.start());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PreferenceHelper keeps one SharedPreferences for the whole run, so each test starts from empty keys. */
    public static void clearPrefs() {
        for (String key : PREF_KEYS) {
            PreferenceHelper.getInstance().remove(key);
        }
    }

    /** Runs the main looper (where Retrofit delivers its replies) until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Lets posted work and animations run for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Registers a new account and stores it as the login screen does after a login. */
    public static LoginResponseModel logInAsNewUser(String nickname) {
        final LoginResponseModel[] reply = new LoginResponseModel[1];
        String email = "u" + System.nanoTime() + "@example.com";
        ApiClient.getInstance().registerUser(email, nickname, "secret", new ApiCallback<LoginResponseModel>(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onSuccess(LoginResponseModel result) {
                reply[0] = result;
            }
        });
        await("registration", () -> reply[0] != null);
        assertEquals("0", reply[0].code);
        PreferenceHelper.getInstance().putString("username", nickname);
        PreferenceHelper.getInstance().putString("uid", reply[0].uid);
        PreferenceHelper.getInstance().putString("password", StringUtils.md5("secret").toLowerCase());
        return reply[0];
    }

    /** Builds and shows the activity that the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The texts a user sees under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
