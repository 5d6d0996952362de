/*
 * Static helpers shared across the shop screens: price, weight and volume formatting, dp and
 * screen-size conversion, widget styling, navigation intents, and the local cart and favorites
 * tables. Cart and favorite methods come in two forms. The SQLiteDatabase overloads read or write
 * the in_cart and favorite tables directly. The Context overloads hand their arguments to Requests
 * through its static fields and post a message to Requests.handler. The session hash and token
 * live in the default SharedPreferences under the keys "hash" and "token".
 */
package ru.quadatec.food_up;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.RatingBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Funcs {
    public static Typeface Font(Context ctx) {
        return Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Regular.ttf");
    }
    public static Typeface FontBold(Context ctx) {
        return Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Bold.ttf");
    }

    /**
     * Appends the ruble sign when rub is true, so 150 becomes "150 ₽".
     */
    public static String SumFormat(int _sum, boolean rub) {
        String sum = _sum + "";
        if (rub) {
            sum+=" ₽";
        }
        return sum;
    }

    public static String SumFormat(double _sum, boolean rub) {
        String sum;
        // сумма целая, без копеек
        if (_sum % 1 == 0) {
            sum = ((int) _sum) + "";
        } else {
            // String.format uses the default locale, so 99.5 becomes "99.50" or "99,50" depending
            // on the device; whole values such as 150.0 skip this branch and print as "150".
            sum = String.format("%.2f",_sum);
        }
        if (rub) {
            sum+=" ₽";
        }
        return sum;
    }

    /**
     * Takes grams and returns text. Below 1000 it prints grams; from 1000 it divides by 1000 and
     * shows kilograms with up to two decimals. 1250 gives 1.25, whose tenths are not whole, so
     * "%.2f" is used. 1500 gives 1.5, so "%.1f" is used. 2000 prints "2 кг" and 750 prints "750
     * г".
     */
    public static String WeightFormat(int _sum) {
        String sum;
        // больше килограмма
        if (_sum >= 1000) {
            double sum_f = _sum / 1000.;
            // не кратно 100 г
            if (sum_f * 10 % 1 != 0) {
                // Rounds to two places, so 1234 g shows as 1.23 in the device locale's decimal
                // format.
                sum = String.format("%.2f",sum_f);
            }
            // кратно 100 г, но не целому кг
            else if (sum_f % 1 != 0) {
                sum = String.format("%.1f",sum_f);
            }
            // сумма целая, без грамм
            else {
                sum = ((int) sum_f) + "";
            }
            sum+=" кг";

        }
        // меньше кг
        else {
            sum = _sum + " г";
        }
        return sum;
    }

    /**
     * Same branching as WeightFormat but with millilitres and litres: 1500 gives "1.5 л" and 250
     * gives "250 мл", with the decimal separator taken from the device locale.
     */
    public static String VolumeFormat(int _sum) {
        String sum;
        // больше 1 литра
        if (_sum >= 1000) {
            double sum_f = _sum / 1000.;
            // не кратно 100 мл
            if (sum_f * 10 % 1 != 0) {
                sum = String.format("%.2f",sum_f);
            }
            // кратно 100 мл, но не целому литру
            else if (sum_f % 1 != 0) {
                sum = String.format("%.1f",sum_f);
            }
            // сумма целая, без мл
            else {
                sum = ((int) sum_f) + "";
            }
            sum+=" л";

        }
        // меньше 1 литра
        else {
            sum = _sum + " мл";
        }
        return sum;
    }

    // public method to write value
    public static void setDefaults(String key, String value, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns only after the value is stored.
        editor.commit();
    }

    // public method to get value
    public static String getDefaults(String key, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key was never set; get_session and get_token turn that null into
        // an empty string.
        return preferences.getString(key, null);
    }
    public static void print(String msg) {
        System.out.println(msg);
    }
    // ответ сервера в лог, без хэша сессии и токена
    public static void print_response(String result) {
        // Blanks the string values of "hash" and "token" JSON fields before printing, so {"hash" :
        // "abc"} is logged as {"hash":""}; whitespace around the colon is matched too.
        print(result.replaceAll("\"(hash|token)\"\\s*:\\s*\"[^\"]*\"", "\"$1\":\"\""));
    }

    // десятичное значение плотности
    public static float d(Context ctx) {
        return ctx.getResources().getDisplayMetrics().density;
    }

    // пиксели из дп
    public static int d(Context ctx, int num) {
        // Truncates toward zero: 162 dp at density 2.625 gives 425.25, so 425 px.
        return (int) (d(ctx) * num);
    }

    // размеры экрана в дп (без строки состояния)
    public static Point screen_sizes(Context ctx) {
        float d = d(ctx);
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Pixel size divided by density and truncated, so 1080 px wide at density 3.0 gives 360
        // dp; callers compare these values with dp thresholds such as 450 and 600.
        return new Point((int) (size.x/d), (int) (size.y/d));

    }

    // цвет линий, обозначающих диапазон числового скроллинга
    public static void setDividerColor(NumberPicker picker, int color)
    {
        // Finds the NumberPicker field named mSelectionDivider by reflection and replaces its
        // drawable with a plain color. If no field has that name, nothing changes, and any errors
        // are only printed.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first matching field.
                break;
            }
        }
    }

    // цвета звёзд рейтинга
    public static void ratingStyle(RatingBar view, Context ctx) {
        // Assumes the progress drawable is a LayerDrawable with at least three layers; layer 2 is
        // tinted gold and layers 0 and 1 get the background color.
        LayerDrawable stars = (LayerDrawable) view.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(ctx.getResources().getColor(R.color.gold), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(ctx.getResources().getColor(R.color.background), PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(ctx.getResources().getColor(R.color.background), PorterDuff.Mode.SRC_ATOP);
    }

    public static void openCart(Context ctx) {
        Intent intent = new Intent(ctx, ActivityShopCart.class);
        ctx.startActivity(intent);
    }
    public static void openOrderList(Context ctx) {
        Intent intent = new Intent(ctx, ActivityShopOrderList.class);
        ctx.startActivity(intent);
    }
    public static void openHelp(Context ctx) {
        Intent intent = new Intent(ctx, ActivityShopHelp.class);
        ctx.startActivity(intent);
    }

    public static void serch(String query, Context ctx) {

        // событие поиска в Google Analytics
        Activity act = (Activity) ctx;
        // ctx must be an Activity whose Application is an AnalyticsApplication, or these casts
        // throw ClassCastException.
        Tracker mTracker = ((AnalyticsApplication) act.getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("action")
                .setAction("search")
                .setLabel(query) // что ищет пользователь
                .build());

        Intent intent = new Intent(ctx, ActivityShopSearch.class);
        intent.putExtra("query", query);
        ctx.startActivity(intent);
    }
    public static void Order(Context ctx) {
        Intent intent = new Intent(ctx, ActivityShopOrderForm.class);
        ctx.startActivity(intent);
    }

    // открыть БД
    public static SQLiteDatabase getDB(Context ctx) {
        // Creates a new DBHelper on every call, and the returned database is not closed here;
        // cart_clear(Context) closes its own copy after use.
        DBHelper dbHelper = new DBHelper(ctx);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db;
    }
    // добавить товар в корзину
    public static void add_into_cart(SQLiteDatabase db, int good_id, int count, double price, boolean is_bulk) {
        ContentValues cv = new ContentValues();
        // цена за одну бутылку 0.25л вместо цены за 1 литр
        if (is_bulk) {
            price = price / 4;
        }
        if (count > 0) {
            // не больше 20 штук одного товара
            if (count > 20)
                count = 20;
            // изменяю корзину
            cv.put("id", good_id);
            cv.put("count", count);
            cv.put("price", price);

            // Tries an update first and inserts only when no row matched, so this method never
            // adds the same id twice.
            int updCount = db.update("in_cart", cv, "id = " + good_id, null);
            // если обновить не удалось, добавляю
            if (updCount == 0) {
                db.insert("in_cart", null, cv);
            }
        } else {
            // удаляю
            delete_from_cart(db, good_id);
        }
    }
    /**
     * Passes its arguments through static fields of Requests rather than inside the message, so
     * they are shared by every caller; the fields are assigned before the message is posted.
     */
    public static void add_into_cart(Context ctx, int good_id, int count) {
        Requests._ctx = ctx;
        Requests._good_id = good_id;
        Requests._count = count;
        Requests.handler.sendEmptyMessage(Requests.ADD_TO_CART);
    }

    // обновить цену товара в корзине
    public static void update_price_in_cart(SQLiteDatabase db, int good_id, double price, boolean is_bulk) {
        ContentValues cv = new ContentValues();
        // цена за одну бутылку 0.25л вместо цены за 1 литр
        if (is_bulk) {
            price = price / 4;
        }
        cv.put("id", good_id);
        cv.put("price", price);
        db.update("in_cart", cv, "id = " + good_id, null);
    }

    // получить товары из корзины
    public static ArrayList<Integer> get_from_cart(SQLiteDatabase db, int offset, int count) {
        ArrayList<Integer> in_cart = new ArrayList<Integer>();

        Cursor c = db.query("in_cart", null, null, null, null, null, null);

        if (c.move(offset + 1) && count >= 0) {
            // ставлю курсор на 1ый предмет (с offset с 0)
            // для того, чтобы курсор стоял на последней позиции
            // move на 1 больший элемент
            // и тогда метод вернет false
            // иначе курсор на последней позиции вернет true

            // цикл по строкам результата запроса
            int counter = 0;
            int idColIndex = c.getColumnIndex("id");
            do {
                in_cart.add(c.getInt(idColIndex));
                counter++;
            }
            while (c.moveToNext() && (counter < count && count > 0 || count == 0));
        }
        c.close();
        return in_cart;
    }

    /**
     * Adds count times stored price for every row, so 3 items at 49.5 and 1 item at 20 give 168.5;
     * an empty cart gives 0.
     */
    public static double cart_sum(SQLiteDatabase db) {
        double sum = 0;
        Cursor c = db.query("in_cart", null, null, null, null, null, null);

        // ставлю курсор на 1ый предмет (с 0)
        if (c.moveToFirst()) {
            // цикл по строкам результата запроса
            int countColIndex = c.getColumnIndex("count");
            int priceColIndex = c.getColumnIndex("price");
            do {
                sum += c.getInt(countColIndex) * c.getDouble(priceColIndex);
            } while (c.moveToNext());
        }
        c.close();
        return sum;
    }

    // удалить товар из корзины
    public static void delete_from_cart(SQLiteDatabase db, int id) {
        db.delete("in_cart", "id = " + id, null);
    }

    // количество товара в корзине
    public static int count_in_cart(SQLiteDatabase db, int good_id) {
        // Stays 0 when the good has no cart row.
        int count = 0;
        Cursor c = db.query("in_cart", null, "id = " + good_id, null, null, null, null);
        int countColIndex = c.getColumnIndex("count");
        if (c.moveToFirst()) {
            count = c.getInt(countColIndex);
        }
        c.close();
        return count;
    }

    public static int cart_size(SQLiteDatabase db) {
        // Counts rows, not items, so two goods with count 5 each give 2.
        Cursor c = db.query("in_cart", null, null, null, null, null, null);
        int size = c.getCount();
        c.close();
        return size;
    }

    public static boolean is_cart_empty(SQLiteDatabase db) {
        return cart_size(db) <= 0;
    }

    public static void cart_clear(SQLiteDatabase db) {
        db.delete("in_cart", null, null);
    }
    // очистить корзину
    public static void cart_clear(Context ctx) {
        // Unlike the SQLiteDatabase overload, this opens and closes its own database, then posts
        // CART_CLEAR to Requests.handler with the context stored in Requests._ctx.
        SQLiteDatabase db = getDB(ctx);
        db.delete("in_cart", null, null);
        db.close();

        Requests._ctx = ctx;
        Requests.handler.sendEmptyMessage(Requests.CART_CLEAR);
    }

    public static void favorite_clear(SQLiteDatabase db) {
        db.delete("favorite", null, null);
    }

    public static boolean is_favorite(SQLiteDatabase db, int good_id) {

        Cursor c = db.query("favorite", null, "id = " + good_id, null, null, null, null);
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }
    /**
     * With is_fav true, the update sets id to its own value, so it only reveals whether the row
     * exists, and insert adds the row if it does not. With false, the row is deleted. Either way,
     * this method leaves at most one row per id.
     */
    public static void set_favorite(SQLiteDatabase db, int good_id, boolean is_fav) {
        ContentValues cv = new ContentValues();
        if (is_fav) {
            cv.put("id", good_id);
            int updCount = db.update("favorite", cv, "id = " + good_id, null);
            // если обновить не удалось, добавляю
            if (updCount == 0) {
                db.insert("favorite", null, cv);
            }
        } else {
            db.delete("favorite", "id = " + good_id, null);
        }
    }
    /**
     * Encodes is_fav as 1 or 0 in Requests._favorite; the same FAVORITE_ADD message is sent for
     * both adding and removing.
     */
    public static void set_favorite(Context ctx, int good_id, boolean is_fav) {
        Requests._ctx = ctx;
        Requests._good_id = good_id;
        if (is_fav) {
            Requests._favorite = 1;
        } else {
            Requests._favorite = 0;
        }
        Requests.handler.sendEmptyMessage(Requests.FAVORITE_ADD);
    }

    // получить избранные товары
    public static ArrayList<Integer> get_favorites(SQLiteDatabase db, int offset, int count) {
        ArrayList<Integer> favorites = new ArrayList<Integer>();

        Cursor c = db.query("favorite", null, null, null, null, null, null);

        if (c.move(offset + 1) && count >= 0) {
            // ставлю курсор на 1ый предмет (с offset с 0)
            // для того, чтобы курсор стоял на последней позиции
            // move на 1 больший элемент
            // и тогда метод вернет false
            // иначе курсор на последней позиции вернет true

            // цикл по строкам результата запроса
            int counter = 0;
            int idColIndex = c.getColumnIndex("id");
            do {
                favorites.add(c.getInt(idColIndex));
                counter++;
            }
            while (c.moveToNext() && (counter < count && count > 0 || count == 0));
        }
        c.close();
        return favorites;
    }

    public static int favorites_size(SQLiteDatabase db) {
        Cursor c = db.query("favorite", null, null, null, null, null, null);
        int size = c.getCount();
        c.close();
        return size;
    }

    public static boolean is_favorites_empty(SQLiteDatabase db) {
        return favorites_size(db) <= 0;
    }

    public static int getImageResourceId(Context context, String imageName) {
        // getIdentifier returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
    }

    public static void msg(Handler handler, int m) {
        handler.sendEmptyMessage(m);
    }

    public static void tracker() {
    }

    public static String device_id(Context ctx) {
        // Reads ANDROID_ID from the system secure settings as a string.
        String android_id = android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        return android_id;
    }

    public static void set_session(Context ctx, String hash) {
        Funcs.setDefaults("hash", hash, ctx);
    }
    public static void set_token(Context ctx, String token) {
        Funcs.setDefaults("token", token, ctx);
    }

    public static void check_session(Context ctx, String hash) {
        // get_session returns "" rather than null, so this comparison also works before any hash
        // is stored; the value is written only when it differs.
        if (!Funcs.get_session(ctx).equals(hash)) {
            Funcs.set_session(ctx, hash);
        }
    }
    public static String get_session(Context ctx) {
        return Funcs.getDefaults("hash", ctx) != null ? Funcs.getDefaults("hash", ctx) : "";
    }
    public static String get_token(Context ctx) {
        return Funcs.getDefaults("token", ctx) != null ? Funcs.getDefaults("token", ctx) : "";
    }
}
