/*
 * Builds the reviews screen straight from an intent carrying a product_id, then checks the list
 * filled from the stub's reviews and the swipe that goes back. swipe feeds the activity a
 * synthetic rightward drag of five touch events through dispatchTouchEvent. That is the path a
 * finger's events would take.
 */
package ru.quadatec.food_up;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProductReviewsJobTest extends AppTest {

    @Test
    public void productReviewsListsReviewsWithPictureNameTextUpCountAndRating() throws Exception {
        // The product id travels as a String extra, not an int.
        Intent intent = new Intent().putExtra("product_id", "7");
        ActivityShopProductReviews activity = Robolectric.buildActivity(ActivityShopProductReviews.class, intent).setup().get();
        settle();

        assertEquals("Отзывы", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
        assertEquals(6, list.getAdapter().getItemCount());
        View card = list.getChildAt(0);
        List<String> texts = texts(card);
        assertTrue(texts.toString(), texts.contains("Покупатель"));
        assertTrue(texts.toString(), texts.contains("отзыв отзыв отзыв отзыв отзыв отзыв отзыв"));
        assertTrue(texts.toString(), texts.contains("12"));
        ImageView picture = (ImageView) card.findViewById(R.id.userImg);
        // The picture is identified by the resource its bitmap was created from, which the shadow
        // records: img_pre.
        assertEquals(R.drawable.img_pre, shadowOf(((BitmapDrawable) picture.getDrawable()).getBitmap()).getCreatedFromResId());
        RatingBar rating = (RatingBar) card.findViewById(R.id.rating);
        assertEquals(4.5f, rating.getRating(), 0.01f);
    }

    @Test
    public void rightSwipeGoesBackOnlyFromTheLeftEdge() throws Exception {
        Intent intent = new Intent().putExtra("product_id", "7");
        ActivityShopProductReviews activity = Robolectric.buildActivity(ActivityShopProductReviews.class, intent).setup().get();
        // The same 160-pixel drag leaves the screen open when it starts at x = 200, and finishes
        // it when it starts at x = 10, near the left edge.
        swipe(activity, 200);
        assertFalse(activity.isFinishing());
        swipe(activity, 10);
        assertTrue(activity.isFinishing());
    }

    private static void swipe(ActivityShopProductReviews activity, float fromX) {
        // The events come at 0, 20, 40, 60 and 80 ms: down at fromX, three moves and up at fromX +
        // 160, all at y = 200.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            activity.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, fromX + i * 40, 200, 0));
        }
    }
}
