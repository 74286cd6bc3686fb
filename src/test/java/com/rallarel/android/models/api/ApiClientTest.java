package com.rallarel.android.models.api;

import android.os.Looper;

import com.rallarel.android.models.api.model.LoginResponseModel;
import com.rallarel.android.utils.StringUtils;
import com.rallarel.server.RecipeServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @BeforeClass
    public static void startServer() throws Exception {
        System.setProperty("rallarel.api", RecipeServer.start());
    }

    @Test
    public void registersDeviceAndUserThenLogsIn() throws Exception {
        ApiClient client = ApiClient.getInstance();

        Reply<LoginResponseModel> device = new Reply<>();
        client.registerDevice(device);
        assertNotEquals("1", device.await().code);
        assertFalse(device.result.uid.isEmpty());

        String email = "cook" + System.nanoTime() + "@example.com";
        Reply<LoginResponseModel> registered = new Reply<>();
        client.registerUser(email, "新厨师", "secret1", registered);
        assertEquals("0", registered.await().code);
        assertNotEquals(device.result.uid, registered.result.uid);

        // The login screen sends the md5 of the typed password
        Reply<LoginResponseModel> login = new Reply<>();
        client.login(email, StringUtils.md5("secret1").toLowerCase(), login);
        assertEquals("0", login.await().code);
        assertEquals(registered.result.uid, login.result.uid);

        Reply<LoginResponseModel> badLogin = new Reply<>();
        client.login(email, StringUtils.md5("secret2").toLowerCase(), badLogin);
        assertEquals("1", badLogin.await().code);
        assertFalse(badLogin.result.wrong.isEmpty());
    }

    /** Keeps the reply of one call; Retrofit delivers it on the main looper, which the test runs. */
    private static class Reply<T> extends ApiCallback<T> {
        T result;
        String failure;

        Reply() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void onSuccess(T result) {
            this.result = result;
        }

        @Override
        protected void onFailure(String code, String msg) {
            failure = code + " " + msg;
        }

        T await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (result == null && failure == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNull(failure);
            assertNotNull(result);
            return result;
        }
    }
}
