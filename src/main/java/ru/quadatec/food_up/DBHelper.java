package ru.quadatec.food_up;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database: "in_cart" holds a row per good in the cart (its count and the price of one
 * unit), "favorite" a row per favourite good.
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, "food_up", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table in_cart (id integer primary key, count integer, price real);");
        db.execSQL("create table favorite (id integer primary key);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
