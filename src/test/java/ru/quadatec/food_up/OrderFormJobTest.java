/*
 * Exercises the order form. Its static helpers walk from the main screen to the cart and on to the
 * form, fill in the address, send the order and build the order-history screen that the success
 * dialog leads to. Other job tests reuse these helpers. Each screen is built by hand from the
 * intent its predecessor recorded, so the calls must come in order: form before send, and send
 * before reading the list. The time test changes the default time zone and restores it in a
 * finally block, so later tests see the real one.
 */
package ru.quadatec.food_up;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderFormJobTest extends AppTest {

    /** From the main screen: the cart (toolbar), then its order button. */
    static ActivityShopOrderForm form(ActivityShopMain main) throws Exception {
        ActivityShopCart cart = CartJobTest.open(main, R.id.action_cart, ActivityShopCart.class);
        cart.findViewById(R.id.order).performClick();
        // The cart only records the intent it started, so the form is built from it through its
        // full setup, and settle runs before the form is handed back.
        ActivityShopOrderForm form = Robolectric.buildActivity(ActivityShopOrderForm.class,
                shadowOf(cart).getNextStartedActivity()).setup().get();
        settle();
        return form;
    }

    /**
     * setText fires any TextWatcher on the field just as typing does, and the promo-code checks
     * below react to that without a click.
     */
    static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Orders what is in the cart, to the given street, and returns the order history it then opens. */
    static ActivityShopOrderList order(ActivityShopMain main, String street) throws Exception {
        return send(form(main), street);
    }

    /** Fills in the address, sends the order and closes the success dialog, which opens the order history. */
    static ActivityShopOrderList send(ActivityShopOrderForm form, String street) throws Exception {
        // The flat is left empty: street, house and phone are the three fields the form requires,
        // as the required-fields test shows.
        type(form, R.id.input_street, street);
        type(form, R.id.input_house, "5");
        type(form, R.id.input_phone, "+79990001122");
        form.findViewById(R.id.pay).performClick();
        settle();
        // The success dialog must show exactly its message and one button. That button is pressed
        // as BUTTON_NEGATIVE, after which the form must be finishing and must have started the
        // order list.
        assertEquals(Arrays.asList("Заказ успешно оформлен", "ОК"), dialogTexts());
        CartJobTest.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(form.isFinishing());
        ActivityShopOrderList list = Robolectric.buildActivity(ActivityShopOrderList.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        settle();
        return list;
    }

    static String time(ActivityShopOrderList list) throws Exception {
        // Reads the delivery time of the topmost card, which holds the newest order.
        return text(OrderListJobTest.card(list, 0).findViewById(R.id.time));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static CharSequence error(View layout) {
        return ((TextInputLayout) layout).getError();
    }

    @Test
    public void orderForm() throws Exception {
        ActivityShopMain main = startMain();
        CartJobTest.fill(main, 36, 4, 30, 2);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_cart, 0);
        ActivityController<ActivityShopCart> cart = Robolectric.buildActivity(ActivityShopCart.class,
                shadowOf(main).getNextStartedActivity()).setup();
        settle();
        cart.get().findViewById(R.id.order).performClick();
        cart.pause();
        ActivityShopOrderForm form = Robolectric.buildActivity(ActivityShopOrderForm.class,
                shadowOf(cart.get()).getNextStartedActivity()).setup().get();
        settle();

        // The goods cost 1378, delivery adds 150, and the total reads 1528.
        assertEquals("1378 ₽", text(form.findViewById(R.id.order_sum)));
        assertEquals("150 ₽", text(form.findViewById(R.id.delivery_sum)));
        assertEquals("3 кг", text(form.findViewById(R.id.weight_sum)));
        assertEquals("1528 ₽", text(form.findViewById(R.id.total_sum)));
        // A seven-character code is checked as it is typed. WELCOME takes 10% off the order sum
        // only: 1378 × 0.9 + 150 = 1390.2, so delivery is not discounted.
        type(form, R.id.input_code, "WELCOME");
        settle();
        assertEquals("Скидка по промокоду (10%)", text(form.findViewById(R.id.saving_text)));
        assertEquals(View.VISIBLE, form.findViewById(R.id.saving_layout).getVisibility());
        // The expected total is built with String.format in the default locale instead of being
        // written out, so its decimal separator follows that locale.
        assertEquals(String.format("%.2f ₽", 1390.2), text(form.findViewById(R.id.total_sum)));

        ActivityShopOrderList list = send(form, "Ленина");
        assertEquals("Заказ № 1 - Обрабатывается", text(OrderListJobTest.card(list, 0).findViewById(R.id.title)));
        // After a successful order the local cart is empty, and once the old cart screen is
        // resumed it shows its no-goods view.
        assertTrue(Funcs.is_cart_empty(form.db));
        cart.resume();
        settle();
        assertEquals(View.VISIBLE, cart.get().findViewById(R.id.no_goods).getVisibility());
    }

    @Test
    public void promoCodeOfSevenCharactersIsChecked() throws Exception {
        ActivityShopMain main = startMain();
        CartJobTest.fill(main, 36, 4);
        ActivityShopOrderForm form = form(main);

        // NOCODE1 has seven characters and is rejected after the check settles. FOODUP clears the
        // error at once, and FOODUP55 shows it again with no settle in between. The total stays
        // 1200 + 150 = 1350, with no discount.
        type(form, R.id.input_code, "NOCODE1");
        settle();
        assertEquals("Неверный промокод", error(form.findViewById(R.id.input_layout_code)));
        assertEquals(View.GONE, form.findViewById(R.id.saving_layout).getVisibility());
        type(form, R.id.input_code, "FOODUP");
        assertNull(error(form.findViewById(R.id.input_layout_code)));
        type(form, R.id.input_code, "FOODUP55");
        assertEquals("Неверный промокод", error(form.findViewById(R.id.input_layout_code)));
        assertEquals("1350 ₽", text(form.findViewById(R.id.total_sum)));
    }

    @Test
    public void sumAndPromoCodeCallsAreLoggedWithoutTheSessionHash() throws Exception {
        ActivityShopMain main = startMain();
        CartJobTest.fill(main, 36, 4);
        // printed captures what the block writes. The sum and promo-code requests must appear in
        // it with their code parameter, while the value returned by Funcs.get_session must not.
        String log = printed(() -> {
            type(form(main), R.id.input_code, "NOCODE1");
            settle();
        });
        assertTrue(log, log.contains("order.sum.php?code=") && log.contains("promocode.valid.php?code=NOCODE1"));
        assertFalse(log, log.contains(Funcs.get_session(main)));
    }

    @Test
    public void streetHouseAndPhoneAreRequiredAndComeBack() throws Exception {
        ActivityShopMain main = startMain();
        CartJobTest.fill(main, 36, 4);
        ActivityShopOrderForm form = form(main);

        // Each tap on pay flags the first empty required field, in the order street, house, phone.
        // Once the street is typed its error clears and the house error appears in its place.
        form.findViewById(R.id.pay).performClick();
        assertEquals("Введите улицу", error(form.findViewById(R.id.input_layout_street)));
        type(form, R.id.input_street, "Ленина");
        form.findViewById(R.id.pay).performClick();
        assertNull(error(form.findViewById(R.id.input_layout_street)));
        assertEquals("Введите номер дома", error(form.findViewById(R.id.input_layout_house)));
        type(form, R.id.input_house, "5");
        type(form, R.id.input_flat, "12");
        form.findViewById(R.id.pay).performClick();
        assertEquals("Введите телефон", error(form.findViewById(R.id.input_layout_phone)));
        settle();
        // With a field missing, the form stays on screen and no success dialog appears.
        assertEquals(View.VISIBLE, form.findViewById(R.id.scroller).getVisibility());
        assertFalse(dialogTexts().contains("Заказ успешно оформлен"));

        form.finish();
        // A fresh form refills street, house and flat from the last attempt. The phone was never
        // typed in this test, so it is expected empty.
        form = form(main);
        assertEquals("Ленина", text(form.findViewById(R.id.input_street)));
        assertEquals("5", text(form.findViewById(R.id.input_house)));
        assertEquals("12", text(form.findViewById(R.id.input_flat)));
        assertEquals("", text(form.findViewById(R.id.input_phone)));
    }

    @Test
    public void deliveryAsSoonAsPossibleOrOnAChosenDayAndHour() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone where it is now 15 o'clock: "as soon as possible" is offered
            int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // For example, with UTC at 9 o'clock this sets GMT+6, making the local hour 15.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - utc)));
            if (weekend(Calendar.getInstance())) // weekend hours are 13:00 - 18:00: make it 12 o'clock
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utc)));
            // Days are formatted with the Russian locale so that the month word matches the text
            // on the order card.
            SimpleDateFormat day = new SimpleDateFormat("d MMMM", new Locale("ru"));
            Calendar now = Calendar.getInstance();
            ActivityShopMain main = startMain();

            CartJobTest.fill(main, 36, 4);
            ActivityShopOrderForm form = form(main);
            assertEquals(View.VISIBLE, form.findViewById(R.id.faster).getVisibility());
            form.findViewById(R.id.faster).performClick();
            assertEquals(View.GONE, form.findViewById(R.id.time_picker).getVisibility());
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); // as set, or one more if the hour has just turned
            // The fastest slot starts one hour after the current local hour and ends three hours
            // after that: at 15 it reads 16:00 - 19:00.
            assertEquals(day.format(now.getTime()) + ", " + (hour + 1) + ":00 - " + (hour + 4) + ":00", time(send(form, "Ленина")));

            CartJobTest.fill(main, 36, 4);
            form = form(main);
            form.findViewById(R.id.for_time).performClick();
            assertEquals(View.VISIBLE, form.findViewById(R.id.time_picker).getVisibility());
            int chosen = 0;
            // Steps forward from today to the first day that is neither Saturday nor Sunday.
            // chosen counts the days ahead and is used as the index in the day picker.
            do {
                now.add(Calendar.DATE, 1);
                chosen++;
            } while (weekend(now));
            pick(form.findViewById(R.id.day), chosen);
            NumberPicker hours = (NumberPicker) form.findViewById(R.id.time_nwe);
            assertEquals(View.VISIBLE, hours.getVisibility());
            // Index 1 of the weekday hour picker (time_nwe) is expected to be the 18:00 - 19:00
            // slot.
            pick(hours, 1);
            assertEquals(day.format(now.getTime()) + ", 18:00 - 19:00", time(send(form, "Ленина")));
        } finally {
            // The original default zone goes back even when an assertion fails, so other tests
            // keep the real clock.
            TimeZone.setDefault(zone);
        }
    }

    static boolean weekend(Calendar date) {
        // Uses the calendar's own time zone, so a shifted default zone changes what counts as a
        // weekend.
        int day = date.get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    @Test
    public void daysReadInRussianAndWeekendsGetTheirOwnHours() throws Exception {
        // The names are ordered by Calendar constants, Sunday being 1, so DAY_OF_WEEK - 1 indexes
        // them.
        String[] names = {"Воскресенье", "Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота"};
        ActivityShopMain main = startMain();
        CartJobTest.fill(main, 36, 4);
        ActivityShopOrderForm form = form(main);
        form.findViewById(R.id.for_time).performClick();
        NumberPicker days = (NumberPicker) form.findViewById(R.id.day);
        Calendar date = Calendar.getInstance(), weekendDay = null;
        int chosen = 0;
        // is_today_delivery shifts where tomorrow sits in the picker: the loop starts at that
        // index with tomorrow and checks each of the remaining entries up to index 6. For example,
        // when it is 1, entry 1 is tomorrow.
        for (int i = form.is_today_delivery; i < 7; i++) {
            date.add(Calendar.DATE, 1);
            assertEquals(names[date.get(Calendar.DAY_OF_WEEK) - 1] + ", " + date.get(Calendar.DAY_OF_MONTH),
                    days.getDisplayedValues()[i]);
            // Only the first weekend day found is kept, together with its picker index.
            if (weekend(date) && weekendDay == null) {
                weekendDay = (Calendar) date.clone();
                chosen = i;
            }
        }
        pick(days, chosen);
        // A weekend day swaps the hour pickers: time_we is shown, starting at 13:00 - 14:00, and
        // time_nwe is hidden.
        NumberPicker hours = (NumberPicker) form.findViewById(R.id.time_we);
        assertEquals(View.VISIBLE, hours.getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.time_nwe).getVisibility());
        assertEquals("13:00 - 14:00", hours.getDisplayedValues()[0]);
        // Index 1 of the weekend hours is 14:00 - 15:00, which must then appear on the new order's
        // card.
        pick(hours, 1);
        SimpleDateFormat day = new SimpleDateFormat("d MMMM", new Locale("ru"));
        assertEquals(day.format(weekendDay.getTime()) + ", 14:00 - 15:00", time(send(form, "Ленина")));
    }

    /** Turns a picker to a value as the user's scroll does, telling its listener. */
    static void pick(View view, int value) {
        NumberPicker picker = (NumberPicker) view;
        int old = picker.getValue();
        // NumberPicker.setValue does not notify its listener, so the listener recorded by the
        // shadow is called with the old and new values.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void serverErrors11And12ShowTheirMessagesAndGoBack() throws Exception {
        ActivityShopMain main = startMain();
        CartJobTest.fill(main, 36, 4);
        ActivityShopOrderForm form = form(main);
        type(form, R.id.input_street, "Ленина");
        type(form, R.id.input_house, "5");
        type(form, R.id.input_phone, "+79990001122");

        // The cart is changed after the form has loaded, with one unit of good 36. Sending is then
        // refused with a toast naming the 900 minimum, and the form closes.
        CartJobTest.fill(form, 36, 1);
        form.findViewById(R.id.pay).performClick();
        settle();
        assertEquals("Минимальная сумма заказа - 900 рублей", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());

        CartJobTest.fill(main, 36, 4);
        form = form(main);
        // Clearing the cart behind a loaded form makes sending fail with the empty-cart toast. The
        // form closes and no success dialog is shown.
        Funcs.cart_clear(form);
        settle();
        form.findViewById(R.id.pay).performClick();
        settle();
        assertEquals("В корзине нет товаров", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        assertFalse(dialogTexts().contains("Заказ успешно оформлен"));
    }
}
