/*
 * Checks the push registration made when the main screen starts. The first start is expected to
 * store a registration id and a device id of 1 in the app's defaults, and later starts to keep
 * them. After the shop server replacement is reset, a start is expected to register again with a
 * new id.
 */
package ru.quadatec.food_up;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.shop.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PushJobTest extends AppTest {

    @Test
    public void pushRegistration() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        startMain();
        String regId = Funcs.getDefaults("reg_id", app);
        // The GCM stub appends a random UUID to the sender id, so only the prefix can be checked.
        assertTrue(regId, regId.startsWith("YOUR_GCM_SENDER_ID:"));
        assertEquals("1", Funcs.getDefaults("device_id", app));
    }

    @Test
    public void laterStartsCheckTheRegistrationAndRegisterAgainWhenUnknown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        startMain();
        String regId = Funcs.getDefaults("reg_id", app);
        startMain();
        assertEquals(regId, Funcs.getDefaults("reg_id", app));
        assertEquals("1", Funcs.getDefaults("device_id", app));

        ShopServer.reset();
        startMain();
        assertNotEquals(regId, Funcs.getDefaults("reg_id", app));
        assertEquals("1", Funcs.getDefaults("device_id", app));
    }
}
