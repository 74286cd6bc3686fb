/*
 * Runs one account's life against the server through ApiClient: registering the device,
 * registering a user with a fresh e-mail, then logging in with the right and with a wrong hashed
 * password. Each step's LoginResponseModel is checked for its code and uid, where "0" marks
 * success and "1" a refusal.
 */
package com.rallarel.android.models.api;

import com.rallarel.android.TestSupport;
import com.rallarel.android.models.api.model.LoginResponseModel;
import com.rallarel.android.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest extends TestSupport {

    @Test
    public void registersDeviceAndUserThenLogsIn() {
        ApiClient client = ApiClient.getInstance();

        LoginResponseModel device = call(client::registerDevice);
        assertNotEquals("1", device.code);
        assertFalse(device.uid.isEmpty());

        // nanoTime makes the address new on every run, so registration never meets an account left
        // by an earlier run.
        String email = "cook" + System.nanoTime() + "@example.com";
        LoginResponseModel registered = call(cb -> client.registerUser(email, "新厨师", "secret1", cb));
        assertEquals("0", registered.code);
        assertNotEquals(device.uid, registered.uid);

        // The login screen sends the md5 of the typed password
        LoginResponseModel login = call(cb -> client.login(email, StringUtils.md5("secret1").toLowerCase(), cb));
        assertEquals("0", login.code);
        assertEquals(registered.uid, login.uid);

        LoginResponseModel badLogin = call(cb -> client.login(email, StringUtils.md5("secret2").toLowerCase(), cb));
        assertEquals("1", badLogin.code);
        assertFalse(badLogin.wrong.isEmpty());
    }
}
