/*
 * Runs three shop API calls (favorite toggle, add to cart, cart clear) off the main thread and
 * reports back through one static Handler. Callers set static fields such as _ctx, _good_id,
 * _favorite and _count, then send a message whose what code picks the call. The handler copies
 * those fields into locals and starts a thread that sends an HTTP GET with the session hash and
 * token and parses the JSON reply. Failures post ERROR_NET, which shows a toast. Cart calls store
 * the new total in _sum and, when the caller is the cart screen, post CART_SUM so sum_update runs
 * on the handler's thread.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class Requests {

    /**
     * These fields are read when a message is handled, not when it is sent, so each must still
     * hold the request's values at that moment.
     */
    public static Context _ctx;
    public static int _good_id;
    public static int _favorite;
    public static int _count;
    public static double _sum;

    /**
     * Values for Message.what; each one is tested by its own if in handleMessage.
     */
    public static int ERROR_NET = 0;
    public static int FAVORITE_ADD = 1;
    public static int ADD_TO_CART = 2;
    public static int CART_SUM = 3;
    public static int CART_CLEAR = 4;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * first loads this class. Worker threads reach that thread only by posting messages here.
     */
    public static Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            if (msg.what == ERROR_NET) {
                Toast.makeText(_ctx, "Ошибка соединения", Toast.LENGTH_LONG).show();
            }

            if (msg.what == FAVORITE_ADD) {
                // Copying the statics into final locals fixes the values for this request, so
                // later writes to the fields do not change a request already running.
                final int good_id = _good_id;
                final Context ctx = _ctx;
                final int favorite = _favorite;
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/favorite.add.php?good_id="+good_id+"&is_favorite="+favorite+"&hash=" + Funcs.get_session(ctx)+"&token=" + Funcs.get_token(ctx);
                            // session hash and token are left out of the log
                            Funcs.print(link.substring(0, link.indexOf("hash=")));
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);
                            // BasicResponseHandler returns the body as a string and throws for
                            // status codes of 300 and above. That exception lands in the catch and
                            // shows the network error toast.
                            String response = (String) hc.execute(request, res);
                            hc.getConnectionManager().shutdown();
                            result = response.toString();
                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);

                            // A reply may carry "error", "response" or both, and each is checked
                            // separately. With "response", the reply must also contain "hash", or
                            // getString throws into the catch.
                            if (dataJsonObj.has("error")) {
                                Funcs.msg(handler, ERROR_NET);
                            }
                            if (dataJsonObj.has("response")) {
                                Funcs.print("success");

                                Funcs.check_session(ctx,dataJsonObj.getString("hash"));



                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                        }
                    }
                });
                t.start();




            }
            if (msg.what == ADD_TO_CART) {
                final int good_id = _good_id;
                final Context ctx = _ctx;
                final int count = _count;
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/cart.add.php?good_id="+good_id+"&count="+count+"&hash=" + Funcs.get_session(ctx)+"&token=" + Funcs.get_token(ctx);
                            // session hash and token are left out of the log
                            Funcs.print(link.substring(0, link.indexOf("hash=")));
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);
                            String response = (String) hc.execute(request, res);
                            hc.getConnectionManager().shutdown();
                            result = response.toString();
                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);

                            if (dataJsonObj.has("error")) {
                                Funcs.msg(handler, ERROR_NET);
                            }
                            if (dataJsonObj.has("response")) {
                                Funcs.print("success");

                                Funcs.check_session(ctx,dataJsonObj.getString("hash"));

                                // The new cart total is kept in _sum for the CART_SUM step and
                                // saved under "cart_cum". A reply without "sum" throws and ends as
                                // ERROR_NET.
                                _sum = dataJsonObj.getDouble("sum");
                                Funcs.setDefaults("cart_cum", ""+_sum, _ctx);

                                // The total is pushed back only when the request came from
                                // ActivityShopCart. It goes through the handler so that sum_update
                                // runs on the handler's thread instead of this worker thread.
                                if (ctx.getClass().getSimpleName().equals("ActivityShopCart")) {
                                    handler.sendMessage(handler.obtainMessage(CART_SUM, ctx));
                                }

                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                        }
                    }
                });
                t.start();




            }
            // msg.obj is the context captured when the request started, which was already checked
            // to be an ActivityShopCart.
            if (msg.what == CART_SUM) {
                ((ActivityShopCart)msg.obj).sum_update(_sum);
            }
            if (msg.what == CART_CLEAR) {

                final Context ctx = _ctx;
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    public void run() {
                        try {
                            String link = "https://shop-api.example/api/1.04/cart.clear.php?hash=" + Funcs.get_session(ctx)+"&token=" + Funcs.get_token(ctx);
                            // session hash and token are left out of the log
                            Funcs.print(link.substring(0, link.indexOf("hash=")));
                            System.out.println("http запрос начало");
                            DefaultHttpClient hc = new DefaultHttpClient();
                            ResponseHandler res = new BasicResponseHandler();
                            HttpGet request = new HttpGet(link);
                            String response = (String) hc.execute(request, res);
                            hc.getConnectionManager().shutdown();
                            result = response.toString();
                            System.out.println("http запрос конец");
                            Funcs.print_response(result);
                            JSONObject dataJsonObj = new JSONObject(result);

                            if (dataJsonObj.has("error")) {
                                Funcs.msg(handler, ERROR_NET);
                            }
                            if (dataJsonObj.has("response")) {
                                Funcs.print("success");

                                Funcs.check_session(ctx,dataJsonObj.getString("hash"));

                                // Clearing the cart sets the stored total to zero and refreshes
                                // the cart screen the same way adding does.
                                _sum = 0;
                                Funcs.setDefaults("cart_cum", ""+_sum, _ctx);
                                if (ctx.getClass().getSimpleName().equals("ActivityShopCart")) {
                                    handler.sendMessage(handler.obtainMessage(CART_SUM, ctx));
                                }
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                        }
                    }
                });
                t.start();




            }

        };
    };

}
