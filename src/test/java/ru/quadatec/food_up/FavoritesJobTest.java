/*
 * Checks the main screen's favourites tab. It shows an empty state until a good is marked from a
 * category, then lists that good and opens its product screen. It also marks 22 goods at the
 * server directly and checks that unmarking one does not make the next page skip or repeat goods.
 */
package ru.quadatec.food_up;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.quadatec.food_up.CatalogJobTest.stub;
import static ru.quadatec.food_up.CatalogJobTest.goods;
import static ru.quadatec.food_up.CatalogJobTest.item;
import static ru.quadatec.food_up.CatalogJobTest.next;
import static ru.quadatec.food_up.CatalogJobTest.openCategory;
import static ru.quadatec.food_up.CatalogJobTest.titles;
import static ru.quadatec.food_up.SortJobTest.favouriteList;

public class FavoritesJobTest extends AppTest {

    @Test
    public void favourites() throws Exception {
        ActivityShopMain main = favouritesTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_goods).getVisibility());
        assertEquals(View.GONE, favouriteList(main).getVisibility());

        RecyclerView list = goods(openCategory(0, 2));
        item(list, 1).findViewById(R.id.favorite).performClick();
        settle();
        main = favouritesTab();
        assertEquals(View.GONE, main.findViewById(R.id.no_goods).getVisibility());
        // Row 1 of category 2 in section 0 is the good that was marked, and it is the only
        // favourite.
        assertEquals(Arrays.asList("Укроп"), titles(favouriteList(main)));
        item(favouriteList(main), 0).performClick();
        ActivityShopProduct product = next(main, ActivityShopProduct.class);
        assertEquals("Зелень", ((TextView) product.findViewById(R.id.cat_title)).getText().toString());
    }

    static ActivityShopMain favouritesTab() throws Exception {
        ActivityShopMain main = startMain();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        settle();
        return main;
    }

    @Test
    public void favouritesPagesAfterARemovalSkipNothing() throws Exception {
        favouritesTab();
        for (int id = 1; id <= 22; id++) {
            // Marks goods 1 to 22 straight at the server, so the app learns of them only when its
            // list loads.
            stub("favorite.add.php?is_favorite=1&good_id=" + id);
        }
        RecyclerView list = favouriteList(favouritesTab());
        assertEquals(20, list.getAdapter().getItemCount());
        // Unmarking the first good keeps its row but leaves the server listing 21 favourites while
        // 20 rows are loaded.
        item(list, 0).findViewById(R.id.favorite).performClick();
        settle();
        item(list, 19);
        settle();
        // 22 distinct titles show that the page after the removal neither skipped a good nor
        // repeated one.
        assertEquals(22, new HashSet<>(titles(list)).size());
        assertEquals(22, list.getAdapter().getItemCount());
        assertTrue(((CheckBox) item(list, 21).findViewById(R.id.favorite)).isChecked());
        // The unmarked row stays in the list with its box cleared.
        assertFalse(((CheckBox) item(list, 0).findViewById(R.id.favorite)).isChecked());
    }
}
