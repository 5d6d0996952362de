/*
 * Checks the cart screen against the server the tests start. Goods go in through
 * Funcs.add_into_cart, and the cart opens from a toolbar menu item. The tests then read its rows,
 * its total, its empty state and the result of its order button. fill, open and press each let the
 * app's work come through, so the asserts see answered state.
 */
package ru.quadatec.food_up;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CartJobTest extends AppTest {

    /** Puts goods (id, count pairs) into the shop's cart as a product card's count does: Funcs.add_into_cart -> cart.add.php. */
    static void fill(Context ctx, int... idCounts) throws Exception {
        // The arguments are read as id and count pairs. Each pair is sent and settled before the
        // next one.
        for (int i = 0; i < idCounts.length; i += 2) {
            Funcs.add_into_cart(ctx, idCounts[i], idCounts[i + 1]);
            settle();
        }
    }

    /** Clicks a toolbar menu item of a screen and brings up the screen it starts. */
    static <T extends Activity> T open(Activity from, int item, Class<T> cls) throws Exception {
        ((Toolbar) from.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        // The menu click only records an intent; building that intent is what brings the next
        // screen up.
        T next = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
        settle();
        return next;
    }

    /** Clicks a button of the dialog showing last and lets its click come through. */
    static void press(int which) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Settles for 100 instead of the usual 1000, just enough for the click's effects to run.
        // Tests settle again when a server answer must arrive.
        StartApp.settle(100);
    }

    static String total(ActivityShopCart cart) {
        // Reads the price view inside payment_outer, because the rows' own price views share the
        // same id.
        return ((TextView) cart.findViewById(R.id.payment_outer).findViewById(R.id.price)).getText().toString();
    }

    @Test
    public void cart() throws Exception {
        ActivityShopMain main = startMain();
        // Adds good 36 with count 4 and good 30 with count 2.
        fill(main, 36, 4, 30, 2);
        ActivityShopCart cart = open(main, R.id.action_cart, ActivityShopCart.class);

        List<String> shown = texts(cart.findViewById(R.id.recyclerView));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Говядина вырезка", "1200 ₽/1 кг", "Молоко 3,2%", "178 ₽/2 л")));
        // 1378 is the first row's 1200 plus the second row's 178, as the row prices show.
        assertEquals("1378 ₽", total(cart));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.payment_outer).getVisibility());
        cart.findViewById(R.id.order).performClick();
        // With a sum of at least 900, the order button starts the order form.
        assertEquals(ActivityShopOrderForm.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void totalFollowsCountsChangedInTheCart() throws Exception {
        ActivityShopMain main = startMain();
        fill(main, 36, 4, 30, 2);
        ActivityShopCart cart = open(main, R.id.action_cart, ActivityShopCart.class);

        RecyclerView goods = (RecyclerView) cart.findViewById(R.id.recyclerView);
        // Scrolling first lays out row 1, so its view holder exists.
        goods.scrollToPosition(1);
        StartApp.settle(100);
        goods.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.plus).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the card sends a count after 500 ms
        settle();
        // One plus on the second row makes its count 3. 178 for two is 89 each, so three cost 267,
        // and 1200 + 267 = 1467.
        assertEquals("1467 ₽", total(cart));
        // The new count also reaches the local database.
        assertEquals(3, Funcs.count_in_cart(Funcs.getDB(cart), 30));
    }

    @Test
    public void aCountSentFromTheCartReachesItsTotalWhenAnotherScreenSendsMeanwhile() throws Exception {
        // The category screen stays alive, so its card can send a request while the cart's count
        // is still in flight.
        ActivityShopCatalogSection category = CatalogJobTest.openCategory(0, 0);
        View card = CatalogJobTest.item(CatalogJobTest.goods(category), 0);
        fill(category, 30, 2);
        ActivityShopCart cart = open(category, R.id.action_cart, ActivityShopCart.class);

        ((RecyclerView) cart.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.plus).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the card sends its count after 500 ms
        card.findViewById(R.id.favorite).performClick(); // back on the category, before the cart's answer
        settle();
        // 3 × 89 = 267. The cart's total comes from its own answer and not from the favourite
        // request that overlapped it.
        assertEquals("267 ₽", total(cart));
    }

    @Test
    public void clearingAsksThenEmptiesTheCartHereAndAtTheServer() throws Exception {
        ActivityShopMain main = startMain();
        fill(main, 36, 4);
        ActivityShopCart cart = open(main, R.id.action_cart, ActivityShopCart.class);

        ((Toolbar) cart.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_clear, 0);
        // The confirmation dialog's question and its two buttons, in layout order.
        assertEquals(Arrays.asList("Очистить корзину?", "Отмена", "Да"), dialogTexts());
        press(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.no_goods).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.recyclerView).getVisibility());
        // Confirming empties the local table as well as the server's cart.
        assertTrue(Funcs.is_cart_empty(Funcs.getDB(cart)));
        assertEquals("0 ₽", total(cart));
        // An empty cart answers the order button with a dialog and does not start the form.
        cart.findViewById(R.id.order).performClick();
        assertEquals(Arrays.asList("В корзине нет товаров", "ОК"), dialogTexts());
        assertNull(shadowOf(cart).getNextStartedActivity());

        // the server's cart is empty too: the cart screen opened afresh shows the empty state
        cart = open(main, R.id.action_cart, ActivityShopCart.class);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.no_goods).getVisibility());
    }

    @Test
    public void orderButtonRefusesASumUnder900() throws Exception {
        ActivityShopMain main = startMain();
        fill(main, 30, 10);
        ActivityShopCart cart = open(main, R.id.action_cart, ActivityShopCart.class);

        // Ten of good 30 at 89 each make 890, just under the minimum of 900.
        assertEquals("890 ₽", total(cart));
        cart.findViewById(R.id.order).performClick();
        assertEquals(Arrays.asList("Минимальная сумма заказа - 900 рублей", "ОК"), dialogTexts());
        assertNull(shadowOf(cart).getNextStartedActivity());
    }
}
