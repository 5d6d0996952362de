package ru.quadatec.food_up;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import stub.shop.ShopServer;

import static org.junit.Assert.assertEquals;

/**
 * Runs each test under the app's runner, against a fresh state of the shop server replacement.
 */
@RunWith(AppRunner.class)
public abstract class AppTest {

    @Before
    public void startShopServer() throws Exception {
        ShopServer.start();
        ShopServer.reset();
    }

    /** The session hash and token go to the shop's server over https only. */
    @After
    public void noApiCallWentOverPlainHttp() {
        synchronized (ShopServer.class) {
            assertEquals(new ArrayList<String>(), ShopServer.plainHttp);
        }
    }

    interface Steps {
        void run() throws Exception;
    }

    /** What the app prints to its log while the steps run. */
    static String printed(Steps steps) throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            steps.run();
        } finally {
            System.setOut(out);
        }
        return log.toString("UTF-8");
    }

    /** Starts the app's main screen and lets its first requests come back. */
    static ActivityShopMain startMain() throws Exception {
        ActivityShopMain main = Robolectric.buildActivity(ActivityShopMain.class).setup().get();
        settle();
        return main;
    }

    /** Lets the app's background requests come back and their answers show. */
    static void settle() throws InterruptedException {
        StartApp.settle(1000);
    }

    /** The texts of the visible TextViews under view, buttons included, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The texts of the dialog showing last, or an empty list when none shows. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<String>();
    }
}
