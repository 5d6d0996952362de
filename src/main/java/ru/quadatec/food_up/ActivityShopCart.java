/*
 * Shows the shopping cart by fetching cart items page by page from an HTTP JSON endpoint on
 * background threads and listing them in a RecyclerView, with a payment bar, running total, sort
 * dialog, clear-cart action and search. The worker threads and the UI thread talk only through
 * `handler`, whose message codes drive loading and display; results pass between them in the
 * fields new_shopProducts and _sum. The `loading` flag blocks a new request while one is running,
 * `all_loaded` stops paging, and goods_count counts the items fetched so far. onCreate builds the
 * UI and sends the first GET_GOODS; pull-to-refresh and onResume send it again, and scrolling near
 * the end sends GOODS_LOAD.
 */
package ru.quadatec.food_up;

import android.animation.ObjectAnimator;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Activity whose list, total and empty view are driven by handler messages rather than direct
 * calls from the worker threads.
 */
public class ActivityShopCart extends AppCompatActivity {

    AnalyticsApplication application;
    Tracker mTracker;

    /**
     * Index of the chosen sort option, 0 to 3, matching the order of the four spinner labels;
     * saved under the "sort" default and sent as the sort query parameter.
     */
    int sort;
    /**
     * Last value passed to sum_update; the pay button checks it against the order minimum.
     */
    double total_sum;

    /**
     * Its x value picks the layout: below 600 gives one linear column, otherwise a two-column
     * grid.
     */
    Point screen_sizes;
    Context ctx;
    SQLiteDatabase db;

    Toolbar toolbar;

    RecyclerView recyclerView;
    RecyclerAdapterShopProduct recyclerAdapterShopProduct;
    int columns;
    Button pay;
    TextView sum_text;
    View no_goods;

    SwipeRefreshLayout mSwipeRefreshLayout;
    SwipeRefreshLayout.OnRefreshListener onRefreshListener;

    FloatingActionButton fab;
    View fab_layout, fab_scale;
    Animation fab_show;

    /**
     * Items on screen; on first load the adapter is given this same list object.
     */
    ArrayList<ShopProduct> shopProducts = new ArrayList<ShopProduct>();
    private LinearLayoutManager layoutManagerPhone;
    private GridLayoutManager layoutManagerTablet;

    private GestureDetector gestureDetector;

    /**
     * Lets the pre-draw listener place the payment bar only once, since onPreDraw fires before
     * every frame.
     */
    boolean IS_CONTENT_DRAWN = false;

    /**
     * Message codes checked in handleMessage; the values 0 to 6 only need to be distinct.
     */
    int GET_GOODS = 0;
    int UPDATE_RVGOODS = 1;
    int ERROR_NET = 2;
    int GOODS_LOAD = 3;
    int ADD_GOODS = 4;
    int STOP_REFRESH = 5;
    int CART_SUM = 6;

    /**
     * Number of items fetched so far: the first page's count, then increased by each appended
     * page; used for the next page offset and the scroll trigger.
     */
    int goods_count = 0;
    /**
     * Buffer filled by a worker thread and read then set to null by the UPDATE_RVGOODS or
     * ADD_GOODS branch.
     */
    ArrayList<ShopProduct> new_shopProducts;

    /**
     * True from when a request starts until its results are shown or it fails; GET_GOODS and
     * GOODS_LOAD are ignored while it is set.
     */
    boolean loading = false;
    /**
     * Set when a page returns fewer than 20 items, so the scroll listener stops asking for more.
     */
    boolean all_loaded = false;
    /**
     * Cart sum from the latest response, shown by the CART_SUM branch.
     */
    double _sum;

    /**
     * Zeroed in onCreate and shared with the adapter; shift[1] is subtracted from goods_count to
     * get the next page offset.
     */
    int[] shift = new int[2];

    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

    /**
     * Replaced by each request thread; the previous instance's connection manager is shut down
     * before a new request starts.
     */
    DefaultHttpClient hc = new DefaultHttpClient();

