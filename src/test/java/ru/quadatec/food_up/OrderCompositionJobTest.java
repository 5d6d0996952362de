/*
 * Checks the read-only composition screen of a placed order. Two goods are put in the cart and the
 * order is sent through the form helper. The composition button on the first order card then opens
 * a screen whose title carries the order number. Its list must show each good with its name, price
 * and amount, but no quantity counter, pay button or plus sign.
 */
package ru.quadatec.food_up;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderCompositionJobTest extends AppTest {

    @Test
    public void orderComposition() throws Exception {
        ActivityShopMain main = startMain();
        CartJobTest.fill(main, 36, 4, 30, 2);
        ActivityShopOrderList list = OrderFormJobTest.order(main, "Ленина");

        OrderListJobTest.card(list, 0).findViewById(R.id.order_composition).performClick();
        // The order card only records the started intent, so the composition screen is built from
        // it, and settle runs before any view is read.
        ActivityShopOrderComposition composition = Robolectric.buildActivity(ActivityShopOrderComposition.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        settle();

        assertEquals("Состав заказа № 1", ((Toolbar) composition.findViewById(R.id.toolbar)).getTitle());
        RecyclerView goods = (RecyclerView) composition.findViewById(R.id.recyclerView);
        assertEquals(2, goods.getAdapter().getItemCount());
        List<String> shown = texts(goods);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Говядина вырезка", "1200 ₽/1 кг", "Молоко 3,2%", "178 ₽/2 л")));
        // Both cards must hide the counter layout and the pay button, so nothing in a placed order
        // can be changed from this screen.
        for (int i = 0; i < 2; i++) {
            View card = goods.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(View.GONE, card.findViewById(R.id.counter_layout).getVisibility());
            assertEquals(View.GONE, card.findViewById(R.id.pay).getVisibility());
        }
        assertFalse(shown.contains("+"));
    }
}
