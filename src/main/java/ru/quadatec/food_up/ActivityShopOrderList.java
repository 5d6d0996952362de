/*
 * Shows the user's order history as a paged list that is fetched from an HTTP API 20 orders at a
 * time and cancels orders on request. Each network call runs on its own worker thread and hands
 * its outcome back through message codes, passed with the handler to Funcs.msg; the handler acts
 * on them on the UI thread. A worker parses a page into new_shopOrders and then asks for
 * UPDATE_RVGOODS, which replaces the list, or ADD_GOODS, which appends to it. The loading,
 * all_loaded and orders_count fields are shared by the scroll listener, the workers and the
 * handler, and they decide when the next page is requested. A rightward fling that starts near the
 * left edge goes back.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.content.DialogInterface;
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
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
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

public class ActivityShopOrderList extends AppCompatActivity {
    AnalyticsApplication application;
    Tracker mTracker;

    Context ctx;
    Toolbar toolbar;
    /**
     * Starts empty; UPDATE_RVGOODS uses its emptiness to choose between building the adapter for
     * the first time and swapping in new data.
     */
    ArrayList<ShopOrder> shopOrders=new ArrayList<>();
    /**
     * Holds one parsed page, built on a worker thread; UPDATE_RVGOODS or ADD_GOODS consumes it on
     * the UI thread and then sets it to null.
     */
    ArrayList<ShopOrder> new_shopOrders;
    SwipeRefreshLayout mSwipeRefreshLayout;
    SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    View no_goods;
    /**
     * Number of orders loaded so far: GET_GOODS sets it to the first page's count and GOODS_LOAD
     * adds each later page's count. It is used as the offset for the next request and in the
     * scroll threshold.
     */
    int orders_count = 0;
    boolean IS_CONTENT_DRAWN=false;
    /**
     * Message codes, each selecting one branch of the handler by msg.what; all nine values differ,
     * so a message matches exactly one branch.
     */
    int ERROR_NET=2;
    int GET_GOODS=0;
    int GOODS_LOAD=3;
    int ADD_GOODS=4;
    int STOP_REFRESH=5;
    int CANCEL_ORDER = 6;
    int ON_CANCELED_ERROR = 7;
    int ON_CANCELED_SUCCESS = 8;
    int UPDATE_RVGOODS = 1;
    /**
     * Id of the order chosen in cancel_order, read later by the CANCEL_ORDER worker; only the most
     * recent choice is kept.
     */
    int canceled_id = -1;

    /**
     * Set to 1 for a width below 600 from Funcs.screen_sizes and to 2 otherwise, matching the
     * layout manager that is chosen.
     */
    int columns;

    Point screen_sizes;
    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
    RecyclerView recyclerView;
    RecyclerAdapterShopOrderList recyclerAdapterShopOrderList;
    private LinearLayoutManager layoutManagerPhone;
    private GridLayoutManager layoutManagerTablet;
    /**
     * While loading is true, new GET_GOODS or GOODS_LOAD messages are ignored. all_loaded becomes
     * true once a page returns fewer than 20 orders, which stops further paging.
     */
    boolean loading = false;
    boolean all_loaded = false;
    /**
     * Indexed by the order status code; cancel_order pairs status 5 with STATUS[5].
     */
    private String[] STATUS = {"Обрабатывается", "Принят", "Формируется", "Ожидает Подтверждения", "Доставка", "Отменён", "Выполнен"};
    private GestureDetector gestureDetector;

    /**
     * Shared by both page fetches: each one shuts down the previous client's connection manager
     * before its worker replaces hc with a new client.
     */
    DefaultHttpClient hc=new DefaultHttpClient();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_order_list);
        ctx = this;
        application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);

        gestureDetector = new GestureDetector(new SwipeGestureDetector());

        toolbar=(Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("История заказов");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener((new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }));

        // The same width test below picks a single-column list or a two-column grid; the scroll
        // listener and UPDATE_RVGOODS repeat it to know which manager is active.
        screen_sizes = Funcs.screen_sizes(ctx);
        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(itemAnimator);
        if(screen_sizes.x < 600) {
            columns = 1;
            layoutManagerPhone = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManagerPhone);
        }
        else {
            columns = 2;
            layoutManagerTablet = new GridLayoutManager(ctx, 2);
            recyclerView.setLayoutManager(layoutManagerTablet);
        }


        no_goods = findViewById(R.id.no_goods);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The spinner is shown at once because the first load is started at the end of onCreate.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // A pull-to-refresh clears the empty placeholder and requests a full reload from offset 0.
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                no_goods.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                Funcs.msg(handler, GET_GOODS);
            }
        };

        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int last_pos;
                if(screen_sizes.x < 600)
                    last_pos = layoutManagerPhone.findLastVisibleItemPosition();
                else
                    last_pos = layoutManagerTablet.findLastVisibleItemPosition();

                // Example: with 20 orders loaded, last_pos 9 gives 20 - 9 = 11, so nothing
                // happens; last_pos 10 gives 10, which is below 11, so the next page is requested
                // while ten or fewer rows remain.
                if(orders_count - last_pos < 11 && !loading && !all_loaded)
                    Funcs.msg(handler, GOODS_LOAD);

                // If a page is still loading and the last loaded row is visible, the spinner is
                // shown so the user sees that more is coming.
                if(loading) {
                    if(orders_count-1 == last_pos && !all_loaded)
                        mSwipeRefreshLayout.setRefreshing(true);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        no_goods.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Initial load of the first page.
        Funcs.msg(handler, GET_GOODS);

    }

    /**
     * Asks for confirmation. On OK, the row is updated before the server call: the cancel button
     * is hidden, the composition view takes the full width, and the adapter's order gets status 5
     * with a matching title. CANCEL_ORDER then sends the request. canceled_id is set even if the
     * user declines, but no request is made in that case.
     */
    public void cancel_order(int id, int position, View view){
        canceled_id = id;
        new AlertDialog.Builder(ctx)
                .setMessage("Отменить заказ?")
                .setPositiveButton("ОК", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        view.findViewById(R.id.cancel).setVisibility(View.GONE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT );
                        view.findViewById(R.id.order_composition).setLayoutParams(params);
                        // Changing the model as well as the view keeps the row correct when it is
                        // rebound after scrolling.
                        recyclerAdapterShopOrderList.shopOrders.get(position).status = 5;
                        ((TextView) view.findViewById(R.id.title)).setText("Заказ № " + id + " - " + STATUS[5]);
                        Funcs.msg(handler, CANCEL_ORDER);
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public void onResume(){
        Funcs.print("onResume " + shopOrders.size());
        super.onResume();
        // If the empty placeholder is showing, returning to the screen retries the load.
        if(no_goods.getVisibility() == View.VISIBLE)
            onRefreshListener.onRefresh();
        // Redraws the rows in case order data changed while the screen was hidden.
        if (recyclerAdapterShopOrderList != null){
            recyclerAdapterShopOrderList.notifyDataSetChanged();
        }

        // Sends an analytics page event named after this activity class.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("page")
                .setAction(""+ ctx.getClass().getSimpleName())
                .build());


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shop_order_list, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Turns horizontal flings into navigation. Flings that drift more than 200 vertically are
     * ignored; leftward flings go to onLeftSwipe and rightward ones to onRightSwipe.
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();

                if (diffAbs > SWIPE_MAX_OFF_PATH) {}
                else if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    ActivityShopOrderList.this.onLeftSwipe();
                } else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && (e1.getX() / Funcs.d(ctx)) < 20) {
                    ActivityShopOrderList.this.onRightSwipe();
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

    private void onLeftSwipe() {}
    private void onRightSwipe() {
        onBackPressed();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Every touch goes through the gesture detector first; it reaches the views unless the
        // detector reports the event as consumed.
        return gestureDetector.onTouchEvent(e) ? true : super.dispatchTouchEvent(e);
    }


    /**
     * Created as a field of the activity, so it handles messages on the UI thread. The branches
     * are separate ifs keyed by msg.what.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg){
            //выполняется в пользовательском интерфейсе
            if(msg.what==GET_GOODS && !loading){
                all_loaded = false;
                loading = true;
                hc.getConnectionManager().shutdown();
                Thread t=new Thread(new Runnable() {
                    String result="";
                    @Override
                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/orders.get.php?offset=0&count=20&hash=" + Funcs.get_session(ctx)+"&token="+ Funcs.get_token(ctx);
                            // session hash and token are kept out of the log
                            Funcs.print(link.substring(0, link.indexOf("&hash=")));
                            System.out.println("http запрос начало");
                            hc=new DefaultHttpClient();
                            ResponseHandler<String> res=new BasicResponseHandler();
                            HttpGet request=new HttpGet(link);
                            // BasicResponseHandler returns the body as a string and throws for a
                            // non-success HTTP status, which ends in the catch below.
                            result=hc.execute(request, res).toString();
                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);
                            // A body with an "error" key stops the spinner without changing the
                            // list; a body with neither key does nothing further.
                            if (dataJsonObj.has("error")){
                                Funcs.print("Error");
                                loading = false;
                                Funcs.msg(handler, STOP_REFRESH);
                            } else if (dataJsonObj.has("response")){
                                Funcs.print("success");
                                // Passes the hash returned by the server to Funcs.check_session on
                                // every successful response.
                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));

                                new_shopOrders = new ArrayList<>();
                                // The count is the size of this page, not a grand total. For
                                // example, count 7 sets orders_count to 7 and all_loaded to true,
                                // because fewer than 20 came back.
                                orders_count = dataJsonObj.getJSONObject("response").getInt("count");
                                if (orders_count < 20)
                                    all_loaded = true;
                                for (int i = 0; i < orders_count; i++) {

                                    JSONObject obj = dataJsonObj.getJSONObject("response").getJSONArray("items").getJSONObject(i);
                                    int id = obj.getInt("id");
                                    String time_mark = obj.getString("time_mark");
                                    String address = obj.getString("address");
                                    String phone = obj.getString("phone");
                                    double sum = obj.getDouble("sum");
                                    double delivery_sum = obj.getDouble("delivery_sum");
                                    // Scaled by 1000 and truncated to an int: 1.2345 becomes 1234.
                                    int weight_sum = (int) (obj.getDouble("weight_sum") * 1000);
                                    double total_sum = obj.getDouble("total_sum");
                                    int status = obj.getInt("status");
                                    double saving = obj.getDouble("saving");

                                    new_shopOrders.add(new ShopOrder(id, time_mark, address, phone, sum, delivery_sum, weight_sum, total_sum, status, saving));

                                }
                                Funcs.msg(handler, UPDATE_RVGOODS);

                            }
                        } catch (Exception e){
                            Funcs.print("Exp=123 "+e);
                            Funcs.msg(handler, ERROR_NET);
                            loading=false;
                            Funcs.msg(handler, STOP_REFRESH);
                        }
                    }
                });
                t.start();

            }
            if (msg.what==UPDATE_RVGOODS){
                Funcs.print("UPDATE_RVGOODS");
                // An empty page shows the placeholder instead of the list. Otherwise the list is
                // created on the first fill, or swapped into the existing adapter on later
                // reloads.
                if (new_shopOrders.size() == 0) {
                    Funcs.print("projects are 0");
                    no_goods.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
                else
                    if(shopOrders.size() == 0) {
                    Funcs.print("projects was 0");

                    shopOrders = new_shopOrders;

                    // The layout manager is rebuilt using the same width rule as in onCreate
                    // before the adapter is first attached.
                    if(screen_sizes.x < 600) {
                        columns = 1;
                        layoutManagerPhone = new LinearLayoutManager(ctx);
                        recyclerView.setLayoutManager(layoutManagerPhone);
                    }
                    else {
                        columns = 2;
                        layoutManagerTablet = new GridLayoutManager(ctx, 2);
                        recyclerView.setLayoutManager(layoutManagerTablet);
                    }

                    recyclerAdapterShopOrderList=new RecyclerAdapterShopOrderList(shopOrders);
                    recyclerView.setAdapter(recyclerAdapterShopOrderList);

                } else {
                    Funcs.print("projects wasn't 0 "+orders_count);

                    shopOrders = new_shopOrders;
                    recyclerAdapterShopOrderList.swap(shopOrders);



                }
                // loading is cleared only after the UI holds the data, so the scroll listener can
                // request the next page after this.
                new_shopOrders = null;
                loading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
            if (msg.what==ERROR_NET){
                Toast.makeText(ctx, "Ошибка соединения", Toast.LENGTH_LONG).show();
            }
            if(msg.what==STOP_REFRESH){
                mSwipeRefreshLayout.setRefreshing(false);

                // With no orders loaded, both the list and the placeholder are hidden.
                if (shopOrders.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    no_goods.setVisibility(View.GONE);
                }
            }

            // Appends the next page using orders_count as the offset. Example: after a first page
            // of 20, the offset is 20; another 20 makes it 40, and a page of 5 makes it 45 and
            // sets all_loaded.
            if (msg.what==GOODS_LOAD && !loading){
                Funcs.print("GOODS_LOAD");
                loading = true;

                hc.getConnectionManager().shutdown();
                Thread t=new Thread(new Runnable() {
                    String result="";
                    @Override
                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/orders.get.php?offset=" + orders_count + "&count=20&hash=" + Funcs.get_session(ctx)+"&token="+ Funcs.get_token(ctx);
                            // session hash and token are kept out of the log
                            Funcs.print(link.substring(0, link.indexOf("&hash=")));
                            System.out.println("http запрос начало");
                            hc=new DefaultHttpClient();
                            ResponseHandler<String> res=new BasicResponseHandler();
                            HttpGet request=new HttpGet(link);
                            result=hc.execute(request, res).toString();
                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);
                            if (dataJsonObj.has("error")){
                                Funcs.print("Error");
                                loading = false;
                                Funcs.msg(handler, STOP_REFRESH);
                            } else if (dataJsonObj.has("response")){
                                Funcs.print("success");
                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));
                                new_shopOrders = new ArrayList<>();
                                int _orders_count = dataJsonObj.getJSONObject("response").getInt("count");
                                if(_orders_count < 20)
                                    all_loaded = true;
                                orders_count += _orders_count;
                                for (int i = 0; i < _orders_count; i++) {

                                    JSONObject obj = dataJsonObj.getJSONObject("response").getJSONArray("items").getJSONObject(i);

                                    int id = obj.getInt("id");
                                    String time_mark = obj.getString("time_mark");
                                    String address = obj.getString("address");
                                    String phone = obj.getString("phone");
                                    double sum = obj.getDouble("sum");
                                    double delivery_sum = obj.getDouble("delivery_sum");
                                    int weight_sum = (int) (obj.getDouble("weight_sum") * 1000);
                                    double total_sum = obj.getDouble("total_sum");
                                    int status = obj.getInt("status");
                                    double saving = obj.getDouble("saving");

                                    new_shopOrders.add(new ShopOrder(id, time_mark, address, phone, sum, delivery_sum, weight_sum, total_sum, status, saving));
                                }
                                Funcs.msg(handler, ADD_GOODS);


                            }
                        }catch (Exception e){
                            Funcs.print("Exp=123 "+e);
                            Funcs.msg(handler, ERROR_NET);
                            loading=false;
                            Funcs.msg(handler, STOP_REFRESH);
                        }
                    }
                });
                t.start();

            }

            if (msg.what==ADD_GOODS) {

                Funcs.print("ADD_GOODS");
                // Appends each new order, then points the adapter at the grown list and redraws
                // it.
                if(new_shopOrders.size() != 0) {
                    Funcs.print("new_shopProducts.size(): "+ new_shopOrders.size());
                    for (int i = 0; i < new_shopOrders.size(); i++) {
                        shopOrders.add(new_shopOrders.get(i));
                        recyclerAdapterShopOrderList.shopOrders = shopOrders;
                        recyclerAdapterShopOrderList.notifyDataSetChanged();

                    }
                }
                new_shopOrders = null;

                loading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            // The cancel request uses its own local client, which it shuts down after the
            // response; it does not touch loading or the shared client.
            if (msg.what == CANCEL_ORDER){
                Thread t=new Thread(new Runnable() {
                    String result="";
                    @Override
                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/order.cancel.php?id="+canceled_id+"&hash=" + Funcs.get_session(ctx)+"&token="+ Funcs.get_token(ctx);
                            // session hash and token are kept out of the log
                            Funcs.print(link.substring(0, link.indexOf("&hash=")));
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc=new DefaultHttpClient();
                            ResponseHandler<String> res=new BasicResponseHandler();
                            HttpGet request=new HttpGet(link);
                            result=hc.execute(request, res).toString();
                            hc.getConnectionManager().shutdown();
                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);
                            if (dataJsonObj.has("error")){
                                Funcs.print("Error");
                                Funcs.msg(handler, ON_CANCELED_ERROR);
                            } else if (dataJsonObj.has("response")){
                                Funcs.print("success");
                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));
                                Funcs.msg(handler, ON_CANCELED_SUCCESS);
                            }
                        } catch (Exception e){
                            Funcs.print("Exp=123 "+e);
                            Funcs.msg(handler, ON_CANCELED_ERROR);
                        }
                    }
                });
                t.start();
            }
            // Shows the cancellation-error toast and reloads everything, so the row changed in
            // cancel_order is replaced by the server's state.
            if (msg.what == ON_CANCELED_ERROR){
                Toast.makeText(ctx, "Ошибка отмены заказа", Toast.LENGTH_LONG).show();
                Funcs.msg(handler, GET_GOODS);
            }

            // The row was already updated in cancel_order, so success only records an analytics
            // event and shows a toast.
            if (msg.what == ON_CANCELED_SUCCESS){
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("action")
                        .setAction("order is canceled")
                        .build());

                Toast.makeText(ctx, "Заказ успешно отменён", Toast.LENGTH_LONG).show();
            }

        }
    };
}
