/*
 * Checks the order history. Orders are placed through the order-form helpers, the list is opened
 * from the main menu, and cards are read by position with the newest first. The cancellation tests
 * answer the confirmation dialog, then compare the card, the toast and a freshly opened list. One
 * of them first reaches into the stub server's private session map by reflection and marks the
 * order done, so the app's cancel request is refused.
 */
package ru.quadatec.food_up;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.shop.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class OrderListJobTest extends AppTest {

    /** The card of an order in the list, scrolled into view. */
    static View card(ActivityShopOrderList list, int position) throws Exception {
        RecyclerView orders = (RecyclerView) list.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list is scrolled to it first.
        orders.scrollToPosition(position);
        StartApp.settle(100);
        return orders.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void orderList() throws Exception {
        ActivityShopMain main = startMain();
        CartJobTest.fill(main, 36, 4);
        OrderFormJobTest.order(main, "Ленина");
        // The second order goes to another street. Its card must show 912.5 for goods, 150 for
        // delivery and 1062.5 in total, for 10.5 kg.
        CartJobTest.fill(main, 30, 10, 1, 2);
        OrderFormJobTest.order(main, "Мира");
        ActivityShopOrderList list = CartJobTest.open(main, R.id.action_order_list, ActivityShopOrderList.class);

        assertEquals(2, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        List<String> newest = texts(card(list, 0));
        // The delivery time depends on the clock, so it is only matched for its shape (day, month
        // word, hour range) and then removed before the remaining texts are compared exactly.
        assertTrue(newest.remove(1).matches("\\d+ [а-я]+, \\d+:00 - \\d+:00"));
        assertEquals(Arrays.asList("Заказ № 2 - Обрабатывается", "Мира, д. 5", "+79990001122",
                "Сумма заказа", String.format("%.2f ₽", 912.5), "Доставка", "150 ₽", "Вес", String.format("%.1f кг", 10.5),
                "Экономия", "-", "Итого", String.format("%.2f ₽", 1062.5), "Состав заказа", "Отменить"), newest);
        // The older order, at position 1, keeps its own street and its sums: 1200 for goods and
        // 1350 in total.
        assertTrue(texts(card(list, 1)).containsAll(Arrays.asList("Заказ № 1 - Обрабатывается", "Ленина, д. 5", "1200 ₽", "1350 ₽")));
    }

    @Test
    public void cancellingAsksThenMarksTheOrderCancelledAtTheServer() throws Exception {
        ActivityShopMain main = startMain();
        CartJobTest.fill(main, 36, 4);
        ActivityShopOrderList list = OrderFormJobTest.order(main, "Ленина");

        card(list, 0).findViewById(R.id.cancel).performClick();
        // The dialog lists its message, then the negative and the positive button. Pressing
        // positive confirms the cancellation.
        assertEquals(Arrays.asList("Отменить заказ?", "Отмена", "ОК"), dialogTexts());
        CartJobTest.press(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("Заказ № 1 - Отменён", OrderFormJobTest.text(card(list, 0).findViewById(R.id.title)));
        assertEquals(View.GONE, card(list, 0).findViewById(R.id.cancel).getVisibility());
        assertEquals("Заказ успешно отменён", ShadowToast.getTextOfLatestToast());

        // Reopening the list reloads the orders, so the cancelled status and the hidden cancel
        // button must also come back from the server.
        list = CartJobTest.open(main, R.id.action_order_list, ActivityShopOrderList.class);
        assertEquals("Заказ № 1 - Отменён", OrderFormJobTest.text(card(list, 0).findViewById(R.id.title)));
        assertEquals(View.GONE, card(list, 0).findViewById(R.id.cancel).getVisibility());
    }

    @Test
    public void aDoneOrderCannotBeCancelled() throws Exception {
        ActivityShopMain main = startMain();
        CartJobTest.fill(main, 36, 4);
        ActivityShopOrderList list = OrderFormJobTest.order(main, "Ленина");
        // meanwhile the shop has delivered it: the stub's order gets status 6
        Object owner = ((Map<?, ?>) field(ShopServer.class, "sessions").get(null)).get(Funcs.get_session(main));
        Object order = ((List<?>) field(owner.getClass(), "orders").get(owner)).get(0);
        field(order.getClass(), "status").set(order, 6);

        card(list, 0).findViewById(R.id.cancel).performClick();
        CartJobTest.press(DialogInterface.BUTTON_POSITIVE);
        settle();
        assertEquals("Ошибка отмены заказа", ShadowToast.getTextOfLatestToast());
        list = CartJobTest.open(main, R.id.action_order_list, ActivityShopOrderList.class);
        assertEquals("Заказ № 1 - Выполнен", OrderFormJobTest.text(card(list, 0).findViewById(R.id.title)));
        assertEquals(View.GONE, card(list, 0).findViewById(R.id.cancel).getVisibility());
        assertEquals(View.VISIBLE, card(list, 0).findViewById(R.id.order_composition).getVisibility());
    }

    static Field field(Class<?> cls, String name) throws Exception {
        // getDeclaredField only finds fields declared on that exact class, not inherited ones, and
        // setAccessible lets the test read and write them even when private.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
