/*
 * Shows one catalog category's products in a list that loads 20 items at a time from a remote API.
 * All work goes through one Handler keyed by message codes. GET_GOODS fetches the first page on a
 * background thread and posts UPDATE_RVGOODS. GOODS_LOAD, sent by the scroll listener, fetches the
 * next page from the current offset and posts ADD_GOODS. Failures post ERROR_NET and STOP_REFRESH.
 * The flags loading and all_loaded and the counter goods_count are shared by the handler, the
 * worker threads and the scroll listener. The handler starts no request while loading is set, and
 * paging stops once a page comes back short. Each parsed item also writes its favorite and cart
 * state to the local database before it is shown.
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

public class FragmentShopCatalogSectionCat extends Fragment {

    /**
     * Bundle keys: newInstance writes them and onCreateView reads them back into catId, sctionId
     * and sort.
     */
    static final String ARGUMENT_CAT_ID = "arc_cat_id";
    static final String ARGUMENT_SECTION_ID = "arg_section_id";
    static final String ARGUMENT_SORT = "arg_sort";

    Context ctx;
    SQLiteDatabase db;

    /**
     * catId and sort go into the request query; sctionId is only copied into each ShopProduct.
     */
    int catId;
    int sctionId;
    int sort;

    RecyclerView recyclerView;
    ArrayList<ShopProduct> shopProducts = new ArrayList<>();
    /**
     * Buffer that a worker thread fills and the handler reads on UPDATE_RVGOODS or ADD_GOODS; it
     * is then set to null until the next request.
     */
    ArrayList<ShopProduct> new_shopProducts;//елси после обновления
    RecyclerAdapterShopProduct recyclerAdapterShopProduct;
    private GridLayoutManager layoutManagerTablet;
    private LinearLayoutManager layoutManagerPhone;
    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
    Point screen_sizes;
    int columns;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Message codes compared against msg.what; handleMessage tests each in a separate if, and
     * since all values differ only one branch runs per message.
     */
    int GET_GOODS = 0;
    int UPDATE_RVGOODS = 1;
    int ERROR_NET = 2;
    int GOODS_LOAD = 3;
    int ADD_GOODS = 4;
    int STOP_REFRESH = 5;

    /**
     * Count of products loaded so far; it is the offset of the next page and the end index the
     * scroll listener compares against, e.g. after two full pages it is 40 and the next request
     * uses offset=40.
     */
    int goods_count = 0;//доп лоадер
    /**
     * Set before a worker thread starts, and cleared on error or after the handler has applied a
     * page.
     */
    boolean loading = false;//доп лоадер

    /**
     * Set when a page returns fewer than 20 items; only GET_GOODS clears it, so a pull-to-refresh
     * turns paging back on.
     */
    boolean all_loaded = false;//доп лоадер

    /**
     * Replaced by a new client inside every request thread; the handler shuts down the previous
     * client's connection manager before starting the next thread.
     */
    DefaultHttpClient hc = new DefaultHttpClient();

    /**
     * Created with no Looper argument, so it binds to the thread constructing the fragment; the
     * worker threads post results here instead of touching views themselves.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg) {

            if(msg.what == GET_GOODS) {
                if(!loading) {
                    // Cleared so a refresh after reaching the end lets scrolling load further
                    // pages again.
                    all_loaded = false;
                    loading = true;

                    hc.getConnectionManager().shutdown();
                    Thread t = new Thread(new Runnable() {
                        String result = "";

                        @Override
                        public void run() {
                            try {
                                // Always asks for the first 20 items at offset 0, with the session
                                // hash and token supplied by Funcs.
                                String link = "https://shop-catalog.example/api/1.04/cat.get.php?id=" + catId
                                        + "&sort=" + sort + "&offset=0&count=20&hash=" + Funcs.get_session(ctx)
                                        + "&token=" + Funcs.get_token(ctx);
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
                                    Funcs.msg(handler,STOP_REFRESH);
                                } else if (dataJsonObj.has("response")) {
                                    Funcs.print("success");

                                    // A successful response carries a fresh hash, which is handed
                                    // to check_session before the items are read.
                                    Funcs.check_session(ctx, dataJsonObj.getString("hash"));

                                    new_shopProducts = new ArrayList<ShopProduct>();

                                    // Overwrites rather than adds, because this page restarts at
                                    // offset 0; the same count is the loop bound over items.
                                    goods_count = dataJsonObj.getJSONObject("response").getInt("count");

                                    // E.g. count 12 marks everything loaded, so the scroll
                                    // listener will not send GOODS_LOAD.
                                    if (goods_count < 20) {
                                        all_loaded = true;
                                    }

                                    for (int i = 0; i < goods_count; i++) {

                                        JSONObject obj = dataJsonObj.getJSONObject("response").getJSONArray("items").getJSONObject(i);
                                        int id = obj.getInt("id");
                                        String title = obj.getString("title");
                                        String image_mini = obj.getString("image_mini");
                                        String text = obj.getString("text");

                                        double unit_size = obj.getDouble("unit_size");
                                        String unit = obj.getString("unit");
                                        String container = obj.getString("container");

                                        double price = obj.getDouble("price");
                                        double prev_price = obj.getDouble("prev_price");
                                        double rating = obj.getDouble("rating");
                                        // Only the value 1 means favorite; any other number maps
                                        // to false.
                                        boolean isFavorite = (obj.getInt("is_favorite")==1)?(true):(false);
                                        Funcs.set_favorite(db,id,isFavorite);
                                        int in_cart = obj.getInt("in_cart");
                                        // The cart row is written with this item's price, and the
                                        // last argument is true only when container is exactly
                                        // "bulk".
                                        Funcs.add_into_cart(db, id,in_cart,price,container.equals("bulk"));
                                        // Each product gets a single-image array with the mini
                                        // image, plus the fixed values false, an empty int array
                                        // and 0.
                                        new_shopProducts.add(new ShopProduct(id, catId, sctionId, title, text, price, prev_price,
                                                false, new int[]{}, 0,
                                                rating, new String[]{image_mini}, unit_size, unit, container));
                                    }
                                    Funcs.msg(handler, UPDATE_RVGOODS);

                                }
                            } catch (Exception e) {
                                Funcs.print("Exp=123 " + e);
                                Funcs.msg(handler, ERROR_NET);
                                loading = false;
                                Funcs.msg(handler,STOP_REFRESH);
                            }
                        }
                    });

                    t.start();
                }
            }

            if(msg.what == UPDATE_RVGOODS) {

                Funcs.print("UPDATE_RVGOODS");

                // An empty first page leaves the current list and adapter untouched.
                if(new_shopProducts.size() == 0){
                    Funcs.print("projects are 0");
                }
                else{
                    // On the first non-empty page the layout manager is rebuilt with the same 600
                    // width threshold as onCreateView, so the scroll listener's choice of manager
                    // still matches the one attached.
                    if(shopProducts.size() == 0) {
                        Funcs.print("projects was 0");
                        shopProducts = new_shopProducts;
                        if (screen_sizes.x < 600) {
                            columns = 1;//телефон)

                            layoutManagerPhone = new LinearLayoutManager(getActivity());
                            recyclerView.setLayoutManager(layoutManagerPhone);

                        } else {
                            columns = 2;//таблет

                            layoutManagerTablet = new GridLayoutManager(ctx, 2);
                            recyclerView.setLayoutManager(layoutManagerTablet);
                        }

                        int[] shift = {0,0};
                        recyclerAdapterShopProduct = new RecyclerAdapterShopProduct(shopProducts, db,shift);
                        recyclerView.setAdapter(recyclerAdapterShopProduct);
                    } else{
                        Funcs.print("projects wasn't 0 "+goods_count);
                        shopProducts = new_shopProducts;
                        recyclerAdapterShopProduct.swap(shopProducts);//это фактически патиш адаптера
                    }
                }
                // Runs whether or not the page was empty, so the spinner always stops and the next
                // request can start.
                new_shopProducts = null;

                loading = false;
                mSwipeRefreshLayout.setRefreshing(false);


            }
            if(msg.what == ERROR_NET) {
                Toast.makeText(ctx, "Ошибка соединения", Toast.LENGTH_LONG).show();
            }



                    // Only hides the spinner; the thread that sends it has already cleared
                    // loading.
                    if (msg.what == STOP_REFRESH) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }



            // Loads the next page; ignored while a request is in flight, so scrolling that keeps
            // firing does not start duplicate requests.
            if(msg.what == GOODS_LOAD) {
                if(!loading) {
                    Funcs.print("GOODS_LOAD");
                    loading = true;

                    hc.getConnectionManager().shutdown();
                    Thread t = new Thread(new Runnable() {
                        String result = "";

                        @Override
                        public void run() {
                            try {
                                // The offset is goods_count, so pages follow each other without
                                // overlap, e.g. 20 then 40.
                                String link = "https://shop-catalog.example/api/1.04/cat.get.php?id="
                                        + catId + "&sort=" + sort + "&offset=" + goods_count + "&count=20&hash="
                                        + Funcs.get_session(ctx) + "&token="
                                        + Funcs.get_token(ctx);
                                // session hash and token are not logged
                                Funcs.print(link.substring(0, link.indexOf("&hash=")));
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
                                    Funcs.msg(handler,STOP_REFRESH);
                                } else if (dataJsonObj.has("response")) {
                                    Funcs.print("success");

                                    Funcs.check_session(ctx, dataJsonObj.getString("hash"));


                                    new_shopProducts = new ArrayList<ShopProduct>();

                                    // Page size of this response, added to the running total, e.g.
                                    // 20 plus 7 gives offset 27, and because 7 < 20 paging stops.
                                    int _goods_count = dataJsonObj.getJSONObject("response").getInt("count");

                                    if (_goods_count < 20) {
                                        all_loaded = true;
                                    }

                                    goods_count += _goods_count;

                                    for (int i = 0; i < _goods_count; i++) {

                                        JSONObject obj = dataJsonObj.getJSONObject("response").getJSONArray("items").getJSONObject(i);
                                        int id = obj.getInt("id");
                                        String title = obj.getString("title");
                                        String image_mini = obj.getString("image_mini");
                                        String text = obj.getString("text");

                                        double unit_size = obj.getDouble("unit_size");
                                        String unit = obj.getString("unit");
                                        String container = obj.getString("container");

                                        double price = obj.getDouble("price");
                                        double prev_price = obj.getDouble("prev_price");
                                        double rating = obj.getDouble("rating");
                                        boolean isFavorite = (obj.getInt("is_favorite")==1)?(true):(false);
                                        Funcs.set_favorite(db,id,isFavorite);
                                        int in_cart = obj.getInt("in_cart");
                                        Funcs.add_into_cart(db, id,in_cart,price,container.equals("bulk"));


                                        new_shopProducts.add(new ShopProduct(id, catId, sctionId, title, text, price, prev_price,
                                                false, new int[]{}, 0,
                                                rating, new String[]{image_mini}, unit_size, unit, container));
                                    }
                                    Funcs.msg(handler, ADD_GOODS);

                                }
                            } catch (Exception e) {
                                Funcs.print("Exp=123 " + e);
                                Funcs.msg(handler, ERROR_NET);
                                loading = false;
                                Funcs.msg(handler,STOP_REFRESH);
                            }
                        }
                    });

                    t.start();
                }
            }

            // Appends the new page to the shown list; the adapter gets the list again and is
            // notified after every added item.
            if(msg.what == ADD_GOODS) {
                Funcs.print("ADD_GOODS");

                // An empty page adds nothing, but loading is still cleared below.
                if(new_shopProducts.size() != 0) {
                    Funcs.print("new_shopProducts.size(): " + new_shopProducts.size());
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
     * Factory that stores the three values as fragment arguments, which Android keeps when it
     * recreates the fragment.
     */
    static FragmentShopCatalogSectionCat newInstance(int cat_id, int section_id, int sort) {
        FragmentShopCatalogSectionCat fragmentShopCatalogSection = new FragmentShopCatalogSectionCat();

        // Передача параметров через бандл
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_CAT_ID, cat_id);
        arguments.putInt(ARGUMENT_SECTION_ID, section_id);
        arguments.putInt(ARGUMENT_SORT, sort);
        fragmentShopCatalogSection.setArguments(arguments);

        return fragmentShopCatalogSection;
    }

    /**
     * Reads the arguments and sets up the database, the layout by width, the pull-to-refresh and
     * scroll listeners, then starts the first load. No adapter exists until the first non-empty
     * page arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_shop_products, container, false);

        ctx = view.getContext();

        db = Funcs.getDB(ctx);

        catId = getArguments().getInt(ARGUMENT_CAT_ID);
        sctionId = getArguments().getInt(ARGUMENT_SECTION_ID);
        sort = getArguments().getInt(ARGUMENT_SORT);

        // Only the x value is used, with 600 as the cut-off between the single-column phone layout
        // and the two-column grid.
        screen_sizes = Funcs.screen_sizes(ctx);



        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(itemAnimator);

        //measure
        if(screen_sizes.x < 600){
            columns=1;//телефон)

            layoutManagerPhone = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManagerPhone);

        }else {
            columns=2;//таблет

            layoutManagerTablet = new GridLayoutManager(ctx,2);
            recyclerView.setLayoutManager(layoutManagerTablet);

        }


        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        // The spinner is shown at once because GET_GOODS is sent at the end of this method.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    // A pull-to-refresh sends GET_GOODS, which does nothing if a request is
                    // already running.
                    @Override
                    public void onRefresh() {
                        // Обновляем данные
                        Funcs.msg(handler,GET_GOODS);
                    }
                }
        );



        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int last_pos;
                // Uses the manager built for this width; each branch relies on its own field
                // having been set here, or again in UPDATE_RVGOODS.
                if(screen_sizes.x < 600){
                    last_pos = layoutManagerPhone.findLastVisibleItemPosition();
                }else {
                    last_pos = layoutManagerTablet.findLastVisibleItemPosition();
                }
                // Asks for more when 10 or fewer loaded items lie past the last visible one, e.g.
                // goods_count 20 and last_pos 10 gives 10, which is below 11.
                if((goods_count - last_pos)<11 && (!loading) && (!all_loaded)) {//если до конца списка осталось 10 или меньше
                    Funcs.msg(handler, GOODS_LOAD);
                }
                // The spinner shows only when the user has reached the very last loaded item while
                // a page is still loading, e.g. goods_count 40 and last_pos 39.
                if(loading && (goods_count - 1 == last_pos) && !all_loaded){
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }});



        // First load; its result creates the adapter in UPDATE_RVGOODS.
        Funcs.msg(handler,GET_GOODS);






        return view;
    }

    /**
     * Rebinds all rows on return to the fragment, but only once an adapter exists, i.e. after a
     * non-empty first page.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(recyclerAdapterShopProduct != null)
        recyclerAdapterShopProduct.notifyDataSetChanged();
    }
}
