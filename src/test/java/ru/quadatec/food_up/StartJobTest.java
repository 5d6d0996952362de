/*
 * Checks the first start of the main screen: the toolbar title, two tabs, a catalog list of
 * section titles, and the login offer dialog. In that dialog, Позже closes it until the next
 * start, Авторизация opens the login dialog, and Не показывать stops it from coming back. The last
 * test stores offer_auth so that no offer shows, and expects the new version dialog to open the
 * app's market page.
 */
package ru.quadatec.food_up;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stub.shop.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartJobTest extends AppTest {

    @Test
    public void mainScreenShowsCatalogSectionsAndOffersLogInOnFirstStart() throws Exception {
        ActivityShopMain activity = startMain();

        assertEquals("Food Up", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Каталог", tabs.getTabAt(0).getText());
        assertEquals("Избранное", tabs.getTabAt(1).getText());
        String[] sections = activity.getResources().getStringArray(R.array.sections_titles);
        RecyclerView catalog = (RecyclerView) activity.findViewById(R.id.pager).findViewById(R.id.recyclerView);
        // Only rows scrolled into view have views, so each section is scrolled to and settled for
        // 100 ms before its title is looked for.
        assertEquals(18, catalog.getAdapter().getItemCount());
        for (int i = 0; i < sections.length; i++) {
            catalog.scrollToPosition(i);
            StartApp.settle(100);
            assertTrue(sections[i], texts(catalog).contains(sections[i]));
        }
        List<String> dialog = dialogTexts();
        assertTrue(dialog.toString(), dialog.contains("Авторизация"));
    }

    /** Starts the main screen and returns the dialog showing last. */
    static AlertDialog start() throws Exception {
        startMain();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void logInOfferLaterAuthorizeAndDoNotShow() throws Exception {
        AlertDialog offer = start();
        assertEquals("[Авторизируйтесь, чтобы синхронизировать Ваши покупки на всех устройствах, Не показывать, Позже, Авторизация]",
                dialogTexts().toString());
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(offer.isShowing());

        offer = start();
        assertTrue(offer.isShowing());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("[Авторизация, , , Забыли пароль?, Зарегистрироваться, Отмена, Войти]", dialogTexts().toString());
        ShadowDialog.getLatestDialog().dismiss();

        offer = start();
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        Dialog last = ShadowDialog.getLatestDialog();
        start();
        // After Не показывать the next start shows no dialog, so the latest dialog is still the
        // one from before.
        assertSame(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void startWithoutOfferShowsNewVersion() throws Exception {
        // ShopServer.version is static, so it is saved and put back in finally to keep the raised
        // version from reaching other tests.
        String version = ShopServer.version;
        try {
            ShopServer.version = "1.05";
            // With offer_auth set the login offer is not expected, leaving the version dialog as
            // the one showing.
            Funcs.setDefaults("offer_auth", "1", RuntimeEnvironment.getApplication());
            ActivityShopMain activity = startMain();
            assertEquals("[Вышла новая версия приложения, Обновить]", dialogTexts().toString());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            Intent market = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=ru.quadatec.food_up", market.getDataString());
        } finally {
            ShopServer.version = version;
        }
    }
}
