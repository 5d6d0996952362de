/*
 * Drives the account dialog, opened from the main screen's toolbar menu, against the shop server
 * the tests start. It covers registration, field validation, password change, logout, login,
 * password recovery and a cart brought back after login. The helpers open the dialog, fill its
 * email and password, press a button and let the replies settle. Registering, logging out and
 * logging in finish the main screen, so restarted builds the screen it launched, and the later
 * steps must use the instance it returns. When logged out, the neutral button registers and the
 * positive one logs in. When logged in, they log out and change the password.
 */
package ru.quadatec.food_up;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobTest extends AppTest {

    /** Opens the menu's Аккаунт dialog. */
    static AlertDialog account(ActivityShopMain main) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_auth, 0);
        // Idling the main looper lets the menu action show its dialog before the latest dialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's fields and clicks one of its buttons. */
    static void submit(AlertDialog dialog, String email, String password, int button) throws Exception {
        // A null email leaves that field as it is. The password-change steps pass null and type
        // only a password.
        if (email != null) ((EditText) dialog.findViewById(R.id.input_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.input_password)).setText(password);
        dialog.getButton(button).performClick();
        // Waits for the request the click started to answer and for its result to show on the
        // dialog or as a toast.
        settle();
    }

    static CharSequence error(AlertDialog dialog, int layout) {
        return ((TextInputLayout) dialog.findViewById(layout)).getError();
    }

    /** The main screen the app started in place of the finished one. */
    static ActivityShopMain restarted(ActivityShopMain main) throws Exception {
        assertTrue(main.isFinishing());
        // Rebuilds the finished screen's next started intent as a live activity, as the system
        // would show it. settle then lets its startup requests answer.
        main = Robolectric.buildActivity(ActivityShopMain.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return main;
    }

    static ActivityShopMain register(ActivityShopMain main, String email, String password) throws Exception {
        submit(account(main), email, password, AlertDialog.BUTTON_NEUTRAL);
        return restarted(main);
    }

    @Test
    public void account() throws Exception {
        ActivityShopMain main = startMain();
        submit(account(main), "anna@example.ru", "secret", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Регистрация прошла успешно", ShadowToast.getTextOfLatestToast());
        // A non-empty token shows that registering also logged the user in.
        assertFalse(Funcs.get_token(main).isEmpty());
        main = restarted(main);
        account(main);
        // The logged-in dialog lists its title, the stored email, an empty field, and the log-out,
        // cancel and change-password buttons.
        assertEquals("[Аккаунт, anna@example.ru, , Выйти, Отмена, Изменить пароль]", dialogTexts().toString());
    }

    @Test
    public void registrationErrorsShowOnTheFields() throws Exception {
        AlertDialog dialog = account(startMain());
        submit(dialog, "", "", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Введите E-mail", error(dialog, R.id.input_layout_email));
        submit(dialog, "anna@example.ru", "", AlertDialog.BUTTON_NEUTRAL);
        // The email error clears once a valid email is typed, so each submit validates both fields
        // afresh.
        assertNull(error(dialog, R.id.input_layout_email));
        assertEquals("Введите пароль", error(dialog, R.id.input_layout_password));

        // The 250 letters plus the 11-character domain part make a 261-character email, over the
        // 255 limit. The two-letter password is under the minimum of 3.
        String longName = new String(new char[250]).replace('\0', 'a');
        submit(dialog, longName + "@example.ru", "12", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Длина E-mail должна быть от 5-ти до 255-ти символов", error(dialog, R.id.input_layout_email));
        assertEquals("Длина пароля должна быть от 3-х до 25-ти символов", error(dialog, R.id.input_layout_password));
        // An address with no at sign is within the length range but fails the format check.
        submit(dialog, "anna.example.ru", "secret", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Некорректный E-mail", error(dialog, R.id.input_layout_email));
        // None of the rejected submits closes the dialog or stores a token.
        assertTrue(dialog.isShowing());
        assertEquals("", Funcs.get_token(dialog.getContext()));
    }

    @Test
    public void passwordChangeAndLogOut() throws Exception {
        ActivityShopMain main = register(startMain(), "anna@example.ru", "secret");
        AlertDialog dialog = account(main);
        // A two-character new password is refused by the same length rule as at registration, and
        // the dialog stays open.
        submit(dialog, null, "12", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Длина пароля должна быть от 3-х до 25-ти символов", error(dialog, R.id.input_layout_password));
        submit(dialog, null, "newpass", AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("Пароль успешно изменён", ShadowToast.getTextOfLatestToast());

        SQLiteDatabase db = Funcs.getDB(main);
        // Good 6 is stored locally in the cart and as a favourite, so the logout below can be seen
        // to empty both tables.
        Funcs.add_into_cart(db, 6, 2, 120, false);
        Funcs.set_favorite(db, 6, true);
        account(main).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Logging out clears the token, the local cart and the favourites before the screen
        // restarts.
        assertEquals("", Funcs.get_token(main));
        assertTrue(Funcs.is_cart_empty(db));
        assertTrue(Funcs.is_favorites_empty(db));
        main = restarted(main);

        dialog = account(main);
        // After the change the old password no longer logs in, and the error shows on the password
        // field.
        submit(dialog, "anna@example.ru", "secret", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Неверный логин или пароль", error(dialog, R.id.input_layout_password));
        submit(dialog, "anna@example.ru", "newpass", AlertDialog.BUTTON_POSITIVE);
        // A successful login stores the email in the defaults along with a new token.
        assertEquals("anna@example.ru", Funcs.getDefaults("user_email", main));
        assertFalse(Funcs.get_token(main).isEmpty());
        restarted(main);
    }

    @Test
    public void takenEmailAndForgottenPassword() throws Exception {
        ActivityShopMain main = register(startMain(), "anna@example.ru", "secret");
        account(main).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        main = restarted(main);

        AlertDialog dialog = account(main);
        // The taken-email check ignores case, so a capitalised form of the registered address is
        // refused.
        submit(dialog, "Anna@example.ru", "other", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Данный E-mail занят", error(dialog, R.id.input_layout_email));

        // The forgot link turns the same dialog into password recovery and keeps the typed email
        // and its error.
        dialog.findViewById(R.id.forgot).performClick();
        assertEquals("[Авторизация, Anna@example.ru, Данный E-mail занят, Отмена, Восстановить пароль]", dialogTexts().toString());
        // Recovery is refused on the email field for an address that was never registered.
        submit(dialog, "boris@example.ru", "", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Неверный E-mail", error(dialog, R.id.input_layout_email));
        submit(dialog, "anna@example.ru", "", AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("Инструкции по восстановлению пароля отправлены на указанный E-mail", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cartFilledWhileLoggedInIsBackAfterLoggingInOnAFreshInstall() throws Exception {
        ActivityShopMain main = register(startMain(), "anna@example.ru", "secret");
        ActivityShopSearch search = SearchJobTest.searchFrom(main, "морковь");
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pay).performClick();
        // The card sends its count after a delay, so the looper runs 600 ms before settling lets
        // the server store the good.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        settle();
        account(main).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Dropping every saved preference after logout acts like a fresh install.
        PreferenceManager.getDefaultSharedPreferences(main).edit().clear().commit();

        main = restarted(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        submit((AlertDialog) ShadowDialog.getLatestDialog(), "anna@example.ru", "secret", AlertDialog.BUTTON_POSITIVE);
        main = restarted(main);
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_cart, 0);
        ActivityShopCart cart = Robolectric.buildActivity(ActivityShopCart.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        // The good added before logout comes back from the server into the cart once the same
        // account logs in again.
        assertTrue(texts(cart.findViewById(R.id.recyclerView)).contains("Морковь"));
    }
}
