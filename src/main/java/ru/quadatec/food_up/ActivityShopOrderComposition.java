/*
 * Shows the goods in one order as a paged list that is fetched over HTTP, 20 items per page. The
 * Handler runs on the thread that built the activity and acts as a dispatcher. GET_GOODS and
 * GOODS_LOAD each start a worker thread that downloads a page and parses its JSON into ShopProduct
 * objects. The worker posts UPDATE_RVGOODS or ADD_GOODS so the RecyclerView is changed back on
 * that thread. The fields loading, all_loaded, goods_count and new_shopProducts are shared by the
 * workers, the handler and the scroll listener to decide when another page may be requested.
 * onCreate must set the context, database, order_id, sort and views before it sends the first
 * GET_GOODS, since the handler reads all of them.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ActivityShopOrderComposition extends AppCompatActivity {
    /**
     * Set to the activity in onCreate; the worker threads, dialogs and listeners all use it as
     * their Context.
     */
    Context ctx;
    SQLiteDatabase db;
    AnalyticsApplication application;
    Tracker mTracker;
    RecyclerAdapterShopProduct recyclerAdapterShopProduct;
    ArrayList<ShopProduct> shopProducts = new ArrayList<ShopProduct>();
    RecyclerView recyclerView;
    /**
     * Index of the chosen sort option (0 to 3, matching the dialog list), saved in defaults under
     * "sort" and sent as the sort query parameter.
     */
    int sort;
    SwipeRefreshLayout mSwipeRefreshLayout;
    SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    /**
     * An x below 600 selects a one-column LinearLayoutManager, otherwise a two-column grid;
     * onCreate, UPDATE_RVGOODS and the scroll listener repeat the same test, so all three must
     * stay in agreement.
     */
    Point screen_sizes;
    View no_goods;
    private GridLayoutManager layoutManagerTablet;
    private LinearLayoutManager layoutManagerPhone;
    Toolbar toolbar;
    int columns;
    int order_id;

    private GestureDetector gestureDetector;

    /**
     * Hand-off buffer from a worker thread to the handler: filled before UPDATE_RVGOODS or
     * ADD_GOODS is posted, read by that message, then set to null.
     */
    ArrayList<ShopProduct> new_shopProducts;
    /**
     * Message codes: GET_GOODS reloads from offset 0, GOODS_LOAD fetches the next page,
     * UPDATE_RVGOODS and ADD_GOODS apply results, ERROR_NET shows a toast, STOP_REFRESH hides the
     * refresh spinner.
     */
    int GET_GOODS = 0;
    int UPDATE_RVGOODS = 1;
    int ERROR_NET = 2;
    int GOODS_LOAD = 3;
    int ADD_GOODS = 4;
    int STOP_REFRESH = 5;

    /**
     * Number of items loaded so far; it is the offset of the next page and the end point in the
     * scroll-distance test.
     */
    int goods_count = 0;
    /**
     * Set before a worker starts and cleared when its result is applied or fails; while true,
     * further GET_GOODS and GOODS_LOAD messages are ignored.
     */
    boolean loading = false;
    /**
     * Becomes true once a page returns fewer than 20 items, which stops the scroll listener from
     * asking for more.
     */
    boolean all_loaded = false;

    /**
     * Each worker assigns a fresh client here, and the handler shuts down the previous one before
     * starting a new request.
     */
    DefaultHttpClient hc = new DefaultHttpClient();

    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // A reload starts only when no request is running; it also resets all_loaded, so
            // paging can resume after a refresh.
            if (msg.what == GET_GOODS && loading == false) {
                all_loaded = false;
                loading = true;
                // Closes the connections of the client used by the last request before the worker
                // replaces it.
                hc.getConnectionManager().shutdown();
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    public void run() {
                        try {
                            // Always asks for the first page: offset 0, count 20, the current
                            // sort, plus the session hash and token from Funcs.
                            String link = "https://api.example/api/1.04/order.getGoods.php?id=" + order_id + "&offset=0&" + "count=" + 20 + "&sort=" + sort + "&hash=" + Funcs.get_session(ctx) + "&token=" + Funcs.get_token(ctx);
                            System.out.println("http запрос начало");
                            hc = new DefaultHttpClient();
                            ResponseHandler res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);
                            result = hc.execute(request, res).toString();
                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);

                            // On an error reply, loading is cleared and the spinner stopped, and
                            // the list on screen is left as it was.
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                loading = false;
                                Funcs.msg(handler, STOP_REFRESH);
                            } else if (dataJsonObj.has("response")) {
                                Funcs.print("success");
                                // The reply's hash is passed to Funcs.check_session before any
                                // items are read.
                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));
                                new_shopProducts = new ArrayList<ShopProduct>();
                                // goods_count is reset to the size of this first page: 20 items
                                // means the next GOODS_LOAD asks for offset 20, while 7 items sets
                                // all_loaded and no further pages are requested.
                                goods_count = dataJsonObj.getJSONObject("response").getInt("count");
                                if (goods_count < 20)
                                    all_loaded = true;
                                // The loop trusts count; if items holds fewer entries,
                                // getJSONObject throws a JSONException, which the catch below
                                // reports as a network error.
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
                                    int count_in_order = obj.getInt("count");

                                    boolean is_favorite = obj.getInt("is_favorite") == 1;
                                    // Each item's favorite flag from the server is written to the
                                    // local database while parsing, before the list is shown.
                                    Funcs.set_favorite(db, id, is_favorite);
                                    // section_id is passed reduced by one. The image list holds
                                    // only image_mini, and the order quantity goes in as the last
                                    // argument.
                                    new_shopProducts.add(new ShopProduct(id, cat_id, section_id - 1, title, text, price, prev_price, false, new int[0], 0, rating, new String[]{image_mini}, unit_size, unit, container, count_in_order));
                                }
                                // Parsing ends off the UI thread; the view update is left to the
                                // handler so the RecyclerView is only touched there.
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


            // Applies a fresh first page in one of three ways: an empty result, the first
            // non-empty load, or a refresh of a list already shown.
            if (msg.what == UPDATE_RVGOODS) {
                Funcs.print("UPDATE_RVGOODS");
                // An empty page shows the no_goods view and hides the list; the previous
                // shopProducts stay in memory.
                if (new_shopProducts.size() == 0) {
                    Funcs.print("projects are 0");
                    no_goods.setVisibility(View.VISIBLE);
                    findViewById(R.id.recyclerView).setVisibility(View.GONE);
                } else if (shopProducts.size() == 0) {
                    Funcs.print("projects was 0");
                    shopProducts = new_shopProducts;
                    if (screen_sizes.x < 600) {
                        columns = 1;
                        layoutManagerPhone = new LinearLayoutManager(ctx);
                        recyclerView.setLayoutManager(layoutManagerPhone);

                    } else {
                        columns = 2;
                        layoutManagerTablet = new GridLayoutManager(ctx, 2);
                        recyclerView.setLayoutManager(layoutManagerTablet);
                    }
                    int[] shift = {0, 0};
                    recyclerAdapterShopProduct = new RecyclerAdapterShopProduct(shopProducts, db, shift);
                    recyclerView.setAdapter(recyclerAdapterShopProduct);

                } else {
                    Funcs.print("projects wasn't 0 " + goods_count);
                    shopProducts = new_shopProducts;
                    recyclerAdapterShopProduct.swap(shopProducts);
                }


                // Clearing the buffer and the guard lets the next GOODS_LOAD or GET_GOODS start.
                new_shopProducts = null;
                loading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            if (msg.what == ERROR_NET) {
                Toast.makeText(ctx, "Ошибка соединения", Toast.LENGTH_LONG).show();
            }


            // Sent on errors so the pull-to-refresh spinner does not keep spinning when no result
            // will arrive.
            if (msg.what == STOP_REFRESH) {
                mSwipeRefreshLayout.setRefreshing(false);
            }


            // Догрузка следующей страницы товаров
            if (msg.what == GOODS_LOAD && loading == false) {
                Funcs.print("GOODS_LOAD");
                loading = true;
                // Same client hand-over as in GET_GOODS; this request uses the running total as
                // its offset.
                hc.getConnectionManager().shutdown();
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    public void run() {
                        try {
                            // Offset is the number of items already held; after two full pages
                            // goods_count is 40, so this asks for items from 40.
                            String link = "https://api.example/api/1.04/order.getGoods.php?id=" + order_id + "&offset=" + goods_count + "&" + "count=" + 20 + "&sort=" + sort + "&hash=" + Funcs.get_session(ctx) + "&token=" + Funcs.get_token(ctx);
                            System.out.println("http запрос начало");
                            hc = new DefaultHttpClient();
                            ResponseHandler res = new BasicResponseHandler();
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
                                new_shopProducts = new ArrayList<ShopProduct>();
                                // _goods_count is this page only and is added to the total: 40
                                // plus a page of 13 gives 53, and all_loaded is set because 13 <
                                // 20.
                                int _goods_count = dataJsonObj.getJSONObject("response").getInt("count");
                                if (_goods_count < 20)
                                    all_loaded = true;
                                goods_count += _goods_count;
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
                                    int count_in_order = obj.getInt("count");

                                    boolean is_favorite = obj.getInt("is_favorite") == 1;
                                    Funcs.set_favorite(db, id, is_favorite);
                                    new_shopProducts.add(new ShopProduct(id, cat_id, section_id - 1, title, text, price, prev_price, false, new int[0], 0, rating, new String[]{image_mini}, unit_size, unit, container, count_in_order));
                                }
                                // ADD_GOODS is posted instead of UPDATE_RVGOODS so the new page is
                                // appended to, not swapped for, the current list.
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

            // Добавление загруженных товаров в список
            if (msg.what == ADD_GOODS) {
                Funcs.print("ADD_GOODS");
                // An empty page appends nothing, but the code after this block still clears the
                // guard and the spinner. The block relies on the adapter that the first non-empty
                // UPDATE_RVGOODS created.
                if (new_shopProducts.size() != 0) {
                    Funcs.print("new_shopProducts.size(): " + new_shopProducts.size());
                    // Each new item is appended to shopProducts, then the adapter is given that
                    // same list and told that all of its data changed.
                    for (int i = 0; i < new_shopProducts.size(); i++) {
                        shopProducts.add(new_shopProducts.get(i));
                        recyclerAdapterShopProduct.shopProducts = shopProducts;
                        recyclerAdapterShopProduct.notifyDataSetChanged();
                    }

                }
                new_shopProducts = null;
                loading = false;
                mSwipeRefreshLayout.setRefreshing(false);

            }


        }
    };

    /**
     * Creates the activity. It sets up analytics, reads the sort and order id, and builds the
     * toolbar, the list, the sort dialog and the refresh logic. Its last step is sending the first
     * GET_GOODS, after every field the handler reads has been assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_order_composition);

        ctx = this;

        application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);


        db = Funcs.getDB(ctx);
        sort = 0;
        // The stored sort is kept as a string and parsed; on first run "0" is stored so later
        // reads find a value.
        if (Funcs.getDefaults("sort", ctx) != null)
            sort = Integer.parseInt(Funcs.getDefaults("sort", ctx));
        else
            Funcs.setDefaults("sort", "0", ctx);

        // The order id arrives as a string extra; Integer.parseInt throws NumberFormatException if
        // it is missing or not numeric.
        order_id = Integer.parseInt(getIntent().getStringExtra("order_id") );

        // The detector gets every touch through dispatchTouchEvent, not through a single view.
        gestureDetector = new GestureDetector(new SwipeGestureDetector());
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Состав заказа № " + order_id);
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
        // The initial layout manager uses the same 600 rule; UPDATE_RVGOODS rebuilds it on the
        // first non-empty load.
        if (screen_sizes.x < 600) {
            columns = 1;
            layoutManagerPhone = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManagerPhone);

        } else {
            columns = 2;
            layoutManagerTablet = new GridLayoutManager(ctx, 2);
            recyclerView.setLayoutManager(layoutManagerTablet);
        }
        no_goods = findViewById(R.id.no_goods);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The spinner is shown at once because the first GET_GOODS is sent at the end of onCreate.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // A pull-to-refresh shows the list view again and asks for page one; if a request is
        // already running, the handler ignores it.
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                findViewById(R.id.no_goods).setVisibility(View.GONE);
                findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
                Funcs.msg(handler, GET_GOODS);
            }
        };
        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                             @Override
                                             public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                 int last_pos;
                                                 if (screen_sizes.x < 600) {
                                                     last_pos = layoutManagerPhone.findLastVisibleItemPosition();

                                                 } else {
                                                     last_pos = layoutManagerTablet.findLastVisibleItemPosition();
                                                 }
                                                 // Prefetches when fewer than 11 items remain past
                                                 // the last visible one: with goods_count 20 and
                                                 // last_pos 10 the difference is 10, so the next page
                                                 // is requested.
                                                 if (goods_count - last_pos < 11 && loading == false && all_loaded == false) {
                                                     Funcs.msg(handler, GOODS_LOAD);
                                                 }
                                                 // If the user reaches the very last loaded item
                                                 // while a page is still coming, the spinner is shown
                                                 // as a loading cue.
                                                 if (loading == true && goods_count - 1 == last_pos && all_loaded == false)
                                                     mSwipeRefreshLayout.setRefreshing(true);
                                             }

                                             @Override
                                             public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                                 super.onScrollStateChanged(recyclerView, newState);

                                             }
                                         }
        );


        // The floating button opens a sort dialog; choosing a new order reloads the activity and
        // does not re-sort the list in place.
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.MyAlertDialogStyle);
                builder.setTitle("Сортировать");
                final View viewInflated = LayoutInflater.from(ctx).inflate(R.layout.dialog_set_filter, (ViewGroup) findViewById(android.R.id.content), false);

                // The position of each label is the sort index stored and sent to the API, so this
                // order must match the server's sort codes.
                final String[] data = {
                        "по названию", "по цене", "по рейтингу",
                        "по популярности",
                };
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx,
                        android.R.layout.simple_spinner_item, data);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner spinner = (Spinner) viewInflated.findViewById(R.id.sort);
                // Tapping anywhere on the outer container opens the spinner's dropdown.
                viewInflated.findViewById(R.id.outer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        spinner.performClick();
                    }
                });
                spinner.setAdapter(adapter);
                spinner.setPrompt("Сортировать по");
                // Preselects the current sort so Apply without a change keeps it.
                spinner.setSelection(sort);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
                builder.setView(viewInflated);


                builder.setPositiveButton("Применить",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {


                                // The new sort is saved first, so the restarted activity reads it
                                // back in onCreate. Reusing getIntent keeps the order_id extra.
                                sort = spinner.getSelectedItemPosition();
                                Funcs.setDefaults("sort", "" + sort, ctx);
                                dialog.dismiss();

                                Intent intent = getIntent();
                                finish();
                                startActivity(intent);

                            }
                        });

                builder.setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        });


        // The list is made visible and no_goods hidden before the first request, and GET_GOODS
        // then repeats the refresh listener's job.
        no_goods.setVisibility(View.GONE);
        findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);

        Funcs.msg(handler, GET_GOODS);


    }

    /**
     * When the adapter exists, all rows are redrawn on return. A page event is sent with the
     * activity's class name as action and the order id as label.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (recyclerAdapterShopProduct != null)
            recyclerAdapterShopProduct.notifyDataSetChanged();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("page")
                .setAction("" + ctx.getClass().getSimpleName())
                .setLabel("" + order_id)
                .build());

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shop_order_composition, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void onLeftSwipe() {

    }

    /**
     * A right swipe from the left edge acts like the back button.
     */
    private void onRightSwipe() {
        onBackPressed();

    }


    /**
     * Turns horizontal flings into left or right swipes; only a right swipe has an effect.
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // Vertical drift over 200 px rejects the fling, so mostly vertical scrolling of
                // the list never counts as a swipe.
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();

                if (diffAbs > SWIPE_MAX_OFF_PATH) {
                    return false;
                }


                // diff is start x minus end x, so a positive diff over 120 px with speed over 200
                // is a leftward swipe.
                if (diff > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onLeftSwipe();
                }
                // Right swipe
                else if (-diff > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // A right swipe only counts when it began near the left edge, meaning the
                    // start x divided by Funcs.d(ctx) is below 20.
                    if (e1.getX() / Funcs.d(ctx) < 20) {
                        onRightSwipe();
                    }
                }
            } catch (Exception e) {

            }
            // Returns false whether or not a swipe was acted on; any exception in the checks above
            // is swallowed.
            return false;
        }
    }

    /**
     * Every touch passes through the gesture detector before the views, so swipes over the list
     * are still seen. Events the detector reports as handled go no further.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (gestureDetector.onTouchEvent(e))
            return true;
        return super.dispatchTouchEvent(e);
    }


}
