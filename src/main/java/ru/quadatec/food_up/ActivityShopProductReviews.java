/*
 * Shows the reviews screen for one product. onCreate reads the product id from the "product_id"
 * string extra, sets up the toolbar and binds a vertical RecyclerView to
 * RecyclerAdapterShopProductReviews over the reviews list, which it fills with six identical fixed
 * entries. Touches go through a GestureDetector first, where a right fling with the same
 * thresholds as the catalog screen goes back. Each resume sends a "page" analytics event.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class ActivityShopProductReviews extends AppCompatActivity {
    Context ctx;

    Toolbar toolbar;

    AnalyticsApplication application;
    Tracker mTracker;

    /**
     * Parsed from the intent; the shown code only stores it.
     */
    int product_id;

    private LinearLayoutManager layoutManager;
    /**
     * The adapter receives this list, so entries must be added before it is created.
     */
    ArrayList<ShopProductReview> reviews = new ArrayList<>();
    RecyclerView recyclerView;
    RecyclerAdapterShopProductReviews recyclerAdapterShopProductReviews;
    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_product_reviews);

        this.ctx = this;

        application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);

        gestureDetector = new GestureDetector(new SwipeGestureDetector());

        Intent intent = getIntent();
        // The extra must be a decimal string; a missing extra or an int extra reads as null and
        // parseInt throws.
        product_id = Integer.parseInt(intent.getStringExtra("product_id"));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Отзывы");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(itemAnimator);

        reviews.add(new ShopProductReview(0, 0, "Покупатель", "https://photos.example/avatar.jpg", "отзыв отзыв отзыв отзыв отзыв отзыв отзыв", false, 12, 4.5f));
        reviews.add(new ShopProductReview(0, 0, "Покупатель", "https://photos.example/avatar.jpg", "отзыв отзыв отзыв отзыв отзыв отзыв отзыв", false, 12, 4.5f));
        reviews.add(new ShopProductReview(0, 0, "Покупатель", "https://photos.example/avatar.jpg", "отзыв отзыв отзыв отзыв отзыв отзыв отзыв", false, 12, 4.5f));
        reviews.add(new ShopProductReview(0, 0, "Покупатель", "https://photos.example/avatar.jpg", "отзыв отзыв отзыв отзыв отзыв отзыв отзыв", false, 12, 4.5f));
        reviews.add(new ShopProductReview(0, 0, "Покупатель", "https://photos.example/avatar.jpg", "отзыв отзыв отзыв отзыв отзыв отзыв отзыв", false, 12, 4.5f));
        reviews.add(new ShopProductReview(0, 0, "Покупатель", "https://photos.example/avatar.jpg", "отзыв отзыв отзыв отзыв отзыв отзыв отзыв", false, 12, 4.5f));

        layoutManager = new LinearLayoutManager(ctx);
        recyclerView.setLayoutManager(layoutManager);
        // Built after the list is filled, so the six entries are in place when it is attached.
        recyclerAdapterShopProductReviews = new RecyclerAdapterShopProductReviews(reviews);
        recyclerView.setAdapter(recyclerAdapterShopProductReviews);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sent on every resume, with this class's simple name as the action.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("page").setAction(ctx.getClass().getSimpleName()).build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shop_product_reviews, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Left flings are detected but do nothing.
     */
    private void onLeftSwipe() {

    }

    /**
     * A right fling has the same effect as back or the toolbar arrow.
     */
    private void onRightSwipe() {
        onBackPressed();
    }

    private GestureDetector gestureDetector;

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Every touch reaches the detector first; because onFling returns false, flings do not
        // stop the list from scrolling.
        if (gestureDetector.onTouchEvent(e))
            return true;
        else
            return super.dispatchTouchEvent(e);
    }

    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();

                // Example: a fling from (40, 300) to (250, 350) drifts 50 vertically and covers
                // 210 to the right, so with enough speed it passes as a right swipe.
                if (diffAbs > SWIPE_MAX_OFF_PATH)
                    return false;

                // Left swipe
                if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    ActivityShopProductReviews.this.onLeftSwipe();
                }

                // Right swipe
                else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Goes back only when the start x divided by Funcs.d(ctx) is under 20.
                    if (e1.getX() / Funcs.d(ctx) < 20) {
                        ActivityShopProductReviews.this.onRightSwipe();
                    }
                }
            } catch (Exception e) {
            }
            // The result is false on every path, so the event is never reported as consumed.
            return false;
        }
    }
}