    /**
     * Created with no Looper argument, so it is bound to the thread that builds the activity and
     * handleMessage runs there; worker threads post to it and never touch views directly.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Full reload from offset 0; skipped while any request is still running.
            if (msg.what == GET_GOODS && !loading) {

                // Cleared so paging can resume after a refresh, because a new first page may be
                // full again.
                all_loaded = false;
                loading = true;

                // Releases the client left by the previous request before the thread below creates
                // a new one.
                hc.getConnectionManager().shutdown();

                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            // First page: offset 0, at most 20 items, the current sort, and the
                            // session hash and token read through Funcs.
                            String link = "https://shop-api.example/api/1.04/cart.get.php?sort="
                                    + sort + "&offset=0&count=20&hash=" + Funcs.get_session(ctx)
                                    + "&token="
                                    + Funcs.get_token(ctx);

                            System.out.println("http запрос начало");
                            hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();

                            HttpGet request = new HttpGet(link);

                            // BasicResponseHandler returns the body as a string and throws for
                            // status codes of 300 and above, which sends control to the catch
                            // block.
                            result = hc.execute(request, res).toString();

                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);

                            // A server "error" reply stops the spinner without a toast; only
                            // exceptions show the connection error.
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                loading = false;
                                Funcs.msg(handler, STOP_REFRESH);


                            } else if (dataJsonObj.has("response")) {
                                Funcs.print("success");

                                // Each successful reply carries a hash, which is passed to
                                // Funcs.check_session.
                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));

                                new_shopProducts = new ArrayList<>();
                                // The reported count is both the loop bound and the page-size
                                // check; for example a count of 7 sets all_loaded and leaves
                                // goods_count at 7.
                                goods_count = dataJsonObj.getJSONObject("response").getInt("count");
                                if (goods_count < 20) {
                                    all_loaded = true;
                                }

                                // Saved under the "cart_cum" default so onResume can show it
                                // again; the CART_SUM message applies it on the UI thread.
                                _sum = dataJsonObj.getJSONObject("response").getDouble("sum");
                                Funcs.setDefaults("cart_cum", "" + _sum, ctx);
                                handler.sendEmptyMessage(CART_SUM);

                                // Reads the items array by index up to count; if the array is
                                // shorter, getJSONObject throws and the catch block reports a
                                // network error.
                                for (int i = 0; i < goods_count; i++) {
                                    JSONObject obj = dataJsonObj.getJSONObject("response").getJSONArray("items").getJSONObject(i);

                                    int id = obj.getInt("id");
                                    int cat_id = obj.getInt("cat_id");
                                    int section_id = obj.getInt("section_id");
                                    String title = obj.getString("title");
                                    String image_mini = obj.getString("image_mini");
                                    String text = obj.getString("text");
                                    double unit_size = obj.getDouble("unit_size");
                                    String unit = obj.getString("unit");
                                    String container = obj.getString("container");
                                    double price = obj.getDouble("price");
                                    double prev_price = obj.getDouble("prev_price");
                                    double rating = obj.getDouble("rating");
                                    boolean is_favorite = obj.getInt("is_favorite") == 1;

                                    // Writes the server's favorite flag and cart quantity for each
                                    // item into the local database, with "bulk" containers passed
                                    // as true.
                                    Funcs.set_favorite(db, id, is_favorite);

                                    int in_cart = obj.getInt("in_cart");
                                    Funcs.add_into_cart(db, id, in_cart, price, container.equals("bulk"));

                                    // The section id is passed reduced by one; the arguments
                                    // false, an empty int array and 0 fill fields this response
                                    // does not carry.
                                    new_shopProducts.add(new ShopProduct(id, cat_id, section_id - 1,
                                            title, text, price, prev_price,
                                            false, new int[]{}, 0, rating, new String[]{image_mini},
                                            unit_size, unit, container
                                    ));
                                }
                                // Hands the new list to the UI thread, which replaces the
                                // displayed list with it.
                                Funcs.msg(handler, UPDATE_RVGOODS);
                            }

                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                            loading = false;
                            Funcs.msg(handler, STOP_REFRESH);
                        }
                    }
                });
                t.start();
            }

            // Replaces the whole displayed list with the first page; an empty page shows the empty
            // view instead of the list.
            if (msg.what == UPDATE_RVGOODS) {
                Funcs.print("UPDATE_RVGOODS");
                if (new_shopProducts.size() == 0)
                {
                    Funcs.print("projects are 0");
                    no_goods.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                else
                {
                    no_goods.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // The first non-empty result creates the layout manager and adapter; later
                    // reloads only swap the data into the existing adapter.
                    if (shopProducts.size() == 0) {
                        Funcs.print("projects was 0");
                        shopProducts = new_shopProducts;

                        // Same width rule as onCreate; the scroll listener reads whichever manager
                        // field matches the width, so it must be the one attached.
                        if (screen_sizes.x < 600) {
                            columns = 1;
                            layoutManagerPhone = new LinearLayoutManager(ctx);
                            recyclerView.setLayoutManager(layoutManagerPhone);
                        } else {
                            columns = 2;
                            layoutManagerTablet = new GridLayoutManager(ctx, 2);
                            recyclerView.setLayoutManager(layoutManagerTablet);
                        }
                        recyclerAdapterShopProduct = new RecyclerAdapterShopProduct(shopProducts, db, shift);
                        recyclerView.setAdapter(recyclerAdapterShopProduct);

                    } else {
                        Funcs.print("projects wasn't 0 " + goods_count);
                        shopProducts = new_shopProducts;
                        recyclerAdapterShopProduct.swap(shopProducts);

                    }
                }
                // Ends the load: drops the buffer, allows the next request and hides the spinner.
                new_shopProducts = null;
                loading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            if (msg.what == ERROR_NET) {
                Toast.makeText(ctx, "Ошибка соединения", Toast.LENGTH_LONG).show();
            }

            // Sent after failures; when nothing has been loaded yet it hides both the list and the
            // empty view.
            if (msg.what == STOP_REFRESH)
            {
                mSwipeRefreshLayout.setRefreshing(false);
                // A failed reload that starts from an empty list leaves only a blank area, with no
                // list and no empty-cart message.
                if (shopProducts.size() == 0) {

                    recyclerView.setVisibility(View.GONE);
                    no_goods.setVisibility(View.GONE);
                }
            }

            // Loads the next page and appends it; unlike GET_GOODS it leaves all_loaded as it is.
            if (msg.what == GOODS_LOAD && !loading) {
                Funcs.print("GOODS_LOAD");

                loading = true;

                hc.getConnectionManager().shutdown();

                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            // Offset is goods_count minus shift[1]; for example 20 fetched with
                            // shift[1] = 2 requests items from offset 18.
                            String link = "https://shop-api.example/api/1.04/cart.get.php?sort="
                                    + sort + "&offset=" + (goods_count - shift[1])
                                    + "&count=20&hash=" + Funcs.get_session(ctx) + "&token="
                                    + Funcs.get_token(ctx);

                            System.out.println("http запрос начало");
                            hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();

                            HttpGet request = new HttpGet(link);

                            result = hc.execute(request, res).toString();

                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);

                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                loading = false;
                                Funcs.msg(handler, STOP_REFRESH);


                            } else if (dataJsonObj.has("response")) {
                                Funcs.print("success");

                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));

                                new_shopProducts = new ArrayList<>();
                                // Kept local so goods_count grows by it: pages of 20, 20 and 5
                                // give 40 and then 45, and the short last page sets all_loaded.
                                int _goods_count = dataJsonObj.getJSONObject("response").getInt("count");
                                if (_goods_count < 20) {
                                    all_loaded = true;
                                }
                                goods_count += _goods_count;

                                _sum = dataJsonObj.getJSONObject("response").getDouble("sum");
                                Funcs.setDefaults("cart_cum", "" + _sum, ctx);
                                handler.sendEmptyMessage(CART_SUM);

                                for (int i = 0; i < _goods_count; i++) {
                                    JSONObject obj = dataJsonObj.getJSONObject("response").getJSONArray("items").getJSONObject(i);

                                    int id = obj.getInt("id");
                                    int cat_id = obj.getInt("cat_id");
                                    int section_id = obj.getInt("section_id");
                                    String title = obj.getString("title");
                                    String image_mini = obj.getString("image_mini");
                                    String text = obj.getString("text");
                                    double unit_size = obj.getDouble("unit_size");
                                    String unit = obj.getString("unit");
                                    String container = obj.getString("container");
                                    double price = obj.getDouble("price");
                                    double prev_price = obj.getDouble("prev_price");
                                    double rating = obj.getDouble("rating");
                                    boolean is_favorite = obj.getInt("is_favorite") == 1;

                                    Funcs.set_favorite(db, id, is_favorite);

                                    int in_cart = obj.getInt("in_cart");
                                    Funcs.add_into_cart(db, id, in_cart, price, container.equals("bulk"));

                                    new_shopProducts.add(new ShopProduct(id, cat_id, section_id - 1,
                                            title, text, price, prev_price,
                                            false, new int[]{}, 0, rating, new String[]{image_mini},
                                            unit_size, unit, container
                                    ));
                                }
                                // The UI thread appends these items instead of replacing the list.
                                Funcs.msg(handler, ADD_GOODS);
                            }

                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                            loading = false;
                            Funcs.msg(handler, STOP_REFRESH);
                        }
                    }
                });
                t.start();
            }

            // Appends each new item to the displayed list, points the adapter at that list and
            // refreshes it.
            if (msg.what == ADD_GOODS) {
                Funcs.print("ADD_GOODS");
                if (new_shopProducts.size() != 0) {
                    Funcs.print("new_shopProducts.size(): " + new_shopProducts.size());
                    for (int i = 0; i < new_shopProducts.size(); i++) {

                        shopProducts.add(new_shopProducts.get(i));
                        // Keeps the adapter's list field on the same list object that was just
                        // extended.
                        recyclerAdapterShopProduct.shopProducts = shopProducts;
                        recyclerAdapterShopProduct.notifyDataSetChanged();

                    }
                }
                new_shopProducts = null;
                loading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // Runs on the UI thread, where the sum text view may be updated; ctx is this activity,
            // set in onCreate.
            if(msg.what == CART_SUM){
                ((ActivityShopCart)ctx).sum_update(_sum);

            }
        }
    };

    /**
     * Sets up the screen and listeners, then sends the first GET_GOODS. The database and sum_text
     * must be set before anything that uses them, and the handler must be able to find every view,
     * since the reply can arrive after this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_cart);
        ctx = this;

        shift[0] = 0;
        shift[1] = 0;

        application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);

        // Uses the saved sort index when present; otherwise stores "0" so later reads find a
        // value. A stored value that is not a number makes parseInt throw.
        sort = 0;
        if (Funcs.getDefaults("sort", ctx) != null)
            sort = Integer.parseInt(Funcs.getDefaults("sort", ctx));
        else
            Funcs.setDefaults("sort", "0", ctx);

        db = Funcs.getDB(ctx);

        pay = (Button) findViewById(R.id.order);
        sum_text = (TextView)findViewById(R.id.price);
        // Shows a zero total until the server's sum arrives; sum_text must be looked up first.
        sum_update(0);


        // Gets its touch events from dispatchTouchEvent below, before any child view handles them.
        gestureDetector = new GestureDetector(new SwipeGestureDetector());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Корзина");

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        screen_sizes = Funcs.screen_sizes(ctx);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(itemAnimator);

        // The initial layout manager, chosen by the same width rule as the UI-thread handler uses
        // later.
        if (screen_sizes.x < 600) {
            columns = 1;
            layoutManagerPhone = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManagerPhone);
        } else {
            columns = 2;
            layoutManagerTablet = new GridLayoutManager(ctx, 2);
            recyclerView.setLayoutManager(layoutManagerTablet);
        }

        Typeface myFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Regular.ttf");

        ((TextView) findViewById(R.id.price)).setTypeface(myFont);

        // Stays hidden until the first pre-draw pass gives the height its position depends on. The
        // empty click listener makes the bar take taps, so they do not reach the list under it.
        final LinearLayout payment_outer = (LinearLayout) findViewById(R.id.payment_outer);
        payment_outer.setVisibility(View.GONE);
        payment_outer.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                }
        );
        
        final ViewGroup.MarginLayoutParams parms = (ViewGroup.MarginLayoutParams) findViewById(R.id.payment_outer).getLayoutParams();

        final View outer = findViewById(R.id.outer);
        ViewTreeObserver obs = outer.getViewTreeObserver();
        // Waits for the first pre-draw pass, when outer has its real height, then pins the bar to
        // the bottom and slides it into view.
        obs.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (!IS_CONTENT_DRAWN) {
                            IS_CONTENT_DRAWN = true;

                            int height = outer.getHeight();

                            // The top margin puts the bar Funcs.d(ctx, 68) above the bottom of
                            // outer; the translation then pushes it down by the same amount, so it
                            // starts out of view.
                            parms.setMargins(0, height - Funcs.d(ctx, 68), 0, 0);
                            payment_outer.setLayoutParams(parms);

                            payment_outer.setTranslationY(Funcs.d(ctx, 68));
                            payment_outer.setVisibility(View.VISIBLE);

                            // Slides from that offset back to 0 after a 300 ms delay and over 500
                            // ms; onPreDraw returns true so drawing goes ahead.
                            ObjectAnimator transAnimation = ObjectAnimator.ofFloat(payment_outer,
                                    "translationY", Funcs.d(ctx, 68), 0);
                            transAnimation.setStartDelay(300);

                            transAnimation.setDuration(500);
                            transAnimation.start();
                        }
                        return true;
                    }
                }
        );

        fab = (FloatingActionButton) findViewById(R.id.fabButton);

        fab_layout = findViewById(R.id.fab);
        fab_scale = findViewById(R.id.fabScale);
        // Grows the button from zero to full size around its center, starting after 800 ms and
        // lasting 80 ms.
        fab_show = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        fab_show.setStartOffset(800);
        fab_show.setDuration(80);

        fab_show.setInterpolator(new LinearInterpolator());
        fab_scale.startAnimation(fab_show);

        fab.setVisibility(View.VISIBLE);
        // Opens a sort dialog whose spinner positions match the sort values 0 to 3 and starts at
        // the current one.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx,R.style.MyAlertDialogStyle);
                builder.setTitle("Сортировать");

                View viewInflated = LayoutInflater.from(ctx).inflate(R.layout.dialog_set_filter, (ViewGroup) findViewById(android.R.id.content), false);

                String[] data = {"по названию", "по цене", "по рейтингу", "по популярности"};

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                        android.R.layout.simple_spinner_item, data);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                final Spinner spinner = (Spinner) viewInflated.findViewById(R.id.sort);
                // Tapping anywhere in the dialog's outer view opens the spinner's dropdown.
                viewInflated.findViewById(R.id.outer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        spinner.performClick();
                    }
                });
                spinner.setAdapter(adapter);

                spinner.setPrompt("Сортировать по");
                spinner.setSelection(sort);

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

                builder.setView(viewInflated);

                // Saves the new sort and restarts the activity with its own intent, so the list
                // loads again from offset 0 in the new order.
                builder.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        sort = spinner.getSelectedItemPosition();

                        Funcs.setDefaults("sort", "" + sort, ctx);

                        dialog.dismiss();
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);

                    }
                });
                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });

        // Three cases: a total of 0 or less reports an empty cart, a positive total below 900 (for
        // example 850) shows the minimum-order message, and 900 or more calls Funcs.Order.
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(total_sum > 0) {
                    if (total_sum >= 900) {
                        Funcs.Order(ctx);
                    } else {
                        new AlertDialog.Builder(ctx)
                                .setMessage("Минимальная сумма заказа - 900 рублей")
                                .setNegativeButton("ОК", null).show();
                    }
                } else {
                    new AlertDialog.Builder(ctx)
                            .setMessage("В корзине нет товаров")
                            .setNegativeButton("ОК", null).show();
                }
            }
        });

        no_goods = findViewById(R.id.no_goods);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Shows the spinner at once, because the first GET_GOODS is sent at the end of onCreate.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Funcs.msg(handler, GET_GOODS);

            }
        };

        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        // Asks for the next page when fewer than 11 fetched items lie past the last visible one:
        // with 20 fetched, last position 10 gives 10 and loads, but position 9 gives 11 and does
        // not.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int last_pos;

                if (screen_sizes.x < 600)
                    last_pos = layoutManagerPhone.findLastVisibleItemPosition();
                else
                    last_pos = layoutManagerTablet.findLastVisibleItemPosition();
                if (goods_count - last_pos < 11 && !loading && !all_loaded) {
                    Funcs.msg(handler, GOODS_LOAD);
                }
                // While a page is loading and the last fetched item is on screen, the spinner
                // shows that more is coming.
                if (loading && (goods_count - 1 == last_pos) && (!all_loaded)) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        Funcs.print("EEEEEEEEEE");

        // Starts the first load; its results reach the list through UPDATE_RVGOODS.
        Funcs.msg(handler, GET_GOODS);
    }


    /**
     * Reloads the cart when the empty view is showing or a "1" clear_cart flag was left in the
     * defaults. The flag is then set to "" so it triggers only once. A reload asked for during a
     * load is ignored by the handler.
     */
    @Override
    public void onResume() {
        Funcs.print("onResume " + shopProducts.size());
        super.onResume();

        boolean clear_cart = false;
        if(Funcs.getDefaults("clear_cart", ctx) != null && Funcs.getDefaults("clear_cart", ctx).equals("1")){
            clear_cart = true;
            Funcs.setDefaults("clear_cart", "", ctx);
        }

        //если корзина пустая, то надо обновить, вдруг там появились товары
        //или если надо обновить при очистке
        if(no_goods.getVisibility() == View.VISIBLE || clear_cart)
            onRefreshListener.onRefresh();

        // Logs a page event named after this activity's class each time it is resumed.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("page")
                .setAction("" + ctx.getClass().getSimpleName())
                .build());

