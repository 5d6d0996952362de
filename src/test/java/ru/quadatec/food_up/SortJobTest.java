/*
 * Checks the sort dialog opened from the floating button. Applying a choice stores its index under
 * "sort" in the app's defaults and restarts the screen on the same page, while cancelling keeps
 * the stored order. The stored order is expected to apply to a category, the favourites tab, the
 * cart and an order's composition. The helpers read the latest dialog's spinner and press its
 * buttons, idling the main looper so the click handlers run.
 */
package ru.quadatec.food_up;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quadatec.food_up.CatalogJobTest.later;
import static ru.quadatec.food_up.CatalogJobTest.goods;
import static ru.quadatec.food_up.CatalogJobTest.item;
import static ru.quadatec.food_up.CatalogJobTest.next;
import static ru.quadatec.food_up.CatalogJobTest.openCategory;
import static ru.quadatec.food_up.CatalogJobTest.titles;

public class SortJobTest extends AppTest {

    /**
     * The two goods of category (0, 2) in name order and in price order; the orders differ, so
     * each assertion shows which sort was applied.
     */
    static final List<String> BY_NAME = Arrays.asList("Петрушка", "Укроп"), BY_PRICE = Arrays.asList("Укроп", "Петрушка");

    @Test
    public void sort() throws Exception {
        ActivityShopCatalogSection screen = openCategory(0, 2);
        assertEquals(BY_NAME, titles(goods(screen)));
        screen.findViewById(R.id.fab).performClick();
        assertTrue(dialogTexts().contains("Сортировать"));
        assertEquals(Arrays.asList("по названию", "по цене", "по рейтингу", "по популярности"), choices());
        // Index 1 is "по цене", by the choices checked above.
        apply(1);
        // Applying finishes this screen; next picks up the screen it started, which is expected to
        // open on the same page, 2.
        assertTrue(screen.isFinishing());
        assertEquals("1", Funcs.getDefaults("sort", screen));
        ActivityShopCatalogSection sorted = next(screen, ActivityShopCatalogSection.class);
        settle();
        assertEquals(2, sorted.pager.getCurrentItem());
        assertEquals(BY_PRICE, titles(goods(sorted)));
    }

    @Test
    public void sortCancelKeepsTheOrder() throws Exception {
        // Stored before the screen opens, so it starts sorted by price and the dialog preselects
        // index 1.
        Funcs.setDefaults("sort", "1", RuntimeEnvironment.getApplication());
        ActivityShopCatalogSection screen = openCategory(0, 2);
        assertEquals(BY_PRICE, titles(goods(screen)));
        screen.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.sort)).getSelectedItemPosition());
        ((Spinner) dialog.findViewById(R.id.sort)).setSelection(0);
        // The spinner is moved to 0 but the dialog cancelled, so the screen must stay and the
        // stored value stay "1".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals("1", Funcs.getDefaults("sort", screen));
    }

    @Test
    public void sortOrdersFavouritesAndCart() throws Exception {
        Funcs.setDefaults("sort", "1", RuntimeEnvironment.getApplication());
        RecyclerView list = goods(openCategory(0, 2));
        // Marks both goods as favourites and puts both in the cart, so the favourites tab and the
        // cart hold them.
        for (int i = 0; i < 2; i++) {
            item(list, i).findViewById(R.id.favorite).performClick();
            item(list, i).findViewById(R.id.pay).performClick();
            later();
        }

        ActivityShopMain main = startMain();
        View fab = main.findViewById(R.id.fabButton);
        // The sort button is expected hidden on the catalog tab and shown only on the favourites
        // tab.
        assertEquals(View.INVISIBLE, fab.getVisibility());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        settle();
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(BY_PRICE, titles(favouriteList(main)));

        fab.performClick();
        apply(0);
        // Applying on the main screen restarts it too, and the new one is expected to reopen the
        // favourites tab, 1.
        ActivityShopMain again = next(main, ActivityShopMain.class);
        settle();
        assertEquals(1, again.pager.getCurrentItem());
        assertEquals(BY_NAME, titles(favouriteList(again)));
        tabs = (TabLayout) again.findViewById(R.id.tabs);
        tabs.getTabAt(0).select();
        later();
        assertEquals(View.INVISIBLE, again.findViewById(R.id.fabButton).getVisibility());

        ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_cart, 0);
        ActivityShopCart cart = next(again, ActivityShopCart.class);
        settle();
        // The cart follows the name order stored by the last apply.
        assertEquals(BY_NAME, titles((RecyclerView) cart.findViewById(R.id.recyclerView)));

        CatalogJobTest.stub("cart.add.php?good_id=36&count=4");
        CatalogJobTest.stub("order.add.php?street=Lenina&house=1&phone=123");
        ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_order_list, 0);
        ActivityShopOrderList orders = next(again, ActivityShopOrderList.class);
        settle();
        item((RecyclerView) orders.findViewById(R.id.recyclerView), 0).findViewById(R.id.order_composition).performClick();
        ActivityShopOrderComposition composition = next(orders, ActivityShopOrderComposition.class);
        settle();
        // The order's goods are expected in name order as well.
        assertEquals(Arrays.asList("Говядина вырезка", "Петрушка", "Укроп"), titles((RecyclerView) composition.findViewById(R.id.recyclerView)));
    }

    /**
     * Finds the favourites tab's list among the main screen's fragments; a missing tab fails the
     * test with an AssertionError.
     */
    static RecyclerView favouriteList(ActivityShopMain main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentShopFavorite) {
                return ((FragmentShopFavorite) f).recyclerView;
            }
        }
        throw new AssertionError("no favourites tab");
    }

    /**
     * Lists the sort choices of the latest dialog's spinner, as its adapter items' strings, in
     * spinner order.
     */
    static List<String> choices() {
        Spinner spinner = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.sort);
        List<String> choices = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            choices.add(spinner.getAdapter().getItem(i).toString());
        }
        return choices;
    }

    /** Picks a sort order in the dialog showing and taps "Применить". */
    static void apply(int choice) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.sort)).setSelection(choice);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
