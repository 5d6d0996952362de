/*
 * Drives the checkout screen: it fetches the cart totals from the server, lets the user pick a
 * delivery day and hour slot, checks a promo code, and posts the order. All network work runs on
 * short-lived background threads that report back by posting integer codes to the single Handler,
 * which updates the views on the main thread. Field values such as the totals, the promo code and
 * the address snapshot are shared between those threads and the handler. onCreate wires the views,
 * builds the day and slot pickers through calc_counters, and finally posts GET_INFO to load the
 * totals.
 */
package ru.quadatec.food_up;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Address fields are persisted per view id as the user types, so a returning user sees the last
 * values; the day picker holds seven entries, and which of three hour pickers is visible depends
 * on the chosen day.
 */
public class ActivityShopOrderForm extends AppCompatActivity {
    private GestureDetector gestureDetector;
    EditText inputStreet, inputHouse, inputPhone, inputFlat, inputDeal, inputComment, inputSrairwell, inputPromocode;
    TextInputLayout inputLayoutStreet, inputLayoutHouse, inputLayoutPhone, inputLayoutPromocode;
    SimpleDateFormat dateFormat;
    TextView price;
    RadioButton faster, for_time;
    NumberPicker counter_day, counter_time_we, counter_time_nwe, counter_time_td;
    View time_picker;

    /**
     * Set on the first pre-draw pass so the payment bar layout and slide-in animation run only
     * once.
     */
    boolean IS_CONTENT_DRAWN = false;
    /**
     * Message codes for the handler; each value is distinct, and the handler branches on msg.what
     * against these.
     */
    int
            GET_INFO = 0,
            SET_INFO = 1,
            ERROR_NET = 2,
            MAKE_ORDER = 3,
            ON_ORDER_SENT = 4,
            VALID_PROMO = 5,
            PROMO_ERROR = 6,
            CHECK_SUM = 7,
            SUM_IS_LOWER_MIN = 8,
            NO_GOODS = 9,
            HIDE_KEYBOARD = 10;
    Context ctx;
    Toolbar toolbar;
    AnalyticsApplication application;
    Tracker mTracker;
    TextView _delivery_sum, _sum, _weight_sum, _total_sum, _saving_text, _saving;
    View _saving_layout;
    /**
     * Totals from the order-sum response; they are written by the background thread and displayed
     * by the SET_INFO branch.
     */
    double delivery_sum, sum, weight_sum, total_sum, saving;
    /**
     * Guards GET_INFO and MAKE_ORDER against starting a second request while one is running; it is
     * reset by SET_INFO or by the threads on failure and success.
     */
    boolean loading = false;
    /**
     * Index of the selected hour slot in whichever slot list is currently visible; reset to 0
     * whenever the day changes so it never points past a shorter list.
     */
    int time_val = 0;
    /**
     * code is the promo code sent with the sum query and the order, and stays empty unless the
     * server accepts a code; the other strings are the address snapshot taken by make_an_order for
     * the order thread.
     */
    String code = "", house, stairwell, flat, phone, deal, comment, street;

