/*
 * Drives product search through the toolbar's SearchView. A query from another screen is expected
 * to start ActivityShopSearch with it as the "query" extra, and later queries on that screen to
 * replace its list. The titles helper reads the result list row by row. The tests cover results,
 * the empty result, loading the next page on scrolling, and a query sent while a page still loads.
 */
package ru.quadatec.food_up;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchJobTest extends AppTest {

    /** Types the query into the screen's toolbar search and submits it. */
    static void search(Activity activity, String query) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
    }

    /** The titles of the goods the search screen lists. */
    static List<String> titles(ActivityShopSearch search) throws Exception {
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recyclerView);
        List<String> titles = new ArrayList<>();
        // The adapter is checked on every pass, so a list without one gives no titles. Each row is
        // scrolled to and settled for 50 ms first, because findViewHolderForAdapterPosition only
        // finds rows that have been laid out.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            StartApp.settle(50);
            titles.add(texts(list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).get(0));
        }
        return titles;
    }

    static ActivityShopSearch searchFrom(Activity activity, String query) throws Exception {
        search(activity, query);
        // Robolectric records started activities without launching them, so the search screen is
        // built here from the recorded intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(query, intent.getStringExtra("query"));
        ActivityShopSearch search = Robolectric.buildActivity(ActivityShopSearch.class, intent).setup().get();
        settle();
        return search;
    }

    @Test
    public void search() throws Exception {
        ActivityShopMain main = startMain();
        ActivityShopSearch search = searchFrom(main, "капуста");
        assertEquals("[Брокколи, Капуста белокочанная, Капуста пекинская, Цветная капуста]", titles(search).toString());

        search(search, "молоко");
        settle();
        assertEquals("[Молоко 3,2%]", titles(search).toString());

        search(search, "единорог");
        settle();
        // A query matching nothing is expected to show the no_goods view and hide the list.
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_goods).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void categoryAndCartToolbarsOpenSearch() throws Exception {
        Intent intent = new Intent().putExtra("section", "0").putExtra("cat", "0");
        ActivityShopCatalogSection category = Robolectric.buildActivity(ActivityShopCatalogSection.class, intent).setup().get();
        settle();
        assertEquals("[Морковь]", titles(searchFrom(category, "морковь")).toString());

        ActivityShopCart cart = Robolectric.buildActivity(ActivityShopCart.class).setup().get();
        settle();
        assertEquals("[Бананы]", titles(searchFrom(cart, "бананы")).toString());
    }

    @Test
    public void moreThanAPageOfMatchesLoadsTheNextOnScrolling() throws Exception {
        ActivityShopMain main = startMain();
        ActivityShopSearch search = searchFrom(main, "цена за 1 кг");
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recyclerView);
        // A query with more matches than a page is expected to fill 20 rows; scrolling to the
        // last, 19, loads one more match, making 21.
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollToPosition(19);
        settle();
        assertEquals(21, list.getAdapter().getItemCount());
    }

    @Test
    public void aQuerySubmittedWhileTheNextPageLoadsIsSearchedAfterIt() throws Exception {
        ActivityShopMain main = startMain();
        ActivityShopSearch search = searchFrom(main, "цена за 1 кг");
        ((RecyclerView) search.findViewById(R.id.recyclerView)).scrollToPosition(19);
        // Idling only 20 ms leaves the next page loading, so the new query goes in while loading
        // is true; the list is then expected to hold only that query's match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(search.loading);
        search(search, "молоко");
        settle();
        assertEquals("[Молоко 3,2%]", titles(search).toString());
    }
}
