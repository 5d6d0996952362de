/*
 * Shows product search results for the query passed in the launching intent. Results load in pages
 * of 20 from the remote search endpoint into a one-column list or, on wide screens, a two-column
 * grid. UI events send message codes to the handler. The handler starts a background thread for
 * the first page (GET_GOODS) or the next page (GOODS_LOAD), and that thread posts UPDATE_RVGOODS
 * or ADD_GOODS back, so the list changes on the main thread. The fields loading, all_loaded,
 * goods_count and new_shopProducts are shared between the handler and the worker threads and
 * decide whether another page may be fetched.
 */
package ru.quadatec.food_up;

import android.app.SearchManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ActivityShopSearch extends AppCompatActivity {

    Context ctx;
    /**
     * Set to 1 when the screen width is under 600 and to 2 otherwise, matching whichever layout
     * manager was installed.
     */
    int columns;
    /**
     * Starts as the intent extra "query" and is replaced by each submitted search; each worker
     * thread URL-encodes it when it runs, so the value at that moment is what gets requested.
     */
    String query;
    SQLiteDatabase db;
    /**
     * Only the x value is read, and it is compared with 600 in every place that chooses between
     * the list and the grid.
     */
    Point screen_sizes;

    Toolbar toolbar; //Тулбар
    /**
     * Replaced by reference when a first page arrives and appended to when later pages arrive; the
     * adapter is given this same list.
     */
    ArrayList<ShopProduct> shopProducts = new ArrayList<>(); //Массив с товаром

    RecyclerView recyclerView;
    RecyclerAdapterShopProduct recyclerAdapterShopProduct;
    /**
     * Only one of these two managers is created, chosen by screen width; the scroll listener picks
     * one by the same test, so the null one is never touched.
     */
    private LinearLayoutManager layoutManagerPhone;
    private GridLayoutManager layoutManagerTablet;
    RecyclerView.ItemAnimator itemAnimator;
    /**
     * Shown in place of the list when a first-page search returns no items.
     */
    View no_goods;

    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * These codes are read by handleMessage, where each branch tests msg.what separately, so the
     * values must stay distinct.
     */
    int GET_GOODS = 0;
    int UPDATE_RVGOODS = 1;
    int ERROR_NET = 2;
    int GOODS_LOAD = 3;
    int ADD_GOODS = 4;
    int STOP_REFRESH = 5;

    /**
     * Item count used as the next page offset and as the list length in the scroll test: 20 after
     * a full first page, then 40 after the next full page.
     */
    int goods_count=0;
    /**
     * loading blocks a second request while one runs. It is cleared only on error or after the
     * result reaches the list. A search asked for meanwhile is kept in search_again.
     */
    boolean loading=false, all_loaded=false, search_again=false;
    /**
     * Filled on a worker thread, read by the handler in UPDATE_RVGOODS or ADD_GOODS, then set back
     * to null.
     */
    ArrayList<ShopProduct> new_shopProducts;
    /**
     * Shut down before each new request and replaced inside the worker thread that makes it.
     */
    DefaultHttpClient hc = new DefaultHttpClient();
    /**
     * Kept in a field so onResume can rerun the search by calling it directly.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshListener;

    AnalyticsApplication application;
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_search);

        ctx = this;

        // The cast requires the application class to be AnalyticsApplication; any other class
        // throws ClassCastException here.
        application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);

        // The worker threads write each item's favourite flag and cart count into this database.
        db=Funcs.getDB(ctx);
        //Свайп
        gestureDetector = new GestureDetector(new ActivityShopSearch.SwipeGestureDetector());

        //Текст запроса
        query = getIntent().getStringExtra("query");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Поиск");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        screen_sizes=Funcs.screen_sizes(ctx);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        // Widths under 600 get a linear list; anything wider gets a two-column grid.
        if(screen_sizes.x<600) {
            columns=1;
            layoutManagerPhone = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManagerPhone);
        }
        else {
            columns=2;
            layoutManagerTablet = new GridLayoutManager(ctx,2);
            recyclerView.setLayoutManager(layoutManagerTablet);
        }

        no_goods=findViewById(R.id.no_goods);

        //Свайп к обновлению
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The spinner starts on at once because the first GET_GOODS is sent at the end of
        // onCreate.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // A pull hides the empty view and restarts from the first page; if a request is
                // already running, the handler records search_again instead of starting a second
                // one.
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

                // Chooses the manager created in onCreate, using the same width test.
                if(screen_sizes.x<600)
                    last_pos = layoutManagerPhone.findLastVisibleItemPosition();
                else
                    last_pos = layoutManagerTablet.findLastVisibleItemPosition();

                // Prefetches when fewer than 11 items lie past the last visible one: with
                // goods_count 20, last_pos 10 gives 10 and loads, while last_pos 9 gives 11 and
                // does not.
                if (goods_count - last_pos < 11 && !loading && !all_loaded)
                    Funcs.msg(handler, GOODS_LOAD);

                // The spinner is shown only if the user reaches the very last item while a page is
                // still loading.
                if (loading)
                    if (goods_count-1 == last_pos && !all_loaded) {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        no_goods.setVisibility(View.GONE);
        findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);

        // Requests the first page for the intent query.
        Funcs.msg(handler,GET_GOODS);
    }

    @Override
    public void onResume(){
        Funcs.print("onResume " + shopProducts.size());
        super.onResume();

        // If the last search came back empty, returning to the screen searches again.
        if(no_goods.getVisibility()==View.VISIBLE)
            onRefreshListener.onRefresh();

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("page")
                .setAction(ctx.getClass().getSimpleName())
                .build());

        // Rebinds the rows on every resume; the adapter stays null until a first non-empty page
        // has arrived.
        if(recyclerAdapterShopProduct!=null)
            recyclerAdapterShopProduct.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shop_search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        // Any exception in this block, such as a null searchView reaching setQuery, skips the
        // search listener, but the cart item below is still wired.
        try {
            final SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            }

            // The listener is attached after this setQuery call, so this call does not reach
            // onQueryTextSubmit below.
            query = getIntent().getStringExtra("query");
            searchView.setQuery(query, true);
            searchView.setIconified(false);
            searchView.clearFocus();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String q) {
                    // The new query is stored before GET_GOODS is sent, so the next first-page
                    // request uses it.
                    query = q;
                    searchView.setIconified(false);
                    searchView.clearFocus();

                    mSwipeRefreshLayout.setRefreshing(true);
                    no_goods.setVisibility(View.GONE);
                    findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("action")
                            .setAction("search")
                            .setLabel(q)
                            .build());

                    Funcs.msg(handler,GET_GOODS);
                    // Returning false leaves SearchView free to run its own default submit action
                    // as well.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    return false;
                }
            });
        }
        catch (Exception e){}

        MenuItem item = menu.findItem(R.id.action_cart);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Opens the cart screen.
                Funcs.openCart(ctx);

                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    //region Обработка прикосновений

    private GestureDetector gestureDetector;
    //Обработка свайпа влево
    private void onLeftSwipe() {

    }

    //Обработка свайпа вправо: возврат назад
    private void onRightSwipe() {
        onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (gestureDetector.onTouchEvent(e))
            return true;
        else
            return super.dispatchTouchEvent(e);
    }

    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Fling thresholds: distances are in the pixel units of the event coordinates, and
         * velocity is in pixels per second.
         */
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Vertical drift above 200 means the gesture is not a horizontal swipe, so it is
                // ignored.
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();

                if (diffAbs > SWIPE_MAX_OFF_PATH)
                    return false;

                // Свайп влево
                if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onLeftSwipe();
                }
                // Свайп вправо
                else if (-diff > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                        && e1.getX() / Funcs.d(ctx) < 20){
                    onRightSwipe();
                }
            } catch (Exception e) {
            }
            // Returning false leaves the event unconsumed, so dispatchTouchEvent still passes it
            // on to the views.
            return false;
        }
    }
    //endregion

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // A GET_GOODS that arrives while a request is running, such as a new query, is run
            // once that request has ended.
            if (msg.what == GET_GOODS && loading)
                search_again = true;
            // Starts the first page: it clears all_loaded so paging can resume, and sets loading
            // to block other requests.
            if (msg.what == GET_GOODS && !loading) {

                all_loaded = false;
                loading = true;
                // Closes the previous client's connections before the worker makes a new client.
                hc.getConnectionManager().shutdown();

                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            // A null query makes encode throw; the catch below then shows the
                            // connection-error toast.
                            String q = URLEncoder.encode(query, "utf-8");

                            // The first page always uses offset 0 and count 20, with the session
                            // hash and token from Funcs.
                            String link = "https://food-up.example/api/1.04/good.search.php?" +
                                    "q=" + q + "&offset=0&count=20&" +
                                    "hash=" + Funcs.get_session(ctx) + "&token=" + Funcs.get_token(ctx);
                            System.out.println("http запрос начало");

                            hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);

                            // BasicResponseHandler throws for HTTP statuses of 300 and above,
                            // which ends in the catch below.
                            result = hc.execute(request, res).toString();

                            System.out.println("http запрос конец");
                            JSONObject dataJsonObj = new JSONObject(result);

                            // A server error clears loading and stops the spinner but shows no
                            // toast and leaves the list as it was.
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                loading = false;
                                Funcs.msg(handler, STOP_REFRESH);
                            } else if (dataJsonObj.has("response")) {
                                Funcs.print("success");

                                Funcs.check_session(ctx,dataJsonObj.getString("hash"));

                                new_shopProducts = new ArrayList<>();

                                // The reported count is also the loop bound; a count under 20,
                                // such as 7, marks the end of results, so scrolling stops
                                // fetching.
                                goods_count = dataJsonObj.getJSONObject("response").getInt("count");
                                if(goods_count<20)
                                    all_loaded=true;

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
                                    boolean favorite = obj.getInt("is_favorite") == 1;
                                    // Each result writes the server's favourite flag and cart
                                    // state into the local database before the item is built.
                                    Funcs.set_favorite(db, id, favorite);

                                    int in_cart = obj.getInt("in_cart");

                                    Funcs.add_into_cart(db, id, in_cart, price, container.equals("bulk"));

                                    // section_id is passed one lower than the server value.
                                    new_shopProducts.add(new ShopProduct(id, cat_id, section_id - 1,
                                            title, text, price, prev_price, false, new int[]{}, 0, rating, new String[]{image_mini},
                                            unit_size, unit, container));
                                }

                                // loading stays true until the handler processes UPDATE_RVGOODS on
                                // the main thread.
                                Funcs.msg(handler, UPDATE_RVGOODS);
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);

                            // ERROR_NET shows the toast; STOP_REFRESH is sent after loading is
                            // cleared, so its pass through the handler can start a pending search.
                            Funcs.msg(handler, ERROR_NET);
                            loading = false;
                            Funcs.msg(handler, STOP_REFRESH);
                        }
                    }
                });
                t.start();
            }

            if (msg.what == UPDATE_RVGOODS) {
                Funcs.print("UPDATE_RVGOODS");

                // An empty result shows the no_goods view and leaves the existing list and adapter
                // untouched.
                if (new_shopProducts.size() == 0) {
                    Funcs.print("projects are 0");
                    no_goods.setVisibility(View.VISIBLE);
                    findViewById(R.id.recyclerView).setVisibility(View.GONE);
                } else if (shopProducts.size() == 0) {
                    Funcs.print("projects was 0");
                    // On the first non-empty result, the list is adopted by reference, the layout
                    // manager is rebuilt, and the adapter is created.
                    shopProducts = new_shopProducts;

                    if(screen_sizes.x<600) {
                        columns=1;
                        layoutManagerPhone = new LinearLayoutManager(ctx);
                        recyclerView.setLayoutManager(layoutManagerPhone);
                    }
                    else {
                        columns=2;
                        layoutManagerTablet = new GridLayoutManager(ctx,2);
                        recyclerView.setLayoutManager(layoutManagerTablet);
                    }

                    int[] shift={0,0};
                    recyclerAdapterShopProduct = new RecyclerAdapterShopProduct(shopProducts, db, shift);
                    recyclerView.setAdapter(recyclerAdapterShopProduct);

                } else {
                    Funcs.print("projects wasn't 0 " + goods_count);
                    shopProducts = new_shopProducts;
                    // Later first-page results, such as a new query, are swapped into the existing
                    // adapter.
                    recyclerAdapterShopProduct.swap(shopProducts);
                }
                new_shopProducts = null;
                // On success, loading is cleared only here, which re-enables scroll paging and any
                // pending search.
                loading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            if(msg.what==ERROR_NET){
                Toast.makeText(ctx,"Ошибка соединения",Toast.LENGTH_LONG).show();
            }

            if(msg.what==STOP_REFRESH){
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // Fetches the next page; unlike GET_GOODS, it leaves all_loaded as it is, and the
            // scroll listener stops sending this once all_loaded is true.
            if (msg.what == GOODS_LOAD && !loading) {
                Funcs.print("GOODS_LOAD");

                loading = true;
                hc.getConnectionManager().shutdown();

                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            String q = URLEncoder.encode(query, "utf-8");

                            // The offset is the running goods_count, so after two full pages the
                            // request asks for offset 40.
                            String link = "https://food-up.example/api/1.04/good.search.php?" +
                                    "q=" + q + "&offset=" + goods_count + "&count=20&" +
                                    "hash=" + Funcs.get_session(ctx) + "&token=" + Funcs.get_token(ctx);
                            System.out.println("http запрос начало");

                            hc = new DefaultHttpClient();
                            ResponseHandler<String> res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);

                            result = hc.execute(request, res).toString();

                            System.out.println("http запрос конец");
                            JSONObject dataJsonObj = new JSONObject(result);

                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                loading = false;
                                Funcs.msg(handler, STOP_REFRESH);
                            } else if (dataJsonObj.has("response")) {
                                Funcs.print("success");

                                Funcs.check_session(ctx,dataJsonObj.getString("hash"));

                                new_shopProducts = new ArrayList<>();

                                // This page's own count: both the loop bound and the test for the
                                // end of results.
                                int _goods_count = dataJsonObj.getJSONObject("response").getInt("count");
                                if(_goods_count<20)
                                    all_loaded=true;

                                // goods_count is raised before the items are read, so a parse
                                // failure later on still moves the offset forward.
                                goods_count+=_goods_count;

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
                                    boolean favorite = obj.getInt("is_favorite") == 1;
                                    Funcs.set_favorite(db, id, favorite);

                                    int in_cart = obj.getInt("in_cart");

                                    Funcs.add_into_cart(db, id, in_cart, price, container.equals("bulk"));

                                    new_shopProducts.add(new ShopProduct(id, cat_id, section_id - 1,
                                            title, text, price, prev_price, false, new int[]{}, 0, rating, new String[]{image_mini},
                                            unit_size, unit, container));
                                }

                                // Hands the page to the main thread for appending.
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

            if (msg.what == ADD_GOODS) {
                Funcs.print("ADD_GOODS");

                if(new_shopProducts.size()!=0) {
                    Funcs.print("new_shopProducts.size(): " + new_shopProducts.size());

                    // Appends each new item to the shared list and re-points the adapter at it,
                    // redrawing once per item.
                    for (int i = 0; i < new_shopProducts.size(); i++) {
                        shopProducts.add(new_shopProducts.get(i));
                        recyclerAdapterShopProduct.shopProducts = shopProducts;
                        recyclerAdapterShopProduct.notifyDataSetChanged();
                    }
                }
                new_shopProducts = null;
                loading = false;
                // Paging is unblocked only after the page is in the list.
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // After any message, a search asked for during a request runs once nothing is loading.
            // For example, a query submitted while a page loads is sent as GET_GOODS after
            // ADD_GOODS clears loading.
            if (search_again && !loading) {
                search_again = false;
                Funcs.msg(handler, GET_GOODS);
            }
        }
    };
}
