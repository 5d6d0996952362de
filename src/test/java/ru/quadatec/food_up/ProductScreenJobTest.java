/*
 * Checks the product screen opened from a catalog card: the details it loads, the buy counter with
 * its price text, the favourite toolbar action, the link to its category and the cart action. The
 * screen and the cards share the local cart and favourites, so changes made on a card show on the
 * product screen opened from it. Server state is read back through atStub after later() or
 * settle().
 */
package ru.quadatec.food_up;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.quadatec.food_up.CatalogJobTest.atStub;
import static ru.quadatec.food_up.CatalogJobTest.goods;
import static ru.quadatec.food_up.CatalogJobTest.item;
import static ru.quadatec.food_up.CatalogJobTest.later;
import static ru.quadatec.food_up.CatalogJobTest.next;
import static ru.quadatec.food_up.CatalogJobTest.openCategory;
import static ru.quadatec.food_up.CatalogJobTest.titles;

public class ProductScreenJobTest extends AppTest {

    @Test
    public void productScreen() throws Exception {
        ActivityShopProduct product = open(openCategory(0, 1), "Яблоки Гала");
        settle();
        assertEquals("Яблоки Гала", text(product, R.id.title));
        assertEquals("Фрукты", text(product, R.id.cat_title));
        assertEquals("4.6", text(product, R.id.rating_size));
        assertEquals("Яблоки Гала сладкие, цена за 1 кг.", text(product, R.id.description));
        // product.image holds the picture address taken from the loaded product.
        assertEquals("http://shop.example/img/7cb342.png", product.image);
        assertEquals(View.GONE, product.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, product.findViewById(R.id.scroller).getVisibility());

        product.findViewById(R.id.pay).performClick();
        // Gala apples are good 26, at 35 per 250 g step, so two steps read 70 for 500 g.
        assertEquals("35 ₽/250 г", text(product, R.id.price));
        product.findViewById(R.id.plus).performClick();
        assertEquals("70 ₽/500 г", text(product, R.id.price));
        later();
        assertEquals(Collections.singletonMap(26, 2), atStub("cart.get"));
        product.findViewById(R.id.minus).performClick();
        product.findViewById(R.id.minus).performClick();
        assertEquals(View.VISIBLE, product.findViewById(R.id.pay).getVisibility());
        later();
        assertEquals(Collections.emptyMap(), atStub("cart.get"));

        Menu menu = ((Toolbar) product.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_favorite, 0);
        // After the first tap the icon is not_favorite_toolbar while the server has the good as a
        // favourite. The second tap reverses both.
        assertEquals(R.drawable.not_favorite_toolbar, shadowOf(menu.findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());
        settle();
        assertEquals(Collections.singleton(26), atStub("favorite.get").keySet());
        menu.performIdentifierAction(R.id.action_favorite, 0);
        assertEquals(R.drawable.favorite_toolbar, shadowOf(menu.findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());
        settle();
        assertEquals(Collections.emptyMap(), atStub("favorite.get"));

        product.findViewById(R.id.cat).performClick();
        ActivityShopCatalogSection category = next(product, ActivityShopCatalogSection.class);
        settle();
        // The category link opens the section with its pager on page 1, the same page
        // openCategory(0, 1) showed.
        assertEquals(1, category.pager.getCurrentItem());
        assertTrue(titles(goods(category)).contains("Яблоки Гала"));

        menu.performIdentifierAction(R.id.action_cart, 0);
        assertEquals(ActivityShopCart.class.getName(), shadowOf(product).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the product screen of the good with this title, as a tap on its card does. */
    static ActivityShopProduct open(ActivityShopCatalogSection screen, String title) throws Exception {
        RecyclerView list = goods(screen);
        // A tap on a card starts the product screen, and next builds it from the intent that tap
        // recorded.
        item(list, titles(list).indexOf(title)).performClick();
        return next(screen, ActivityShopProduct.class);
    }

    static String text(ActivityShopProduct product, int id) {
        return ((TextView) product.findViewById(id)).getText().toString();
    }

    @Test
    public void productScreenShowsStockCartFavouriteAndVolume() throws Exception {
        ActivityShopCatalogSection screen = openCategory(0, 0);
        ActivityShopProduct product = open(screen, "Топинамбур");
        assertEquals("Нет в наличии", text(product, R.id.price));
        assertEquals(View.GONE, product.findViewById(R.id.pay).getVisibility());
        assertEquals(View.GONE, product.findViewById(R.id.counter_layout).getVisibility());

        RecyclerView list = goods(screen);
        View card = item(list, titles(list).indexOf("Помидоры розовые"));
        card.findViewById(R.id.pay).performClick();
        card.findViewById(R.id.plus).performClick();
        card.findViewById(R.id.favorite).performClick();
        // The tomato card now holds two steps and a favourite, so its product screen shows 130 for
        // 500 g, hides pay and shows the favourite icon as set.
        card.performClick();
        product = next(screen, ActivityShopProduct.class);
        assertEquals("130 ₽/500 г", text(product, R.id.price));
        assertEquals(View.GONE, product.findViewById(R.id.pay).getVisibility());
        Menu menu = ((Toolbar) product.findViewById(R.id.toolbar)).getMenu();
        assertEquals(R.drawable.not_favorite_toolbar, shadowOf(menu.findItem(R.id.action_favorite).getIcon()).getCreatedFromResId());

        product = open(openCategory(1, 0), "Молоко 3,2%");
        // With nothing in the cart the milk price reads "99 89 ₽", and two steps of 89 give 178
        // for 2 l.
        assertEquals("99 89 ₽", text(product, R.id.price));
        float size = ((TextView) product.findViewById(R.id.price)).getTextSize();
        product.findViewById(R.id.pay).performClick();
        product.findViewById(R.id.plus).performClick();
        assertEquals("178 ₽/2 л", text(product, R.id.price));
        product.findViewById(R.id.minus).performClick();
        // Each round goes from one step to none and back. The empty-cart text and its size must
        // come back unchanged every time.
        for (int round = 0; round < 3; round++) {
            product.findViewById(R.id.minus).performClick();
            assertEquals("99 89 ₽", text(product, R.id.price));
            assertEquals(size, ((TextView) product.findViewById(R.id.price)).getTextSize(), 0.01f);
            product.findViewById(R.id.pay).performClick();
        }
    }
}
