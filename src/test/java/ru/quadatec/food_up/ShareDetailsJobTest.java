/*
 * Checks the share details screen as laid out with native graphics. It expects one pager page
 * holding FragmentShopShareDetails, with a header card showing the img_pre placeholder over a
 * single-column product list. On an 800dp-wide screen it expects a two-column grid and a card
 * width of Funcs.d(activity, 600).
 */
package ru.quadatec.food_up;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives views real sizes and bitmaps real pixels, which the height, width and
 * pixel checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareDetailsJobTest extends AppTest {

    @Test
    public void shareDetailsShowsOnePageWithHeaderPlaceholderAboveProductList() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityShopShareDetails.class);
        ActivityShopShareDetails activity = Robolectric.buildActivity(ActivityShopShareDetails.class, intent).setup().get();
        settle();

        assertEquals("Акция", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof FragmentShopShareDetails);
        View card = pager.findViewById(R.id.card);
        ImageView image = (ImageView) card.findViewById(R.id.image);
        // getCreatedFromResId tells which resource the shown bitmap was decoded from.
        assertEquals(R.drawable.img_pre, shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId());
        // the placeholder shows on the screen's background
        assertNotEquals(activity.getResources().getColor(R.color.background), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0));
        assertTrue(card.isShown());
        assertEquals(Funcs.d(activity, 137), card.getHeight());
        RecyclerView list = (RecyclerView) pager.findViewById(R.id.recyclerView);
        // Equal tops mean the header starts where the list starts, at the top of the page.
        assertEquals(list.getTop(), pager.findViewById(R.id.header).getTop());
        assertTrue(list.getLayoutManager() instanceof LinearLayoutManager);
    }

    @Test
    @Config(qualifiers = "w800dp")
    public void wideScreenGetsTwoColumnsAndHeaderCappedAt600dp() throws Exception {
        ActivityShopShareDetails activity = Robolectric.buildActivity(ActivityShopShareDetails.class).setup().get();
        settle();

        View pager = activity.findViewById(R.id.pager);
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) pager.findViewById(R.id.recyclerView)).getLayoutManager()).getSpanCount());
        assertEquals(Funcs.d(activity, 600), pager.findViewById(R.id.card).getWidth());
    }
}
