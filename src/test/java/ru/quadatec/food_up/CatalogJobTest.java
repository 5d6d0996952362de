/*
 * Checks the path from the main screen's catalog tab, through a section, to a category's goods,
 * including paging and refresh. It also holds helpers that other tests reuse. openCategory walks
 * that path, next builds each started screen, goods finds the current tab's list, and item scrolls
 * to a row and returns its view. stub and atStub query the test server directly in the app's
 * session. Lists load 20 goods at a time, and reaching the last loaded row asks for the next page.
 */
package ru.quadatec.food_up;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class CatalogJobTest extends AppTest {

    @Test
    public void catalog() throws Exception {
        ActivityShopCatalogSection screen = openCategory(0, 0);
        // Section 0 is titled from sections_titles, and its first category tab is selected.
        assertEquals("Овощи и фрукты", screen.toolbar.getTitle());
        assertEquals("Овощи", screen.tabs.getTabAt(screen.tabs.getSelectedTabPosition()).getText());
        RecyclerView list = goods(screen);
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Баклажаны", titles(list).get(0));
        assertEquals("180 ₽/кг", price(list, 0).getText().toString());
        TextView carrot = price(list, titles(list).indexOf("Морковь"));
        // The old and new prices show together. The strikethrough span covers only the old price's
        // digits.
        assertEquals("65 55 ₽/кг", carrot.getText().toString());
        Spanned spanned = (Spanned) carrot.getText();
        StrikethroughSpan strike = spanned.getSpans(0, spanned.length(), StrikethroughSpan.class)[0];
        assertEquals("65", spanned.subSequence(spanned.getSpanStart(strike), spanned.getSpanEnd(strike)).toString());
        assertEquals("Нет в наличии", price(list, titles(list).indexOf("Топинамбур")).getText().toString());

        // Reaching row 19, the last of the first page, loads the next page: five more goods make
        // 25.
        item(list, 19);
        settle();
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals("Шампиньоны", titles(list).get(24));
        // Reaching the end again adds nothing, since this category has no goods beyond 25.
        item(list, 24);
        settle();
        assertEquals(25, list.getAdapter().getItemCount());

        // A refresh drops the loaded pages and reloads only the first 20 goods.
        pull((SwipeRefreshLayout) list.getParent());
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Баклажаны", titles(list).get(0));
    }

    /** Lets a second pass (the app's delayed sends, animations), then lets the answers come back. */
    static void later() throws Exception {
        // Advances the main looper's clock by one second, past delayed work such as a card's 500
        // ms count send, then settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
    }

    /** Pulls the list down to refresh it. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling it
        // directly stands in for the drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void catalogOnAWideScreenShowsTwoColumnsAndPages() throws Exception {
        ActivityShopCatalogSection screen = openCategory(0, 0);
        RecyclerView list = goods(screen);
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        item(list, 19);
        settle();
        assertEquals(25, list.getAdapter().getItemCount());
    }

    /** Opens a category's tab as a user does: main screen's Каталог tab, a section, a category. */
    static ActivityShopCatalogSection openCategory(int section, int cat) throws Exception {
        ActivityShopMain main = startMain();
        // The first recyclerView under the pager is the sections list; section picks its row.
        item((RecyclerView) main.findViewById(R.id.pager).findViewById(R.id.recyclerView), section).performClick();
        ActivityShopCatalog catalog = next(main, ActivityShopCatalog.class);
        item((RecyclerView) catalog.findViewById(R.id.recyclerView), cat).performClick();
        ActivityShopCatalogSection screen = next(catalog, ActivityShopCatalogSection.class);
        settle();
        return screen;
    }

    /** Builds the activity the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the started screen is of the expected class, before building it.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The list of goods on the screen's current tab. */
    static RecyclerView goods(ActivityShopCatalogSection screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Every fragment is cast, so the screen must hold only category fragments. The one
            // whose category id matches the pager's current tab is returned.
            if (((FragmentShopCatalogSectionCat) f).catId == screen.cats_ids[screen.pager.getCurrentItem()]) {
                return ((FragmentShopCatalogSectionCat) f).recyclerView;
            }
        }
        throw new AssertionError("no tab");
    }

    /** Scrolls the list to the position and gives the item's view there. */
    static View item(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        // A short settle lets the scroll lay out the row, so findViewHolderForAdapterPosition
        // finds it.
        StartApp.settle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static TextView price(RecyclerView list, int position) throws Exception {
        return (TextView) item(list, position).findViewById(R.id.price);
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter's data, so rows that are not laid out are included too.
        for (ShopProduct p : ((RecyclerAdapterShopProduct) list.getAdapter()).shopProducts) {
            titles.add(p.title);
        }
        return titles;
    }

    /** Asks the stub server in the app's session, e.g. "cart.add.php?good_id=8&count=3". */
    static JSONObject stub(String call) throws Exception {
        // The session hash is appended with an ampersand, so call must already carry a query
        // string, as in the example.
        URL url = new URL("https://shop-api.example/api/1.04/" + call + "&hash="
                + Funcs.get_session(RuntimeEnvironment.getApplication()));
        return new JSONObject(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** What the stub lists for the app's session ("cart.get", "favorite.get"): good id -> count in cart. */
    static Map<Integer, Integer> atStub(String call) throws Exception {
        // Only the method name is passed, and ".php?count=100" is appended to it. Ids keep the
        // server's order, and a repeated id keeps its first place with the last count.
        JSONArray items = stub(call + ".php?count=100").getJSONObject("response").getJSONArray("items");
        Map<Integer, Integer> goods = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            goods.put(items.getJSONObject(i).getInt("id"), items.getJSONObject(i).getInt("in_cart"));
        }
        return goods;
    }
}