    Date today, nextday;
    /**
     * 1 when index 0 of the day picker means today, 0 when it means tomorrow; it shifts every day
     * index by one when building dates.
     */
    int is_today_delivery;
    View progressBar;
    Button pay;
    NestedScrollView scroller;
    Calendar calendar = Calendar.getInstance();
    public SQLiteDatabase db;
    /**
     * Day labels and weekend flags, one per picker position, filled by calc_counters.
     */
    String[] day_titles = new String[7];
    boolean[] day_w = new boolean[7];
    /**
     * Month names in the form used when building the delivery text, indexed by month number minus
     * one.
     */
    String[] months = {"января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};
    /**
     * Weekday slots from 17:00 to 22:00; hour_titles2 holds the weekend slots from 13:00 to 18:00.
     */
    String[] hour_titles = {"17:00 - 18:00", "18:00 - 19:00", "19:00 - 20:00", "20:00 - 21:00", "21:00 - 22:00"};
    String[] hour_titles2 = {"13:00 - 14:00", "14:00 - 15:00", "15:00 - 16:00", "16:00 - 17:00", "17:00 - 18:00"};
    /**
     * Short Russian day names with Sunday at index 0 and Saturday at index 6, matched against the
     * "EE" date format to find the day of week.
     */
    String[] week_days = new String[]{"вс", "пн", "вт", "ср", "чт", "пт", "сб"};
    String[] time_titles;
    String[] today_hour_titles;
    int sale, hour;

    /**
     * Runs on the main thread; several branches start worker threads whose results come back as
     * further messages to this same handler.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {

            // Loads the order totals, hiding the form behind the progress bar until SET_INFO or
            // ERROR_NET restores it.
            if (msg.what == GET_INFO && !loading){
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                scroller.setVisibility(View.GONE);
                Thread t = new Thread(new Runnable() {
                    String result = "";
                    public void run() {
                        try {

                            // The promo code is URL-encoded into the query, so an empty code is
                            // sent as an empty parameter; session hash and token follow it.
                            String link = "https://shop-api.example/api/1.04/order.sum.php?code="+ URLEncoder.encode(code, "UTF-8")+"&hash="+Funcs.get_session(ctx)+"&token="+Funcs.get_token(ctx);
                            // Logs only the part before "&hash=", keeping the session values out
                            // of the log.
                            Funcs.print(link.substring(0, link.indexOf("&hash=")));
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);
                            // BasicResponseHandler throws for non-success HTTP statuses, which
                            // lands in the catch and posts ERROR_NET.
                            String response = hc.execute(request, res);
                            hc.getConnectionManager().shutdown();
                            result = response.toString();

                            System.out.println("http запрос конец");

                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);
                            // An "error" key means failure; otherwise a "response" object carries
                            // the five totals read below.
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                loading = false;
                                Funcs.msg(handler, ERROR_NET);
                            }else if(dataJsonObj.has("response")){
                                Funcs.print("success");
                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));
                                JSONObject obj = dataJsonObj.getJSONObject("response");
                                sum = obj.getDouble("sum");
                                delivery_sum = obj.getDouble("delivery_sum");
                                weight_sum = obj.getDouble("weight_sum");
                                total_sum = obj.getDouble("total_sum");
                                saving = obj.getDouble("saving");

                                // CHECK_SUM is queued before SET_INFO, so the minimum-sum check
                                // runs first and may leave the screen before the totals are shown.
                                Funcs.msg(handler, CHECK_SUM);
                                Funcs.msg(handler, SET_INFO);
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);

                            Funcs.msg(handler, ERROR_NET);
                            loading = false;
                        }
                    }
                });
                t.start();
            }
            // Shows the totals; the weight is multiplied by 1000 and truncated to int, so a
            // weight_sum of 1.2345 is passed on as 1234.
            if (msg.what == SET_INFO){
                price.setText(Funcs.SumFormat(total_sum, true));
                _sum.setText(Funcs.SumFormat(sum, true));
                _delivery_sum.setText(Funcs.SumFormat(delivery_sum, true));
                _weight_sum.setText(Funcs.WeightFormat((int) (weight_sum*1000)));
                _total_sum.setText(Funcs.SumFormat(total_sum, true));

                // The discount row appears only for a positive saving, labelled with the
                // percentage stored from the promo check, for example "(10%)".
                if (saving>0){
                    _saving_text.setText("Скидка по промокоду ("+ sale + "%)");
                    _saving.setText(Funcs.SumFormat(saving, true));
                    _saving_layout.setVisibility(View.VISIBLE);
                } else
                    _saving_layout.setVisibility(View.GONE);



                progressBar.setVisibility(View.GONE);
                scroller.setVisibility(View.VISIBLE);
                loading = false;
            }

            // Compares the goods sum, not the total with delivery, against 900; a sum of 850 shows
            // the toast and leaves the screen.
            if (msg.what == CHECK_SUM){
                if (sum < 900){
                    Toast.makeText(ctx, "Минимальная сумма заказа - 900 рублей", Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
            }

            // Restores the form after any failure; the worker threads reset loading themselves
            // before posting this.
            if (msg.what == ERROR_NET){
                Toast.makeText(ctx, "Ошибка соединения", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                scroller.setVisibility(View.VISIBLE);
            }

            // Sends the order using the fields captured by make_an_order plus the delivery time
            // built here from the pickers.
            if (msg.what == MAKE_ORDER && !loading){
                loading = true;
                Thread t = new Thread(new Runnable() {
                    String result = "";
                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/order.add.php";

                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();
                            HttpPost request = new HttpPost(link);

                            List<NameValuePair> nameValuePairs = new ArrayList<>();

                            String time_mark;
                            // Scheduled delivery: the date is today plus an offset derived from
                            // the picked day index.
                            if (for_time.isChecked()){
                                calendar = Calendar.getInstance();
                                // Offset is value minus is_today_delivery plus one; with today
                                // available, index 0 adds 0 days, while without it, index 2 adds 3
                                // days, matching how calc_counters filled the labels.
                                calendar.add(Calendar.DATE, (counter_day.getValue() - is_today_delivery + 1));
                                nextday = calendar.getTime();
                                dateFormat = new SimpleDateFormat("M");
                                // The "M" format gives 1 to 12, hence months[month-1].
                                int month = Integer.parseInt(dateFormat.format(nextday));
                                dateFormat = new SimpleDateFormat("d");
                                int day = Integer.parseInt(dateFormat.format(nextday));
                                // Day index 0 uses time_titles, the list calc_counters chose for
                                // that first entry (today's remaining slots, or the weekday or
                                // weekend list).
                                if (counter_day.getValue() == 0){
                                    time_mark = day + " " + months[month-1] + ", " + time_titles[time_val];
                                } else {
                                    // Later days pick the weekday or weekend list from day_w, the
                                    // same choice the day picker listener makes when showing a
                                    // time picker.
                                    if (!day_w[counter_day.getValue()])
                                        time_mark = day + " " + months[month-1] + ", " +  hour_titles[time_val];
                                    else
                                        time_mark = day + " " + months[month-1] + ", " +  hour_titles2[time_val];
                                }
                            } else {
                                // Fast delivery: a window from one to four hours after the current
                                // hour, so at 15:xx the text is "16:00 - 19:00".
                                calendar = Calendar.getInstance();
                                today = calendar.getTime();
                                dateFormat = new SimpleDateFormat("H");
                                hour = Integer.parseInt(dateFormat.format(today));
                                String time = (hour +1) + ":00 - " + (hour+4) + ":00";
                                dateFormat = new SimpleDateFormat("d");
                                int day = Integer.parseInt(dateFormat.format(today));
                                dateFormat = new SimpleDateFormat("M");
                                int month = Integer.parseInt(dateFormat.format(today));
                                // The result reads as day number, month name, then the slot, e.g.
                                // "5 марта, 18:00 - 19:00".
                                time_mark = day + " " + months[month-1] + ", " + time;
                            }

                            Funcs.print("TIME IS " + time_mark);

                            nameValuePairs.add(new BasicNameValuePair("hash", Funcs.get_session(ctx)));
                            nameValuePairs.add(new BasicNameValuePair("token", Funcs.get_token(ctx)));
                            nameValuePairs.add(new BasicNameValuePair("code", code));
                            nameValuePairs.add(new BasicNameValuePair("time_mark", time_mark));
                            nameValuePairs.add(new BasicNameValuePair("street", street));
                            nameValuePairs.add(new BasicNameValuePair("house", house));
                            nameValuePairs.add(new BasicNameValuePair("stairwell", stairwell));
                            nameValuePairs.add(new BasicNameValuePair("flat", flat));
                            nameValuePairs.add(new BasicNameValuePair("phone", phone));
                            nameValuePairs.add(new BasicNameValuePair("deal", deal));
                            nameValuePairs.add(new BasicNameValuePair("comment", comment));

                            // Fields are sent as a UTF-8 form body, so Cyrillic address text
                            // survives encoding.
                            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                            String response = hc.execute(request, res);
                            hc.getConnectionManager().shutdown();
                            result = response.toString();

                            System.out.println("http запрос конец");

                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);
                            // The "error" value is an array of codes; 11 means the sum is below
                            // the minimum, 12 means an empty cart, and any other code is shown as
                            // a connection error, one message per code.
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                loading = false;
                                JSONArray errors = dataJsonObj.getJSONArray("error");
                                for (int i = 0; i < errors.length(); i++) {

                                    switch (errors.getInt(i)) {
                                        case 11:
                                            handler.sendEmptyMessage(SUM_IS_LOWER_MIN);
                                            break;
                                        case 12:
                                            handler.sendEmptyMessage(NO_GOODS);
                                            break;
                                        default:
                                            Funcs.msg(handler, ERROR_NET);
                                            break;
                                    }

                                }

                            }else if(dataJsonObj.has("response")){
                                Funcs.print("success");

                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));
                                loading = false;
                                Funcs.cart_clear(db);
                                Funcs.setDefaults("clear_cart", "1", ctx);
                                Funcs.msg(handler, ON_ORDER_SENT);
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.print("Error");
                            loading = false;
                            Funcs.msg(handler, ERROR_NET);
                        }
                    }
                });
                t.start();
            }

            // Both server-side rejections show a toast and leave the screen, like the client-side
            // minimum check.
            if (msg.what == SUM_IS_LOWER_MIN){
                Toast.makeText(ctx, "Минимальная сумма заказа - 900 рублей", Toast.LENGTH_LONG).show();
                onBackPressed();
            }
            if (msg.what == NO_GOODS){
                Toast.makeText(ctx, "В корзине нет товаров", Toast.LENGTH_LONG).show();
                onBackPressed();
            }

            // Records an order event, then confirms; pressing OK or cancelling the dialog both
            // close this screen and open the order list.
            if (msg.what == ON_ORDER_SENT){
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("action")
                        .setAction("order")
                        .build());
                new AlertDialog.Builder(ctx)
                        .setMessage("Заказ успешно оформлен")
                        .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                                Intent intent = new Intent(ctx, ActivityShopOrderList.class);
                                ActivityShopOrderForm.this.startActivity(intent);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                finish();
                                Intent intent = new Intent(ctx, ActivityShopOrderList.class);
                                ActivityShopOrderForm.this.startActivity(intent);
                            }
                        })
                        .show();
            }
            // Checks a seven-character promo code; it is started by PromoWatcher, and unlike
            // GET_INFO it does not check or set loading.
            if (msg.what == VALID_PROMO){
                Thread t = new Thread(new Runnable() {
                    String result = "";
                    public void run() {
                        try {

                            // The code is read from the field at request time, so it always
                            // matches what was typed when the check began.
                            code = inputPromocode.getText().toString();
                            String link = "https://shop-api.example/api/1.04/promocode.valid.php?code="+ URLEncoder.encode(code, "UTF-8")+"&hash="+Funcs.get_session(ctx)+"&token="+Funcs.get_token(ctx);
                            Funcs.print(link.substring(0, link.indexOf("&hash=")));
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);
                            String response = hc.execute(request, res);
                            hc.getConnectionManager().shutdown();
                            result = response.toString();

                            System.out.println("http запрос конец");

                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);
                            // A rejected code is cleared so later sum queries and the order go
                            // without it.
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                loading = false;
                                code = "";
                                Funcs.msg(handler, PROMO_ERROR);
                            }else if(dataJsonObj.has("response")){
                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));
                                // Applies the result only if the field still holds the checked
                                // text; if the user edited it meanwhile, the stale answer is
                                // dropped.
                                if (code.equals(inputPromocode.getText().toString())) {
                                    sale = dataJsonObj.getInt("sale");
                                    // Stores the code as returned by the server, then reloads the
                                    // totals so the discount appears.
                                    code = dataJsonObj.getString("code");
                                    Funcs.msg(handler, HIDE_KEYBOARD);
                                    Funcs.msg(handler, GET_INFO);
                                }
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.print("Error");
                            loading = false;
                            code = "";
                            Funcs.msg(handler, ERROR_NET);
                        }
                    }
                });
                t.start();
            }

            // Marks the promo field invalid; PromoWatcher clears this once the text is seven
            // characters or fewer again.
            if (msg.what == PROMO_ERROR){
                inputLayoutPromocode.setError("Неверный промокод");
            }

            // Hides the soft keyboard after a promo code is accepted.
            if (msg.what == HIDE_KEYBOARD) {
                View view = inputPromocode;
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

        }
    };

    /**
     * The order of setup matters: radio listeners must be attached before calc_counters, because
     * it may call performClick on for_time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_order_form);
        ctx = this;
        application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);



        // Database handle used only to clear the cart after a successful order.
        db = Funcs.getDB(ctx);
        _sum = (TextView) findViewById(R.id.order_sum);
        _delivery_sum = (TextView) findViewById(R.id.delivery_sum);
        _weight_sum = (TextView) findViewById(R.id.weight_sum);
        _total_sum = (TextView) findViewById(R.id.total_sum);


        _saving_text = (TextView) findViewById(R.id.saving_text);
        _saving_layout = findViewById(R.id.saving_layout);
        _saving = (TextView) findViewById(R.id.saving);


        price = (TextView) findViewById(R.id.price);

        progressBar = findViewById(R.id.progressBar);
        scroller = (NestedScrollView) findViewById(R.id.scroller);

        faster = (RadioButton) findViewById(R.id.faster);
        for_time = (RadioButton) findViewById(R.id.for_time);
        counter_day = (NumberPicker) findViewById(R.id.day);
        counter_time_we = (NumberPicker) findViewById(R.id.time_we);
        counter_time_nwe = (NumberPicker) findViewById(R.id.time_nwe);
        counter_time_td = (NumberPicker) findViewById(R.id.time_td);
        time_picker = findViewById(R.id.time_picker);

        inputStreet = (EditText) findViewById(R.id.input_street);
        inputHouse = (EditText) findViewById(R.id.input_house);
        inputPhone = (EditText) findViewById(R.id.input_phone);
        inputSrairwell = (EditText) findViewById(R.id.input_stairwell);
        inputFlat = (EditText) findViewById(R.id.input_flat);

        inputDeal = (EditText) findViewById(R.id.input_deal);
        inputComment = (EditText) findViewById(R.id.input_comment);
        inputPromocode = (EditText) findViewById(R.id.input_code);

        inputLayoutStreet = (TextInputLayout) findViewById(R.id.input_layout_street);
        inputLayoutHouse = (TextInputLayout) findViewById(R.id.input_layout_house);
        inputLayoutPhone = (TextInputLayout) findViewById(R.id.input_layout_phone);
        inputLayoutPromocode = (TextInputLayout) findViewById(R.id.input_layout_code);

        // Every field except the promo code saves its text on each change; the promo field gets
        // its own watcher that triggers validation instead.
        inputStreet.addTextChangedListener(new MyTextWatcher(inputStreet));
        inputHouse.addTextChangedListener(new MyTextWatcher(inputHouse));
        inputPhone.addTextChangedListener(new MyTextWatcher(inputPhone));
        inputSrairwell.addTextChangedListener(new MyTextWatcher(inputSrairwell));
        inputFlat.addTextChangedListener(new MyTextWatcher(inputFlat));
        inputDeal.addTextChangedListener(new MyTextWatcher(inputDeal));
        inputComment.addTextChangedListener(new MyTextWatcher(inputComment));
        inputPromocode.addTextChangedListener(new PromoWatcher(inputPromocode));

        // Restores saved field text under key "input" plus the view id; setText fires the
        // watchers, which store the same value back.
        if (Funcs.getDefaults("input" + inputStreet.getId(), ctx) != null)
            inputStreet.setText(Funcs.getDefaults("input" + inputStreet.getId(), ctx));
        if (Funcs.getDefaults("input" + inputHouse.getId(), ctx) != null)
            inputHouse.setText(Funcs.getDefaults("input" + inputHouse.getId(), ctx));
        if (Funcs.getDefaults("input" + inputPhone.getId(), ctx) != null)
            inputPhone.setText(Funcs.getDefaults("input" + inputPhone.getId(), ctx));
        if (Funcs.getDefaults("input" + inputSrairwell.getId(), ctx) != null)
            inputSrairwell.setText(Funcs.getDefaults("input" + inputSrairwell.getId(), ctx));
        if (Funcs.getDefaults("input" + inputFlat.getId(), ctx) != null)
            inputFlat.setText(Funcs.getDefaults("input" + inputFlat.getId(), ctx));
        if (Funcs.getDefaults("input" + inputDeal.getId(), ctx) != null)
            inputDeal.setText(Funcs.getDefaults("input" + inputDeal.getId(), ctx));
        if (Funcs.getDefaults("input" + inputComment.getId(), ctx) != null)
            inputComment.setText(Funcs.getDefaults("input" + inputComment.getId(), ctx));

        gestureDetector = new GestureDetector(new SwipeGestureDetector());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Оформление заказа");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // The payment bar is kept hidden until the layout height is known.
        final LinearLayout payment_outer = (LinearLayout) findViewById(R.id.payment_outer);
        payment_outer.setVisibility(View.GONE);
        final ViewGroup.MarginLayoutParams parms = (ViewGroup.MarginLayoutParams)findViewById(R.id.payment_outer).getLayoutParams();
        final View outer = findViewById(R.id.outer);
        ViewTreeObserver obs = outer.getViewTreeObserver();
        // On the first pre-draw, the bar's top margin is set to the outer height minus
        // Funcs.d(ctx, 68), it is shifted down by the same amount, then slid back to 0 after 300
        // ms over 500 ms.
        obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if(!IS_CONTENT_DRAWN){
                    IS_CONTENT_DRAWN = true;
                    int height = outer.getHeight();
                    parms.setMargins(0, height - Funcs.d(ctx, 68), 0, 0);
                    payment_outer.setLayoutParams(parms);

                    payment_outer.setTranslationY(Funcs.d(ctx, 68));
                    payment_outer.setVisibility(View.VISIBLE);
                    ObjectAnimator transAnimation = ObjectAnimator.ofFloat(payment_outer,"translationY", Funcs.d(ctx, 68),0);
                    transAnimation.setStartDelay(300);
                    transAnimation.setDuration(500);
                    transAnimation.start();
                }
                // Returning true lets the current draw pass go ahead.
                return true;
            }
        });

        // The two radio buttons are kept mutually exclusive by hand; only the scheduled option
        // shows the day and time pickers.
        faster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for_time.setChecked(false);
                faster.setChecked(true);
                time_picker.setVisibility(View.GONE);
            }
        });
        for_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for_time.setChecked(true);
                faster.setChecked(false);
                time_picker.setVisibility(View.VISIBLE);
            }
        });


        Typeface myFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface myFont2 = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Bold.ttf");
        pay = (Button) findViewById(R.id.pay);
        price.setTypeface(myFont);
        _delivery_sum.setTypeface(myFont2);
        _sum.setTypeface(myFont2);
        _total_sum.setTypeface(myFont2);
        _weight_sum.setTypeface(myFont2);
        _saving.setTypeface(myFont2);
        TextView free_delivery = (TextView) findViewById(R.id.free_delivery);
        free_delivery.setTypeface(myFont);

        // Colour 0x00FFFFFF has zero alpha, so the picker divider lines are drawn invisible.
        Funcs.setDividerColor(counter_day, Color.parseColor("#00FFFFFF"));
        Funcs.setDividerColor(counter_time_we, Color.parseColor("#00FFFFFF"));
        Funcs.setDividerColor(counter_time_nwe, Color.parseColor("#00FFFFFF"));
        Funcs.setDividerColor(counter_time_td, Color.parseColor("#00FFFFFF"));


        // The day picker spans indices 0 to 6, one per day_titles entry, and does not wrap around.
        counter_day.setWrapSelectorWheel(false);
        counter_day.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        counter_day.setOnLongPressUpdateInterval(100);
        counter_day.setMinValue(0);
        counter_day.setMaxValue(day_titles.length-1);

        counter_time_we.setOnLongPressUpdateInterval(100);
        counter_time_we.setMinValue(0);

        counter_time_nwe.setOnLongPressUpdateInterval(100);
        counter_time_nwe.setMinValue(0);

        counter_time_td.setOnLongPressUpdateInterval(100);
        counter_time_td.setMinValue(0);

        // The weekday and weekend slot pickers have fixed lists of five; the today picker gets its
        // range in calc_counters.
        counter_time_nwe.setMaxValue(hour_titles.length-1);
        counter_time_nwe.setDisplayedValues(hour_titles);

        counter_time_we.setMaxValue(hour_titles2.length-1);
        counter_time_we.setDisplayedValues(hour_titles2);

        // Fills the day labels and today's slots, and may force scheduled delivery, before the
        // first totals request.
        calc_counters();

        // Pressing Done on the comment field submits the order; returning false leaves the default
        // editor action handling in place.
        inputComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    make_an_order();
                }
                return false;
            }
        });


        // Shows the time picker matching the chosen day: today's remaining slots for index 0 when
        // today is available, otherwise weekday or weekend slots from day_w.
        counter_day.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                Funcs.print("COUNTER - id3 weekend -  " + day_w[counter_day.getValue()]);
                if (counter_day.getValue() <= 0 && is_today_delivery != 0){
                    Funcs.print("today_hour_titles " + (today_hour_titles.length-1));
                    counter_time_nwe.setVisibility(View.GONE);
                    counter_time_td.setVisibility(View.VISIBLE);
                    counter_time_we.setVisibility(View.GONE);
                } else if (!day_w[counter_day.getValue()]) {
                    Funcs.print("hour_titles " + (hour_titles.length-1));
                    counter_time_we.setVisibility(View.GONE);
                    counter_time_td.setVisibility(View.GONE);
                    counter_time_nwe.setVisibility(View.VISIBLE);
                } else {
                    Funcs.print("hour_titles2 " + (hour_titles2.length-1));
                    counter_time_we.setVisibility(View.VISIBLE);
                    counter_time_td.setVisibility(View.GONE);
                    counter_time_nwe.setVisibility(View.GONE);
                }

                // All pickers and time_val go back to the first slot so the index stays valid for
                // the newly shown list.
                counter_time_nwe.setValue(0);
                counter_time_td.setValue(0);
                counter_time_we.setValue(0);

                time_val = 0;
            }
        });
        // One listener shared by the three time pickers; only the visible one can change, so
        // time_val follows it.
        NumberPicker.OnValueChangeListener time_change_listener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                time_val = numberPicker.getValue();
            }
        };
        counter_time_nwe.setOnValueChangedListener(time_change_listener);
        counter_time_td.setOnValueChangedListener(time_change_listener);
        counter_time_we.setOnValueChangedListener(time_change_listener);

        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                make_an_order();
            }
        });

        // Starts the totals request; the form stays hidden behind the progress bar until it
        // answers.
        Funcs.msg(handler, GET_INFO);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("page")
                .setAction("" + ctx.getClass().getSimpleName())
                .build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Turns horizontal flings into swipe callbacks; all thresholds are in raw touch coordinates.
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        // Constants

        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {

                // A fling that strays more than 200 vertically is ignored; otherwise it needs 120
                // horizontal travel and a horizontal speed above 200.
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();

                if (diffAbs > SWIPE_MAX_OFF_PATH)
                    return false;
                // Left swipe
                if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    ActivityShopOrderForm.this.onLeftSwipe();
                }
                // Right swipe
                else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Right swipes additionally need e1.getX() divided by Funcs.d(ctx) to be below
                    // 20 before going back.
                    if (e1.getX() / Funcs.d(ctx) < 20)
                        ActivityShopOrderForm.this.onRightSwipe();
                }

            } catch (Exception e) {

            }
            // Any exception, such as a missing start event, is swallowed, and the fling is never
            // reported as consumed.
            return false;
        }
    }

    /**
     * Saves the field text on every edit under "input" plus the view id, the same key onCreate
     * reads back.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;
        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        public void afterTextChanged(Editable editable) {
            Funcs.setDefaults("input" + view.getId(), ((TextView)view).getText().toString(), ctx);
        }
    }
    /**
     * Drives promo validation from the field length: any edit drops the applied code and hides the
     * discount row.
     */
    private class PromoWatcher implements TextWatcher {
        private View view;
        private PromoWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            code = "";
            _saving_layout.setVisibility(View.GONE);
            // Seven characters is the only length that triggers a server check; at 6 nothing is
            // sent, at 8 the field is marked invalid.
            if (charSequence.length() <= 7) {
                inputLayoutPromocode.setErrorEnabled(false);
            }
            if (charSequence.length() == 7){
                handler.sendEmptyMessage(VALID_PROMO);
            }
            if (charSequence.length() > 7){
                inputLayoutPromocode.setError("Неверный промокод");
            }
        }

        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * Returns false when the trimmed text is empty, so a value of only spaces also fails; an error
     * already shown is left as is, and valid input clears it.
     */
    private boolean validateInput(EditText input, TextInputLayout inputLayout, String errorMessage) {
        if (input.getText().toString().trim().isEmpty()) {
            if (!inputLayout.isErrorEnabled())
                inputLayout.setError(errorMessage);
            return false;
        } else {
            inputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * If the view accepts focus, the window is asked to keep the soft keyboard visible.
     */
    private void requestFocus(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Checks street, house and phone in that order and stops at the first empty one, so only one
     * error shows at a time.
     */
    public void make_an_order(){
        if (!validateInput(inputStreet, inputLayoutStreet, "Введите улицу")) {
            return;
        }
        if (!validateInput(inputHouse, inputLayoutHouse, "Введите номер дома")) {
            return;
        }
        if (!validateInput(inputPhone, inputLayoutPhone, "Введите телефон")) {
            return;
        }
        boolean error_time = false;
        if (error_time){
            new AlertDialog.Builder(ctx)
                    .setMessage("Невозможно осуществить доставку к указанному времени")
                    .setNegativeButton("ОК", null)
                    .show();
        }else {
            // Copies the field texts into fields the order thread reads, so later edits do not
            // change the order being sent.
            street = inputStreet.getText().toString();
            house = inputHouse.getText().toString();
            stairwell = inputSrairwell.getText().toString();
            flat = inputFlat.getText().toString();

            phone = inputPhone.getText().toString();
            deal = inputDeal.getText().toString();
            comment = inputComment.getText().toString();

            // Hides the form before posting MAKE_ORDER; it is restored by ERROR_NET or replaced by
            // the confirmation dialog.
            progressBar.setVisibility(View.VISIBLE);
            scroller.setVisibility(View.GONE);
            Funcs.msg(handler, MAKE_ORDER);
        }
    }

    /**
     * Builds the day picker labels and weekend flags, decides whether today is offered with its
     * remaining slots, and picks which time picker shows first.
     */
    public void calc_counters(){
        calendar = Calendar.getInstance();
        today = calendar.getTime();
        dateFormat = new SimpleDateFormat("H");
        // Current hour, 0 to 23, used for the today cut-off, the fast-delivery window and hiding
        // fast delivery.
        hour = Integer.parseInt(dateFormat.format(today));

        // Matches the short Russian day name against week_days; if nothing matches, week_day stays
        // 1 and the day counts as a weekday.
        dateFormat = new SimpleDateFormat("EE", new Locale("ru"));
        String day_of_week = dateFormat.format(today);

        int week_day = 1;
        for (int i=0;i<7;i++){
            if (week_days[i].equals(day_of_week)){
                week_day = i;
                break;
            }
        }

        boolean is_weekend = week_day == 0 || week_day == 6;
        Funcs.print("IS WEEKEND - " + is_weekend);

        // Today is offered before 18:00 on weekdays and before 14:00 on weekends; the first slot
        // starts four hours after the current hour.
        if ((hour < 18 && !is_weekend) || (hour < 14 && is_weekend)){
            int _hour = hour;
            day_titles[0] = "Сегодня";
            is_today_delivery = 1;
            day_w[0] = is_weekend;
            _hour +=4;
            if (!is_weekend){
                //Пн - Пт (17:00 - 22:00)
                if (_hour < 17) {_hour = 17;}
                // Weekday slots run to 22:00 and start no earlier than 17:00: at 15:xx the start
                // is 19, giving 3 slots from 19:00 to 22:00, while at 10:xx it is raised to 17,
                // giving 5.
                today_hour_titles = new String[22 - _hour];
                for (int i=_hour;i<22;i++)
                    today_hour_titles[i-_hour] = (i) + ":00 - " + (i+1) + ":00";
            } else {
                //Сб - Вс (13:00 - 18:00)
                if (_hour < 13) {_hour = 13;}
                // Weekend slots run from 13:00 to 18:00: at 11:xx the start is 15, giving 15:00,
                // 16:00 and 17:00.
                today_hour_titles = new String[18 - _hour];
                for (int i=_hour;i<18;i++)
                    today_hour_titles[i-_hour] = (i) + ":00 - " + (i+1) + ":00";
            }
        } else {
            // Past the cut-off the today list is empty and day index 0 becomes tomorrow.
            is_today_delivery = 0;
            today_hour_titles = new String[]{};
        }

        // Fast delivery is offered only on weekdays from 14:00 to 18:59 and weekends from 10:00 to
        // 14:59; otherwise scheduled delivery is forced and the fast option is hidden.
        if ((hour >= 19 || hour < 14) && !is_weekend){
            for_time.performClick();
            faster.setVisibility(View.GONE);
        } else if (((hour >= 15) || (hour < 10)) && is_weekend) {
            for_time.performClick();
            faster.setVisibility(View.GONE);
        }

        // Fills the remaining positions with following days; the calendar advances one day per
        // pass, so position i is today plus (i - is_today_delivery + 1) days.
        for (int i=is_today_delivery;i<7;i++){
            calendar.add(Calendar.DATE, 1);
            nextday = calendar.getTime();
            dateFormat = new SimpleDateFormat("d");
            int day_m = Integer.parseInt(dateFormat.format(nextday));


            dateFormat = new SimpleDateFormat("EEEE", new Locale("ru"));
            String day = dateFormat.format(nextday);
            // The full day name is capitalised and followed by the day of month, e.g. "Суббота,
            // 12".
            day = day.substring(0, 1).toUpperCase() + day.substring(1);
            day_titles[i] = day + ", " + day_m;

            dateFormat = new SimpleDateFormat("EE", new Locale("ru"));
            week_day = 1;
            day_of_week = dateFormat.format(nextday);

            for (int j=0;j<7;j++){
                if (week_days[j].equals(day_of_week)){
                    week_day = j;
                    break;
                }
            }

            // The weekend flag uses the same name lookup as for today, so unmatched names count as
            // weekdays.
            is_weekend = week_day == 0 || week_day == 6;
            day_w[i] = is_weekend;
        }

        counter_day.setDisplayedValues(day_titles);

        int counter_time_max_val;

        // The time picker for position 0 is chosen here, and time_titles is set to the same list
        // so MAKE_ORDER can read slot time_val for day 0.
        if (is_today_delivery > 0){
            counter_time_max_val = today_hour_titles.length-1;
            time_titles = today_hour_titles;
            counter_time_td.setMaxValue(counter_time_max_val);
            counter_time_td.setDisplayedValues(today_hour_titles);
            counter_time_td.setVisibility(View.VISIBLE);
            counter_time_we.setVisibility(View.GONE);
            counter_time_nwe.setVisibility(View.GONE);
        } else if (!day_w[0]) {
            //Пн - Пт (17:00 - 22:00)
            counter_time_max_val = hour_titles.length-1;
            // Tomorrow is a weekday: slots 17:00 to 22:00.
            time_titles = hour_titles;
            counter_time_nwe.setMaxValue(counter_time_max_val);
            counter_time_nwe.setDisplayedValues(hour_titles);
            counter_time_td.setVisibility(View.GONE);
            counter_time_we.setVisibility(View.GONE);
            counter_time_nwe.setVisibility(View.VISIBLE);
        } else {
            //Сб - Вс (13:00 - 18:00)
            counter_time_max_val = hour_titles2.length-1;
            // Tomorrow is a weekend day: slots 13:00 to 18:00.
            time_titles = hour_titles2;
            counter_time_we.setMaxValue(counter_time_max_val);
            counter_time_we.setDisplayedValues(hour_titles2);
            counter_time_td.setVisibility(View.GONE);
            counter_time_we.setVisibility(View.VISIBLE);
            counter_time_nwe.setVisibility(View.GONE);
        }

        // Resets the shared calendar to now, since the day loop left it six or seven days ahead.
        calendar = Calendar.getInstance();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shop_order_form, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void onLeftSwipe() {

    }

    /**
     * A right swipe from near the left edge acts like the back button.
     */
    private void onRightSwipe() {
        onBackPressed();
    }

    /**
     * Lets the gesture detector see every touch first; when it reports a touch as handled, the
     * event is not passed to the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (gestureDetector.onTouchEvent(e))
            return true;
        return super.dispatchTouchEvent(e);
    }
}
