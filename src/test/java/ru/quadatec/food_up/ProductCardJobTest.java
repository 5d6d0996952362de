/*
 * Checks the goods card in a catalog section: buying, the quantity counter with its price text,
 * removal after a long press, favourites and out-of-stock goods. Results are compared against the
 * local database through Funcs and against what the stub server holds, read through atStub. The
 * card changes at once, while the server only sees a change after later() or settle(). That is why
 * the tests call one of them between a tap and each atStub check.
 */
package ru.quadatec.food_up;

import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.quadatec.food_up.CatalogJobTest.pull;
import static ru.quadatec.food_up.CatalogJobTest.stub;
import static org.junit.Assert.assertTrue;
import static ru.quadatec.food_up.CatalogJobTest.atStub;
import static ru.quadatec.food_up.CatalogJobTest.goods;
import static ru.quadatec.food_up.CatalogJobTest.item;
import static ru.quadatec.food_up.CatalogJobTest.later;
import static ru.quadatec.food_up.CatalogJobTest.openCategory;
import static ru.quadatec.food_up.CatalogJobTest.titles;

public class ProductCardJobTest extends AppTest {

    @Test
    public void productCards() throws Exception {
        ActivityShopCatalogSection screen = openCategory(0, 0);
        RecyclerView list = goods(screen);
        // Tomatoes are good 8, sold in steps of 250 g at 65 per step.
        int tomatoes = titles(list).indexOf("Помидоры розовые");
        View card = item(list, tomatoes);
        TextView price = (TextView) card.findViewById(R.id.price);

        card.findViewById(R.id.pay).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.counter_layout).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.pay).getVisibility());
        assertEquals("65 ₽/250 г", price.getText().toString());
        // Right after the tap the server cart is still empty, and only after later() does it hold
        // one tomato step.
        assertEquals(Collections.emptyMap(), atStub("cart.get"));
        later();
        assertEquals(Collections.singletonMap(8, 1), atStub("cart.get"));

        card.findViewById(R.id.plus).performClick();
        // Each plus adds one 250 g step: 2 × 65 = 130 for 500 g.
        assertEquals("130 ₽/500 г", price.getText().toString());
        later();
        assertEquals(Collections.singletonMap(8, 2), atStub("cart.get"));
        card.findViewById(R.id.minus).performClick();
        card.findViewById(R.id.minus).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.pay).getVisibility());
        // Two minuses from two steps empty the cart, and the price again reads per kilogram: 4 ×
        // 65 = 260.
        assertEquals("260 ₽/кг", price.getText().toString());
        later();
        assertEquals(Collections.emptyMap(), atStub("cart.get"));

        card.findViewById(R.id.pay).performClick();
        later();
        // For a good in the cart, a long press followed by a click asks whether to remove it
        // instead of opening the product screen. The positive button removes it locally and, after
        // later(), at the server.
        card.performLongClick();
        card.performClick();
        assertTrue(dialogTexts().contains("Удалить из корзины?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later();
        assertEquals(View.VISIBLE, card.findViewById(R.id.pay).getVisibility());
        assertEquals(0, Funcs.count_in_cart(Funcs.getDB(screen), 8));
        assertEquals(Collections.emptyMap(), atStub("cart.get"));

        // The favourite checkbox updates the local database at once, and the server after settle.
        card.findViewById(R.id.favorite).performClick();
        assertTrue(((CheckBox) card.findViewById(R.id.favorite)).isChecked());
        assertTrue(Funcs.is_favorite(Funcs.getDB(screen), 8));
        settle();
        assertEquals(Collections.singleton(8), atStub("favorite.get").keySet());
    }

    @Test
    public void cardShowsCartStateCountsWeightsAndStock() throws Exception {
        ActivityShopCatalogSection screen = openCategory(0, 0);
        // The stub gets the same request the app would send, putting three tomatoes in the server
        // cart. Pulling to refresh loads them into the card: 3 × 65 = 195 for 750 g, with the pay
        // button hidden.
        stub("cart.add.php?good_id=8&count=3");
        RecyclerView list = goods(screen);
        pull((SwipeRefreshLayout) list.getParent());
        View tomatoes = card(list, "Помидоры розовые");
        assertEquals("195 ₽/750 г", price(tomatoes));
        assertEquals(View.GONE, tomatoes.findViewById(R.id.pay).getVisibility());
        tomatoes.performLongClick();
        tomatoes.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        later();
        assertEquals(3, Funcs.count_in_cart(Funcs.getDB(screen), 8));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Potatoes are not in the cart, so the same gesture opens the product screen. Their first
        // 250 g step costs 11.25, shown with its decimals.
        View potatoes = card(list, "Картофель");
        potatoes.performLongClick();
        potatoes.performClick();
        assertEquals(ActivityShopProduct.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        potatoes.findViewById(R.id.pay).performClick();
        assertEquals("11.25 ₽/250 г", price(potatoes));

        // Cucumbers (good 6) come in steps of 500 g at 120. Twenty more taps would make 22 steps,
        // but the price stops at 20 × 120 = 2400 for 10 kg, and 20 is what the server receives.
        View cucumbers = card(list, "Огурцы гладкие");
        cucumbers.findViewById(R.id.pay).performClick();
        assertEquals("120 ₽/500 г", price(cucumbers));
        cucumbers.findViewById(R.id.plus).performClick();
        assertEquals("240 ₽/1 кг", price(cucumbers));
        for (int i = 0; i < 20; i++) {
            cucumbers.findViewById(R.id.plus).performClick();
        }
        assertEquals("2400 ₽/10 кг", price(cucumbers));
        later();
        assertEquals(Integer.valueOf(20), atStub("cart.get").get(6));

        // Topinambur (good 24) is out of stock, so both buying controls are hidden, though its
        // favourite still works. Two taps leave it unset both locally and at the server.
        View out = card(list, "Топинамбур");
        assertEquals("Нет в наличии", price(out));
        assertEquals(View.GONE, out.findViewById(R.id.pay).getVisibility());
        assertEquals(View.GONE, out.findViewById(R.id.counter_layout).getVisibility());
        out.findViewById(R.id.favorite).performClick();
        later();
        out.findViewById(R.id.favorite).performClick();
        later();
        assertFalse(Funcs.is_favorite(Funcs.getDB(screen), 24));
        assertEquals(Collections.emptyMap(), atStub("favorite.get"));
    }

    @Test
    public void cartAndFavouriteAnswersAreLoggedWithoutTheSessionHash() throws Exception {
        ActivityShopCatalogSection screen = openCategory(0, 0);
        View tomatoes = card(goods(screen), "Помидоры розовые");
        String log = printed(() -> {
            tomatoes.findViewById(R.id.pay).performClick();
            tomatoes.findViewById(R.id.favorite).performClick();
            later();
        });
        // The trailing & shows that further parameters follow the ones checked, and the session
        // value must not be among them.
        assertTrue(log, log.contains("cart.add.php?good_id=8&count=1&") && log.contains("favorite.add.php?good_id=8&is_favorite=1&"));
        assertFalse(log, log.contains(Funcs.get_session(screen)));
    }

    static View card(RecyclerView list, String title) throws Exception {
        // Finds the card by the position of its title in the list's titles.
        return item(list, titles(list).indexOf(title));
    }

    static String price(View card) {
        return ((TextView) card.findViewById(R.id.price)).getText().toString();
    }
}