        // Redraws the rows with any database changes made while another screen was shown.
        if (recyclerAdapterShopProduct != null)
            recyclerAdapterShopProduct.notifyDataSetChanged();

        // Shows the last saved sum; a non-numeric stored value makes parseDouble throw.
        if (Funcs.getDefaults("cart_cum", ctx) != null)
            sum_update(Double.parseDouble(Funcs.getDefaults("cart_cum", ctx)));

    }

    /**
     * Keeps the number checked by the pay button and the text shown in one place; Funcs.SumFormat
     * builds the text.
     */
    public void sum_update(double sum){
        total_sum = sum;
        sum_text.setText(Funcs.SumFormat(total_sum, true));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * The clear action asks for confirmation only when Funcs.is_cart_empty reports items. On yes
     * it clears the cart through both the database and context overloads of Funcs.cart_clear, logs
     * the event and shows the empty view. Returning false lets the framework's usual menu handling
     * continue.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_shop_cart, menu);

        MenuItem action_clear = menu.findItem(R.id.action_clear);
        action_clear.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if(!Funcs.is_cart_empty(db)) {
                    new AlertDialog.Builder(ctx)
                            .setMessage("Очистить корзину?")
                            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Funcs.cart_clear(db);
                                    Funcs.cart_clear(ctx);
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("action")
                                            .setAction("cart_clear")
                                            .build());

                                    no_goods.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                }
                            })
                            .setNegativeButton("Отмена", null).show();
                }
                return false;
            }
        });

        // On submit, the search view is cleared, collapsed and unfocused before the query goes to
        // Funcs.serch; typing alone does nothing.
        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                searchView.setQuery("", true);
                searchView.setIconified(true);
                searchView.clearFocus();
                Funcs.serch(query, ctx);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }



    /**
     * Turns horizontal flings into navigation. A fling whose vertical drift is over 200 is
     * ignored. A right-to-left fling of over 120 with speed over 200 calls onLeftSwipe. A
     * left-to-right fling of the same size calls onRightSwipe, which goes back, but only when its
     * start x divided by Funcs.d(ctx) is below 20. For example, starting at x 10 and ending at x
     * 200 gives a right swipe of 190. Exceptions are swallowed, and false is always returned, so
     * the fling also reaches the views.
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        private static final int SWIPE_MAX_OFF_PATH = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();

                if (diffAbs > SWIPE_MAX_OFF_PATH)
                    return false;

                // Left swipe
                if (diff > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    ActivityShopCart.this.onLeftSwipe();
                }
                // Right swipe
                else if (-diff > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                        && e1.getX() / Funcs.d(ctx) < 20) {
                    ActivityShopCart.this.onRightSwipe();
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * A left swipe has no action.
     */
    private void onLeftSwipe() {
    }

    private void onRightSwipe() {
        onBackPressed();
    }

    /**
     * Passes every touch to the gesture detector first so edge swipes work over the whole screen.
     * The event is consumed only when the detector reports it as handled; otherwise normal
     * dispatch continues.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (gestureDetector.onTouchEvent(e)){
            return true;
        } else {
            return super.dispatchTouchEvent(e);
        }
    }



}
