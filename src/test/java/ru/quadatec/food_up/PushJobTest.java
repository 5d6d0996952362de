package ru.quadatec.food_up;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stub.shop.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PushJobTest extends AppTest {

    static void start() throws Exception {
        Robolectric.buildActivity(ActivityShopMain.class).setup();
        settle();
    }

    @Test
    public void pushRegistration() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        start();
        String regId = Funcs.getDefaults("reg_id", app);
        assertTrue(regId, regId.startsWith("YOUR_GCM_SENDER_ID:"));
        assertEquals("1", Funcs.getDefaults("device_id", app));
    }

    @Test
    public void laterStartsCheckTheRegistrationAndRegisterAgainWhenUnknown() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        start();
        String regId = Funcs.getDefaults("reg_id", app);
        start();
        assertEquals(regId, Funcs.getDefaults("reg_id", app));
        assertEquals("1", Funcs.getDefaults("device_id", app));

        ShopServer.reset();
        start();
        assertNotEquals(regId, Funcs.getDefaults("reg_id", app));
        assertEquals("1", Funcs.getDefaults("device_id", app));
    }
}
