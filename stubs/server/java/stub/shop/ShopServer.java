/*
 * Stand-in for the Food Up shop's server, which can't be had here. Written from the app's
 * callers: it answers /api/1.04/<name>.php with the JSON the app reads, whatever the host name,
 * on the loopback address, port 80 (http) and port 443 (https). It also serves the placeholder
 * images: /img/<hex colour>.png and /img/mini/<hex colour>.png are solid-colour PNGs.
 * Goods, promo codes, the delivery rule and the current app version come from
 * stubs/server/data.txt. Sessions, users, carts, favourites, orders and push devices live in
 * memory; reset() starts them afresh. user.forgot.php sends no mail: it only checks that the
 * e-mail is registered.
 * The https certificate (SAN food-up.example, api.shop.example, shop-api.example, api.example,
 * shop.example, shop-catalog.example) is in stubs/server/shop.p12, and the trust store holding
 * just that certificate is stubs/server/trust.p12. Both have the password "foodup".
 * API calls that come over plain http are kept in plainHttp, so that tests can tell.
 * Paths are relative to the project directory, where Maven and the start command run.
 */
package stub.shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
    static final String DIR = "stubs/server/";
    static final String PASSWORD = "foodup";
    static final String API = "/api/1.04/";
    static final String IMAGES = "http://shop.example/img/";
    static final Pattern IMAGE = Pattern.compile("/img/(mini/)?([0-9a-fA-F]{6})\\.png");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    static final Collator COLLATOR = Collator.getInstance(new Locale("ru"));
    static final SecureRandom RANDOM = new SecureRandom();

    // error codes the app checks: 11 sum under the minimum, 12 empty cart, 15-18 registration
    static final int NO_METHOD = 1, BAD_PARAM = 2, NOT_FOUND = 3, BAD_LOGIN = 4, BAD_TOKEN = 5,
            BAD_PROMO = 6, BAD_EMAIL = 7, NOT_CANCELABLE = 8, BAD_DEVICE = 9,
            SUM_UNDER_MIN = 11, CART_EMPTY = 12, EMAIL_INCORRECT = 15, PASSWORD_LENGTH = 16,
            EMAIL_TAKEN = 17, EMAIL_LENGTH = 18;
    static final double MIN_ORDER = 900;

    static class Good {
        int id, cat, section, popularity;
        String title, text, image, unit, container;
        double price, prevPrice, rating, unitSize;
    }

    // whoever a cart, favourites and orders belong to: a session or a user
    static class Owner {
        Map<Integer, Integer> cart = new LinkedHashMap<>();
        LinkedHashSet<Integer> favorites = new LinkedHashSet<>();
        List<Order> orders = new ArrayList<>();
    }

    static class User {
        int id;
        String email, password;
        Owner owner = new Owner();
    }

    static class Order {
        int id, status;
        String timeMark, address, phone, deal, comment;
        Map<Integer, Integer> goods;
        Map<String, Object> sums;
    }

    static Map<Integer, Good> goods = new LinkedHashMap<>();
    static Map<String, Integer> promos = new LinkedHashMap<>();
    public static String version;
    static double freeDeliveryFrom, deliveryFee;

    static Map<String, Owner> sessions;
    static Map<String, User> users, tokens;
    static Map<Integer, String> devices;
    static int lastUser, lastOrder, lastDevice;
    static boolean started;
    public static List<String> plainHttp;

    public static synchronized void start() throws Exception {
        if (started) return;
        for (String line : Files.readAllLines(Paths.get(DIR + "data.txt"))) {
            String[] f = line.split("\\|");
            if (f[0].equals("version")) version = f[1];
            if (f[0].equals("delivery")) {
                freeDeliveryFrom = Double.parseDouble(f[1]);
                deliveryFee = Double.parseDouble(f[2]);
            }
            if (f[0].equals("promo")) promos.put(f[1], Integer.parseInt(f[2]));
            if (f[0].equals("good")) {
                Good g = new Good();
                g.id = Integer.parseInt(f[1]);
                g.cat = Integer.parseInt(f[2]);
                g.section = Integer.parseInt(f[3]);
                g.title = f[4];
                g.text = f[5];
                g.image = f[6];
                g.price = Double.parseDouble(f[7]);
                g.prevPrice = Double.parseDouble(f[8]);
                g.rating = Double.parseDouble(f[9]);
                g.popularity = Integer.parseInt(f[10]);
                g.unitSize = Double.parseDouble(f[11]);
                g.unit = f[12];
                g.container = f[13];
                goods.put(g.id, g);
            }
        }
        reset();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "shop.p12")) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", ShopServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "shop-stub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        started = true;
    }

    public static synchronized void reset() {
        sessions = new HashMap<>();
        users = new HashMap<>();
        tokens = new HashMap<>();
        devices = new HashMap<>();
        plainHttp = new ArrayList<>();
        lastUser = lastOrder = lastDevice = 0;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Shop server stand-in is listening on ports 80 and 443");
        Thread.currentThread().join();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(API) && !(ex instanceof HttpsExchange)) {
            synchronized (ShopServer.class) {
                plainHttp.add(path);
            }
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Matcher image = IMAGE.matcher(path);
            if (image.matches()) {
                type = "image/png";
                body = png(Integer.parseInt(image.group(2), 16), image.group(1) != null ? 100 : 400);
            } else {
                Map<String, String> p = new HashMap<>();
                parse(ex.getRequestURI().getRawQuery(), p);
                if (ex.getRequestMethod().equals("POST"))
                    parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
                Object answer = null;
                if (path.startsWith(API) && path.endsWith(".php")) {
                    try {
                        synchronized (ShopServer.class) {
                            answer = call(path.substring(API.length(), path.length() - 4), p);
                        }
                    } catch (NumberFormatException e) {
                        answer = error(BAD_PARAM);
                    }
                }
                if (answer == null) {
                    status = 404;
                    answer = error(NO_METHOD);
                }
                body = json(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = json(error(NO_METHOD)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static int num(Map<String, String> p, String key, int otherwise) {
        String v = p.get(key);
        return v == null || v.isEmpty() ? otherwise : Integer.parseInt(v);
    }

    static Map<String, Object> error(int... codes) {
        List<Integer> list = new ArrayList<>();
        for (int c : codes) list.add(c);
        return map("error", list);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String newKey() {
        return new BigInteger(128, RANDOM).toString(16);
    }

    @SuppressWarnings("unchecked")
    static Object call(String name, Map<String, String> p) {
        String hash = p.getOrDefault("hash", "");
        Owner session = sessions.get(hash);
        if (session == null) {
            hash = newKey();
            sessions.put(hash, session = new Owner());
        }
        User user = tokens.get(p.getOrDefault("token", ""));
        Owner me = user != null ? user.owner : session;
        Map<String, Object> ok = map("response", "success", "hash", hash);
        Good good;
        Order order;
        switch (name) {
            case "cat.get":
                int cat = num(p, "id", -1);
                if (cat < 0) return error(BAD_PARAM);
                return list(ok, p, me, g -> g.cat == cat, false);
            case "good.getById":
                good = goods.get(num(p, "id", 0));
                if (good == null) return error(NOT_FOUND);
                ok.put("response", map("image", IMAGES + good.image + ".png", "text", good.text));
                return ok;
            case "good.search":
                String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                return list(ok, p, me, g -> (g.title + "\n" + g.text).toLowerCase(Locale.ROOT).contains(q), true);
            case "favorite.add":
                good = goods.get(num(p, "good_id", 0));
                if (good == null) return error(NOT_FOUND);
                if (num(p, "is_favorite", 0) == 1) me.favorites.add(good.id);
                else me.favorites.remove(good.id);
                return ok;
            case "favorite.get":
                return list(ok, p, me, g -> me.favorites.contains(g.id), true);
            case "cart.add":
                good = goods.get(num(p, "good_id", 0));
                if (good == null) return error(NOT_FOUND);
                int count = num(p, "count", 0);
                if (count > 0) me.cart.put(good.id, count);
                else me.cart.remove(good.id);
                ok.put("sum", sums(me.cart, null).get("sum"));
                return ok;
            case "cart.get":
                Map<String, Object> cart = list(ok, p, me, g -> me.cart.containsKey(g.id), true);
                ((Map<String, Object>) cart.get("response")).put("sum", sums(me.cart, null).get("sum"));
                return cart;
            case "cart.clear":
                me.cart.clear();
                return ok;
            case "promocode.valid":
                String code = promo(p.get("code"));
                if (code == null) return error(BAD_PROMO);
                ok.put("sale", promos.get(code));
                ok.put("code", code);
                return ok;
            case "order.sum":
                ok.put("response", sums(me.cart, p.get("code")));
                return ok;
            case "order.add":
                if (me.cart.isEmpty()) return error(CART_EMPTY);
                Map<String, Object> sums = sums(me.cart, p.get("code"));
                if ((Double) sums.get("sum") < MIN_ORDER) return error(SUM_UNDER_MIN);
                order = new Order();
                order.id = ++lastOrder;
                order.timeMark = p.getOrDefault("time_mark", "");
                order.address = address(p);
                order.phone = p.getOrDefault("phone", "");
                order.deal = p.getOrDefault("deal", "");
                order.comment = p.getOrDefault("comment", "");
                order.goods = new LinkedHashMap<>(me.cart);
                order.sums = sums;
                me.orders.add(order);
                me.cart.clear();
                return ok;
            case "orders.get":
                List<Object> items = new ArrayList<>();
                for (int i = me.orders.size() - 1; i >= 0; i--) {
                    Order o = me.orders.get(i);
                    Map<String, Object> item = map("id", o.id, "time_mark", o.timeMark, "address", o.address,
                            "phone", o.phone);
                    item.putAll(o.sums);
                    item.put("status", o.status);
                    items.add(item);
                }
                ok.put("response", page(items, p));
                return ok;
            case "order.cancel":
                order = own(me, num(p, "id", 0));
                if (order == null) return error(NOT_FOUND);
                if (order.status > 4) return error(NOT_CANCELABLE);
                order.status = 5;
                return ok;
            case "order.getGoods":
                Order shown = own(me, num(p, "id", 0));
                if (shown == null) return error(NOT_FOUND);
                Map<String, Object> answer = list(ok, p, me, g -> shown.goods.containsKey(g.id), true);
                for (Object item : (List<Object>) ((Map<String, Object>) answer.get("response")).get("items")) {
                    Map<String, Object> m = (Map<String, Object>) item;
                    m.put("count", shown.goods.get((Integer) m.get("id")));
                }
                return answer;
            case "user.registration":
                String email = p.getOrDefault("email", "").trim();
                String password = p.getOrDefault("password", "");
                List<Integer> errors = new ArrayList<>();
                if (email.length() < 5 || email.length() > 255) errors.add(EMAIL_LENGTH);
                if (!EMAIL.matcher(email).matches()) errors.add(EMAIL_INCORRECT);
                if (password.length() < 3 || password.length() > 25) errors.add(PASSWORD_LENGTH);
                if (users.containsKey(email.toLowerCase(Locale.ROOT))) errors.add(EMAIL_TAKEN);
                if (!errors.isEmpty()) return map("error", errors);
                user = new User();
                user.id = ++lastUser;
                user.email = email;
                user.password = password;
                users.put(email.toLowerCase(Locale.ROOT), user);
                return signIn(ok, user);
            case "user.login":
                user = users.get(p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT));
                if (user == null || !user.password.equals(p.getOrDefault("password", ""))) return error(BAD_LOGIN);
                // what the visitor gathered before logging in joins the user's cart and favourites
                for (Map.Entry<Integer, Integer> e : session.cart.entrySet())
                    user.owner.cart.putIfAbsent(e.getKey(), e.getValue());
                user.owner.favorites.addAll(session.favorites);
                session.cart.clear();
                session.favorites.clear();
                return signIn(ok, user);
            case "user.change_password":
                if (user == null) return error(BAD_TOKEN);
                password = p.getOrDefault("password", "");
                if (password.length() < 3 || password.length() > 25) return error(PASSWORD_LENGTH);
                user.password = password;
                return ok;
            case "user.forgot":
                if (!users.containsKey(p.getOrDefault("email", "").trim().toLowerCase(Locale.ROOT)))
                    return error(BAD_EMAIL);
                return ok;
            case "check_update":
                ok.put("version", version);
                return ok;
            case "notification.regDevice":
                String regId = p.getOrDefault("regId", "");
                if (regId.isEmpty()) return error(BAD_PARAM);
                devices.put(++lastDevice, regId);
                ok.put("device_id", lastDevice);
                return ok;
            case "notification.regCheck":
                if (!p.getOrDefault("reg_id", "").equals(devices.get(num(p, "device_id", 0))))
                    return error(BAD_DEVICE);
                return ok;
        }
        return null;
    }

    static Map<String, Object> signIn(Map<String, Object> ok, User user) {
        String token = newKey();
        tokens.put(token, user);
        ok.put("token", token);
        ok.put("user_email", user.email);
        ok.put("user_id", user.id);
        return ok;
    }

    static Order own(Owner me, int id) {
        for (Order o : me.orders) if (o.id == id) return o;
        return null;
    }

    static String promo(String code) {
        for (String c : promos.keySet()) if (c.equalsIgnoreCase(code)) return c;
        return null;
    }

    static String address(Map<String, String> p) {
        String a = p.getOrDefault("street", "") + ", д. " + p.getOrDefault("house", "");
        if (!p.getOrDefault("stairwell", "").isEmpty()) a += ", подъезд " + p.get("stairwell");
        if (!p.getOrDefault("flat", "").isEmpty()) a += ", кв. " + p.get("flat");
        return a;
    }

    static double round(double v, int places) {
        return BigDecimal.valueOf(v).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    // a bulk good's count is in 250 g steps and its price is per kg
    static Map<String, Object> sums(Map<Integer, Integer> cart, String code) {
        double sum = 0, weight = 0;
        for (Map.Entry<Integer, Integer> e : cart.entrySet()) {
            Good g = goods.get(e.getKey());
            boolean bulk = g.container.equals("bulk");
            sum += e.getValue() * (bulk ? g.price / 4 : g.price);
            weight += e.getValue() * (bulk ? 0.25 : g.unitSize);
        }
        String promo = promo(code);
        double saving = promo == null ? 0 : round(sum * promos.get(promo) / 100, 2);
        double delivery = sum >= freeDeliveryFrom ? 0 : deliveryFee;
        return map("sum", round(sum, 2), "delivery_sum", delivery, "weight_sum", round(weight, 3),
                "total_sum", round(sum - saving + delivery, 2), "saving", saving);
    }

    static Map<String, Object> list(Map<String, Object> ok, Map<String, String> p, Owner me,
                                    Predicate<Good> which, boolean withCategory) {
        Comparator<Good> order;
        switch (num(p, "sort", 0)) {
            case 1: order = Comparator.comparingDouble(g -> g.price); break;
            case 2: order = Comparator.comparingDouble((Good g) -> g.rating).reversed(); break;
            case 3: order = Comparator.comparingInt((Good g) -> g.popularity).reversed(); break;
            default: order = Comparator.comparing(g -> g.title, COLLATOR);
        }
        List<Good> found = new ArrayList<>();
        for (Good g : goods.values()) if (which.test(g)) found.add(g);
        found.sort(order.thenComparingInt(g -> g.id));
        List<Object> items = new ArrayList<>();
        for (Good g : found) {
            Map<String, Object> item = map("id", g.id);
            if (withCategory) {
                item.put("cat_id", g.cat);
                item.put("section_id", g.section);
            }
            item.putAll(map("title", g.title, "image_mini", IMAGES + "mini/" + g.image + ".png", "text", g.text,
                    "unit_size", g.unitSize, "unit", g.unit, "container", g.container, "price", g.price,
                    "prev_price", g.prevPrice, "rating", g.rating, "is_favorite", me.favorites.contains(g.id) ? 1 : 0,
                    "in_cart", me.cart.getOrDefault(g.id, 0)));
            items.add(item);
        }
        ok.put("response", page(items, p));
        return ok;
    }

    static Map<String, Object> page(List<Object> all, Map<String, String> p) {
        int from = Math.min(Math.max(num(p, "offset", 0), 0), all.size());
        int to = Math.min(from + Math.max(num(p, "count", 20), 0), all.size());
        List<Object> items = new ArrayList<>(all.subList(from, to));
        return map("count", items.size(), "items", items);
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Double) return BigDecimal.valueOf((Double) o).stripTrailingZeros().toPlainString();
        if (o instanceof Number || o instanceof Boolean) return o.toString();
        StringBuilder s = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                s.append(s.length() == 0 ? "{" : ",").append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
            return s.length() == 0 ? "{}" : s.append('}').toString();
        }
        if (o instanceof Collection) {
            for (Object v : (Collection<?>) o) s.append(s.length() == 0 ? "[" : ",").append(json(v));
            return s.length() == 0 ? "[]" : s.append(']').toString();
        }
        s.append('"');
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') s.append('\\').append(c);
            else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
            else s.append(c);
        }
        return s.append('"').toString();
    }

    // a square PNG of one colour: 8-bit RGB, every row filter 0
    static byte[] png(int rgb, int size) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0);
                for (int x = 0; x < size; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(d, "IHDR", header.toByteArray());
        chunk(d, "IDAT", pixels.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
