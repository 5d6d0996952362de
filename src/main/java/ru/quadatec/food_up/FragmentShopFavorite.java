/*
 * Shows the user's favorite shop products in a RecyclerView with pull-to-refresh and paged loading
 * from a remote favorites endpoint. All work goes through one Handler by message code: GET_GOODS
 * and GOODS_LOAD start a background thread that fetches a page of 20, records each item locally,
 * fills new_shopProducts and posts UPDATE_RVGOODS or ADD_GOODS, which replace or extend the list
 * on the handler's thread. The loading and all_loaded flags gate requests, and goods_count
 * together with the shift array shared with the adapter sets the next page offset. onCreateView
 * wires the views and starts the first load through the refresh listener.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class FragmentShopFavorite extends Fragment {

    Context ctx;
    View no_goods;
    Point screen_sizes;
    RecyclerView recyclerView;
    RecyclerAdapterShopProduct recyclerAdapterShopProduct;
    /**
     * Items currently shown; the first non-empty page becomes the adapter's list, and later full
     * reloads replace this reference and hand it to the adapter through swap.
     */
    ArrayList<ShopProduct> shopProducts = new ArrayList<>();
    /**
     * Page handed from the fetch thread to the handler; it is filled before the result message is
     * posted and set to null once the handler has consumed it.
     */
    ArrayList<ShopProduct> new_shopProducts;
    /**
     * Message codes dispatched in handleMessage; each code is tested with its own if, so a message
     * runs only the branch for its code.
     */
    int GET_GOODS = 0;
    int UPDATE_RVGOODS = 1;
    int ERROR_NET = 2;
    int GOODS_LOAD = 3;
    int ADD_GOODS = 4;
    int STOP_REFRESH = 5;
    int columns;
    SwipeRefreshLayout mSwipeRefreshLayout;
    SwipeRefreshLayout.OnRefreshListener onRefreshListener;
    /**
     * Number of items fetched so far: set to the first page's count on a reload and increased by
     * each appended page's count; it drives both the next offset and the scroll trigger.
     */
    int goods_count = 0;
    SQLiteDatabase db;
    int sort;
    /**
     * loading blocks a second fetch while one is in flight; all_loaded is set once a page returns
     * fewer than 20 items and stops further scroll-triggered loads.
     */
    boolean loading = false;
    boolean all_loaded = false;
    private LinearLayoutManager layoutManagerPhone;
    private GridLayoutManager layoutManagerTablet;
    /**
     * Shared with the adapter by reference; shift[0] is reset to 0 on a full reload and subtracted
     * from goods_count to compute the next page offset, so any value the adapter writes there
     * moves the offset back.
     */
    int[] shift = new int[2];

    /**
     * Current HTTP client; each fetch shuts down the previous client's connection manager, and the
     * worker thread then replaces it with a new client.
     */
    DefaultHttpClient hc = new DefaultHttpClient();
    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the fragment; the view updates in the result branches depend on running there.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Full reload: ignored while a fetch is running; it clears all_loaded and shift[0]
            // before starting a first-page request.
            if (msg.what == GET_GOODS && !loading) {
                all_loaded = false;
                loading = true;
                Funcs.print("PRE SHIFT IS " + shift[0]);
                shift[0] = 0;
                hc.getConnectionManager().shutdown();
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            // The first page always uses offset 0 and count 20, with the stored
                            // session hash and token added to the query.
                            String link = "https://api.shop.example/api/1.04/favorite.get.php?sort=" + sort + "&offset=0&count=20&hash=" + Funcs.get_session(ctx) + "&token=" + Funcs.get_token(ctx);
                            System.out.println("http запрос начало");
                            hc = new DefaultHttpClient();
                            ResponseHandler res;
                            res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);
                            result = hc.execute(request, res).toString();
                            System.out.println("http запрос конец");

                            JSONObject dataJsonObj = new JSONObject(result);

                            // A server error only clears loading and stops the spinner, leaving
                            // the current list unchanged.
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                loading = false;
                                Funcs.msg(handler, STOP_REFRESH);
                            } else {
                                if (dataJsonObj.has("response")) {
                                    Funcs.print("success");
                                    // The response carries a session hash that is handed to
                                    // Funcs.check_session.
                                    Funcs.check_session(ctx, dataJsonObj.getString("hash"));

                                    new_shopProducts = new ArrayList<>();
                                    goods_count = dataJsonObj.getJSONObject("response").getInt("count");
                                    // A short page means the server has no more favorites; for
                                    // example a count of 7 sets all_loaded, so scrolling never
                                    // asks for a second page.
                                    if (goods_count < 20) {
                                        all_loaded = true;
                                    }
                                    // Reads exactly count items from the items array; if the array
                                    // is shorter, getJSONObject throws and the catch reports a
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
                                        int in_cart = obj.getInt("in_cart");
                                        // Each returned item is written locally as a favorite, and
                                        // its in_cart quantity and price are stored with a flag
                                        // that is true when container equals bulk.
                                        Funcs.set_favorite(db, id, true);
                                        Funcs.add_into_cart(db, id, in_cart, price, container.equals("bulk"));
                                        // Built with the favorite flag true, an empty int array
                                        // and section_id shifted down by one.
                                        new_shopProducts.add(new ShopProduct(id, cat_id, section_id - 1, title, text, price, prev_price, true, new int[0], in_cart, rating, new String[]{image_mini}, unit_size, unit, container));

                                    }
                                    // The page is applied to the views in the UPDATE_RVGOODS
                                    // branch on the handler's thread, not on this worker thread.
                                    Funcs.msg(handler, UPDATE_RVGOODS);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure in the request, parsing or database calls posts an error
                            // toast and then a spinner stop, and clears loading so a later refresh
                            // can run.
                            Funcs.print("Exp=123 " + e);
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
                // An empty first page shows the no-goods view instead of the list.
                if (new_shopProducts.size() == 0) {
                    Funcs.print("projects are 0");
                    no_goods.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    no_goods.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // With no list shown yet, the layout manager is rebuilt with the same width
                    // test as onCreateView, and a new adapter is created on the fetched list and
                    // the shared shift array.
                    if (shopProducts.size() == 0) {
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
                        recyclerAdapterShopProduct = new RecyclerAdapterShopProduct(shopProducts, db, shift);
                        recyclerView.setAdapter(recyclerAdapterShopProduct);
                    } else {
                        Funcs.print("projects wasn't 0 " + goods_count);
                        // On a reload over an existing list the adapter instance is kept and
                        // receives the new list through swap.
                        shopProducts = new_shopProducts;
                        recyclerAdapterShopProduct.swap(shopProducts);

                    }
                }
                // Releases the page and clears loading, which re-enables both pull-to-refresh and
                // scroll loads.
                new_shopProducts = null;
                loading = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }

            if (msg.what == ERROR_NET) {
                Toast.makeText(ctx, "Ошибка соединения", Toast.LENGTH_LONG).show();
            }
            // Hides both the list and the no-goods view when nothing has been loaded yet, so a
            // failed first load shows neither.
            if (msg.what == STOP_REFRESH) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (shopProducts.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    no_goods.setVisibility(View.GONE);
                }
            }
            // Next page: ignored while loading; unlike GET_GOODS it leaves all_loaded and shift
            // unchanged.
            if (msg.what == GOODS_LOAD && !loading) {
                Funcs.print("GOODS_LOAD");
                loading = true;
                hc.getConnectionManager().shutdown();
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {
                            Funcs.print("SHIFT IS " + shift[0]);
                            // Offset is items fetched minus shift[0]; for example goods_count 40
                            // and shift[0] 3 request offset 37 with count 20.
                            String link = "https://api.shop.example/api/1.04/favorite.get.php?sort=" + sort + "&offset=" + (goods_count - shift[0]) + "&count=20&hash=" + Funcs.get_session(ctx) + "&token=" + Funcs.get_token(ctx);
                            System.out.println("http запрос начало");
                            hc = new DefaultHttpClient();
                            ResponseHandler res;
                            res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);
                            result = hc.execute(request, res).toString();
                            System.out.println("http запрос конец");

                            JSONObject dataJsonObj = new JSONObject(result);

                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                loading = false;
                                Funcs.msg(handler, STOP_REFRESH);
                            } else {
                                if (dataJsonObj.has("response")) {
                                    Funcs.print("success");
                                    Funcs.check_session(ctx, dataJsonObj.getString("hash"));

                                    new_shopProducts = new ArrayList<>();
                                    int _goods_count = dataJsonObj.getJSONObject("response").getInt("count");
                                    if (_goods_count < 20) {
                                        all_loaded = true;
                                    }
                                    // goods_count grows on the worker thread before ADD_GOODS is
                                    // handled, so scroll checks already see the larger total.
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
                                        int in_cart = obj.getInt("in_cart");
                                        Funcs.set_favorite(db, id, true);
                                        Funcs.add_into_cart(db, id, in_cart, price, container.equals("bulk"));
                                        new_shopProducts.add(new ShopProduct(id, cat_id, section_id - 1, title, text, price, prev_price, true, new int[0], in_cart, rating, new String[]{image_mini}, unit_size, unit, container));

                                    }
                                    // The page is appended on the handler's thread by the
                                    // ADD_GOODS branch.
                                    Funcs.msg(handler, ADD_GOODS);
                                }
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
                // An empty page adds nothing but still clears loading and stops the spinner below.
                if (new_shopProducts.size() != 0) {
                    Funcs.print("new_shopProducts.size(): " + new_shopProducts.size());

                    // Each item is appended to the list the adapter already holds, then the
                    // adapter is given that list and a full data-set change is signalled.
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

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_favorite, container, false);

        // Context of the inflated view; the cast below requires it to be an ActivityShopMain, from
        // which the sort value used in requests is read.
        ctx = view.getContext();

        // Resets both shift entries so a recreated view starts with no offset correction.
        shift[0] = 0;
        shift[1] = 0;

        db = Funcs.getDB(ctx);

        screen_sizes = Funcs.screen_sizes(ctx);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(itemAnimator);
        sort = ((ActivityShopMain) ctx).sort;


        // Widths below 600 get a single-column linear list, others a two-column grid; onScrolled
        // and UPDATE_RVGOODS repeat this test so they use the same manager.
        if (screen_sizes.x < 600) {
            columns = 1;
            layoutManagerPhone = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManagerPhone);
        } else {
            columns = 2;
            layoutManagerTablet = new GridLayoutManager(ctx, 2);
            recyclerView.setLayoutManager(layoutManagerTablet);
        }

        no_goods = view.findViewById(R.id.no_goods);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // The spinner is shown at once because the first load starts at the end of this method.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // Pull-to-refresh triggers a full reload through the handler.
                Funcs.msg(handler, GET_GOODS);
            }
        };
        mSwipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int last_pos;
                // Reads the last visible position from whichever manager the width test installed.
                if (screen_sizes.x < 600)
                    last_pos = layoutManagerPhone.findLastVisibleItemPosition();
                else
                    last_pos = layoutManagerTablet.findLastVisibleItemPosition();
                // Load the next page when close to the end of the list
                if (goods_count - last_pos < 11 && !loading && !all_loaded) {
                    // Triggers within 11 items of the end; for example goods_count 20 and last
                    // position 10 give 10 < 11, so the next page is requested.
                    Funcs.msg(handler, GOODS_LOAD);
                }
                // When the user reaches the last fetched item while a page is still loading, the
                // spinner is shown.
                if (loading == true && goods_count - 1 == last_pos && !all_loaded) {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }
        });

        // The list starts visible and the no-goods view hidden until the first page decides which
        // one to show.
        no_goods.setVisibility(View.GONE);
        view.findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);

        // Calls the listener directly to start the first full reload, since setRefreshing alone
        // does not invoke it.
        onRefreshListener.onRefresh();
        return view;
    }

    @Override
    public void onResume() {
        Funcs.print("onResume " + shopProducts.size());
        super.onResume();
        // Retries the reload only when the empty-list view is showing.
        if (no_goods.getVisibility() == View.VISIBLE)
            onRefreshListener.onRefresh();
        if (recyclerAdapterShopProduct != null) {
            // Rebinds all rows each time the fragment resumes so they reflect the current data.
            recyclerAdapterShopProduct.notifyDataSetChanged();
        }
    }
}
