/*
 * Shows one shop product and lets the user buy it, favorite it or open the cart. onCreate reads
 * the product's fields from the launching Intent, fills in the title, rating, category and price,
 * wires the quantity controls, and asks the message handler to fetch the image and description on
 * a worker thread. Tapping the buy button swaps it for a quantity picker. Each plus, minus, scroll
 * or buy tap redraws the price for the chosen amount and calls add_to_cart, which logs an
 * analytics event, writes the count to the local database and schedules a second cart call 500 ms
 * later that each newer call replaces. onResume restores the picker from the stored cart count,
 * and every touch passes through a swipe detector before the views see it.
 */
package ru.quadatec.food_up;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ActivityShopProduct extends AppCompatActivity{

    /**
     * Local database from Funcs.getDB, used for cart counts and favorite flags keyed by the
     * product id.
     */
    public SQLiteDatabase db;
    Context ctx;
    Toolbar toolbar;
    Menu menu;
    /**
     * Holds the analytics tracker that every page, cart and favorite event is sent through.
     */
    AnalyticsApplication application;
    Tracker mTracker;

    View counter_layout;
    NumberPicker counter;
    TextView price;
    Button pay;
    TextView description;
    ImageView img;
    NestedScrollView scroller;
    View progressBar;
    /**
     * Mirrors the stored favorite flag; it is re-read in onResume and onCreateOptionsMenu and
     * flipped by the favorite menu item.
     */
    boolean is_favorite;
    /**
     * Category id from the Intent; 0 hides the category row, and any other value is looked up in
     * the section's id array.
     */
    int cat_id;
    int section_id;
    /**
     * Product id from the Intent; it keys the server request, the cart and favorite calls, and
     * every analytics label.
     */
    int id;
    String title;
    String text;
    /**
     * Parsed from Intent strings: unit_price is the price per kg for bulk goods and per item
     * otherwise, and pr_price is an older price that is shown struck through when it is not zero.
     */
    double unit_price, pr_price, rating;
    /**
     * The value "bulk" selects the weight ladder in nums and per-kg pricing; any other value
     * selects the item ladder and a per-item price.
     */
    String container;
    String image;
    /**
     * For non-bulk goods, "kg" picks Funcs.WeightFormat for the amount label and anything else
     * picks Funcs.VolumeFormat.
     */
    String unit;
    /**
     * Size of one item; labels use unit_size * 1000 * count, truncated to int, e.g. 0.5 with 3
     * items gives 1500.
     */
    double unit_size;
    /**
     * Picker labels for bulk goods: index i stands for (i + 1) * 250 g, so index 19 is the 5 kg
     * maximum that the plus button stops at.
     */
    final String[] nums = {"250 г", "500 г", "750 г",
            "1 кг", "1,25 кг", "1,5 кг", "1,75 кг",
            "2 кг", "2,25 кг", "2,5 кг","2,75 кг",
            "3 кг", "3,25 кг", "3,5 кг", "3,75 кг",
            "4 кг", "4,25 кг", "4,5 кг", "4,75 кг", "5 кг"};
    /**
     * Picker labels for items: index i shows the count i + 1, matching the "+ 1" every handler
     * adds to the picker value.
     */
    String[] nums_item = {
            "1", "2", "3",
            "4", "5", "6", "7",
            "8", "9", "10","11",
            "12", "13", "14", "15",
            "16", "17", "18", "19", "20"};
    /**
     * Shut down by each GET_INFO message and replaced inside the worker thread before the request
     * runs.
     */
    DefaultHttpClient hc = new DefaultHttpClient();
    /**
     * Fed every touch from dispatchTouchEvent so that a swipe can close the screen.
     */
    private GestureDetector gestureDetector;

    /**
     * Order matters here: fields are parsed before any view code, because the toolbar, price and
     * picker setup all read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_product);

        ctx = this;
        application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // Turns on advertising-id collection for every hit this tracker sends from now on.
        mTracker.enableAdvertisingIdCollection(true);

        db = Funcs.getDB(ctx);
        gestureDetector = new GestureDetector(new SwipeGestureDetector());

        Intent intent = getIntent();

        // Every extra must be present as a numeric string; a missing or non-numeric value throws
        // here and the screen fails to open.
        id = Integer.parseInt(intent.getStringExtra("id"));
        title = intent.getStringExtra("title");
        cat_id = Integer.parseInt(intent.getStringExtra("cat_id"));
        section_id = Integer.parseInt(intent.getStringExtra("section_id"));
        unit_price = Double.parseDouble(intent.getStringExtra("price"));
        pr_price = Double.parseDouble(intent.getStringExtra("prev_price"));
        container = intent.getStringExtra("container");
        unit = intent.getStringExtra("unit");
        unit_size = Double.parseDouble(intent.getStringExtra("unit_size"));
        rating = Double.parseDouble(intent.getStringExtra("rating"));

        Funcs.print("ID "+id);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Fixed toolbar caption meaning "Product"; the product's own title goes into the title
        // view below.
        toolbar.setTitle("Товар");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        description = (TextView) findViewById(R.id.description);
        img = (ImageView) findViewById(R.id.image);
        scroller = (NestedScrollView) findViewById(R.id.scroller);
        progressBar = findViewById(R.id.progressBar);

        ((TextView) findViewById(R.id.title)).setText(title);
        Funcs.ratingStyle((RatingBar) findViewById(R.id.rating), ctx);
        ((RatingBar) findViewById(R.id.rating)).setRating((float) rating);
        ((TextView) findViewById(R.id.rating_size)).setText(String.format("%.1f", rating));



        // The payment bar stays hidden until the first pre-draw pass has measured the layout, so
        // it never shows in the wrong place.
        final LinearLayout payment_outer = (LinearLayout) findViewById(R.id.payment_outer);
        payment_outer.setVisibility(View.GONE);
        // The empty listener makes the bar clickable, so taps on its empty areas are consumed
        // there and do not reach the views beneath it.
        payment_outer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        final ViewGroup.MarginLayoutParams parms = (ViewGroup.MarginLayoutParams) findViewById(R.id.payment_outer).getLayoutParams();
        final View outer = findViewById(R.id.outer);
        ViewTreeObserver obs = outer.getViewTreeObserver();
        // Runs before each frame, but IS_CONTENT_DRAWN limits the work to the first frame, once
        // outer has a real height.
        obs.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (!IS_CONTENT_DRAWN) {
                    IS_CONTENT_DRAWN = true;
                    int height =  outer.getHeight();
                    // Pins the bar to the bottom of outer: its top margin is outer's height minus
                    // Funcs.d(ctx, 68), e.g. a height of 1000 and a value of 150 give a margin of
                    // 850.
                    parms.setMargins(0, height - Funcs.d(ctx, 68), 0, 0);
                    payment_outer.setLayoutParams(parms);
                    // Starts the bar shifted down by that same value, then after 300 ms slides it
                    // up to translation 0 over 500 ms.
                    payment_outer.setTranslationY(Funcs.d(ctx, 68));
                    payment_outer.setVisibility(View.VISIBLE);
                    ObjectAnimator transAnimation = ObjectAnimator.ofFloat(payment_outer,"translationY",Funcs.d(ctx, 68),  0);
                    transAnimation.setStartDelay(300);
                    transAnimation.setDuration(500);
                    transAnimation.start();
                }
                // Returning true lets the frame draw; false would cancel it.
                return true;
            }
        });


        String[] cats_titles;
        int[] cats_ids;

        // Sections 0 to 17 each have a parallel pair of title and id arrays; any other section id
        // falls back to section 0's arrays.
        switch (section_id) {
            case 0:
                cats_titles = ctx.getResources().getStringArray(R.array.section0_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section0_ids);
                break;
            case 1:
                cats_titles = ctx.getResources().getStringArray(R.array.section1_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section1_ids);
                break;
            case 2:
                cats_titles = ctx.getResources().getStringArray(R.array.section2_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section2_ids);
                break;
            case 3:
                cats_titles = ctx.getResources().getStringArray(R.array.section3_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section3_ids);
                break;
            case 4:
                cats_titles = ctx.getResources().getStringArray(R.array.section4_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section4_ids);
                break;
            case 5:
                cats_titles = ctx.getResources().getStringArray(R.array.section5_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section5_ids);
                break;
            case 6:
                cats_titles = ctx.getResources().getStringArray(R.array.section6_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section6_ids);
                break;
            case 7:
                cats_titles = ctx.getResources().getStringArray(R.array.section7_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section7_ids);
                break;
            case 8:
                cats_titles = ctx.getResources().getStringArray(R.array.section8_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section8_ids);
                break;
            case 9:
                cats_titles = ctx.getResources().getStringArray(R.array.section9_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section9_ids);
                break;
            case 10:
                cats_titles = ctx.getResources().getStringArray(R.array.section10_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section10_ids);
                break;
            case 11:
                cats_titles = ctx.getResources().getStringArray(R.array.section11_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section11_ids);
                break;
            case 12:
                cats_titles = ctx.getResources().getStringArray(R.array.section12_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section12_ids);
                break;
            case 13:
                cats_titles = ctx.getResources().getStringArray(R.array.section13_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section13_ids);
                break;
            case 14:
                cats_titles = ctx.getResources().getStringArray(R.array.section14_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section14_ids);
                break;
            case 15:
                cats_titles = ctx.getResources().getStringArray(R.array.section15_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section15_ids);
                break;
            case 16:
                cats_titles = ctx.getResources().getStringArray(R.array.section16_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section16_ids);
                break;
            case 17:
                cats_titles = ctx.getResources().getStringArray(R.array.section17_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section17_ids);
                break;
            default:
                cats_titles = ctx.getResources().getStringArray(R.array.section0_titles);
                cats_ids = ctx.getResources().getIntArray(R.array.section0_ids);
                break;
        }

        Funcs.print("CAT SECTION : " + cat_id + " " + section_id);
        // Linear search for cat_id; the matching index picks the title from the parallel array.
        // With no match the category title stays as the layout sets it.
        for (int i = 0; i < cats_ids.length; i++) {
            Funcs.print("CAT  : " + cats_ids[i]);
            if (cat_id == cats_ids[i]) {
                Funcs.print("CAT IS " + cats_ids[i]);
                ((TextView) findViewById(R.id.cat_title)).setText(
                        cats_titles[i]
                );

                break;
            }
        }
        counter = (NumberPicker) findViewById(R.id.counter);
        counter_layout = findViewById(R.id.counter_layout);
        pay  = (Button)findViewById(R.id.pay);
        price = (TextView)findViewById(R.id.price);
        // The alpha byte is 00, so the picker's dividers become fully transparent.
        Funcs.setDividerColor(counter, Color.parseColor("#00FFFFFF"));

        if (cat_id == 0) {
            findViewById(R.id.cat_layout).setVisibility(View.GONE);
        }


        // Bulk prices are per kilogram and item prices are per item, so only the bulk label
        // carries "/кг".
        final String price_label;
        if (container.equals("bulk")) {
            price_label = " ₽/кг";
            counter.setDisplayedValues(nums);
            counter.setMaxValue(nums.length - 1);
            counter.setMinValue(0);
            counter.setWrapSelectorWheel(false);
            // Blocking descendant focus keeps the picker's inner text field from taking focus, so
            // the keyboard does not open when the picker is touched.
            counter.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        } else {
            price_label = " ₽";
            counter.setDisplayedValues(nums_item);
            counter.setMaxValue(nums_item.length - 1);
            counter.setMinValue(0);
            counter.setWrapSelectorWheel(false);
            counter.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }
        // Starts as if nothing is in the cart: index 0, picker hidden, buy button shown. onResume
        // then corrects this from the stored count.
        counter.setValue(0);
        counter.setVisibility(View.GONE);
        counter_layout.setVisibility(View.GONE);
        pay.setVisibility(View.VISIBLE);



        Typeface myFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Regular.ttf");
        price.setTypeface(myFont);

        String _price = Funcs.SumFormat(unit_price, false);
        String prev_price = Funcs.SumFormat(pr_price, false);

        // A previous price that formats to exactly "0" counts as none, and only the plain price is
        // shown.
        if (!prev_price.equals("0")) {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            SpannableString spannable = new SpannableString(prev_price);
            spannable.setSpan(new StrikethroughSpan(), 0, prev_price.length(), 0);
            builder.append(spannable);

            // The leading space separates the struck-through old price from the gold current price
            // within the same text.
            _price = " " + _price + price_label;
            spannable = new SpannableString(_price);
            spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.gold)),
                    0, _price.length(), 0);
            builder.append(spannable);

            price.setText(builder, TextView.BufferType.SPANNABLE);
            // getTextSize returns pixels; dividing by scaledDensity turns it back into sp, and the
            // result is shrunk to 80%, e.g. 40 px at density 2 gives 20 sp and then 16 sp.
            price.setTextSize(price.getTextSize() / ctx.getResources().getDisplayMetrics().scaledDensity * 0.8f);
        } else {
            price.setText(_price + price_label);
        }

        // The picker value is an index, so the amount is val + 1. At the cap of index 19 the tap
        // does not raise the amount but still redraws the price and re-adds the same count.
        findViewById(R.id.plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int val = counter.getValue();
                if (val < 19) {
                    val++;
                    counter.setValue(val);
                }

                // Bulk shows the total for the weight, e.g. a unit_price of 400 at index 2 (750 g)
                // shows 400 * 0.25 * 3 = 300. Items show unit_price times the count, next to the
                // combined size.
                if (container.equals("bulk"))
                    price.setText(Funcs.SumFormat(unit_price * 0.25 * (val + 1), true) + "/" +
                                    nums[val]);
                else
                    if (unit.equals("kg"))
                        price.setText(Funcs.SumFormat(unit_price * (val + 1), true) + "/" +
                                Funcs.WeightFormat((int) (unit_size * 1000 * (val + 1))));
                    else
                        price.setText(Funcs.SumFormat(unit_price * (val + 1), true) + "/" +
                                Funcs.VolumeFormat((int) (unit_size * 1000 * (val + 1))));


                add_to_cart(val + 1);
            }
        });

        // Above index 0 this steps down by one and re-adds the smaller amount. At index 0 it
        // instead returns to the buy-button state and calls add_to_cart(0).
        findViewById(R.id.minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int val = counter.getValue();
                if (counter.getValue() > 0) {
                    val--;
                    counter.setValue(val);
                    if (container.equals("bulk"))
                        price.setText(Funcs.SumFormat(unit_price * 0.25 * (val + 1), true) + "/" +
                                nums[val]);
                    else
                        if (unit.equals("kg"))
                            price.setText(Funcs.SumFormat(unit_price * (val + 1), true) + "/" +
                                    Funcs.WeightFormat((int) (unit_size * 1000 * (val + 1))));
                        else
                            price.setText(Funcs.SumFormat(unit_price * (val + 1), true) + "/" +
                                    Funcs.VolumeFormat((int) (unit_size * 1000 * (val + 1))));

                    add_to_cart(val + 1);
                } else {
                    counter.setValue(0);
                    // INVISIBLE here, unlike GONE in onCreate and onResume, keeps the space the
                    // picker took in the layout.
                    counter.setVisibility(View.INVISIBLE);
                    counter_layout.setVisibility(View.INVISIBLE);
                    pay.setVisibility(View.VISIBLE);

                    // Rebuilds the same price text as onCreate, because the price view was showing
                    // the total for the chosen amount.
                    final String price_label;
                    if (container.equals("bulk"))
                        price_label = " ₽/кг";
                    else
                        price_label = " ₽";

                    String _price = Funcs.SumFormat(unit_price, false);
                    String prev_price = Funcs.SumFormat(pr_price, false);

                    if (!prev_price.equals("0")) {
                        SpannableStringBuilder builder = new SpannableStringBuilder();

                        SpannableString spannable = new SpannableString(prev_price);
                        spannable.setSpan(new StrikethroughSpan(), 0, prev_price.length(), 0);
                        builder.append(spannable);

                        _price = " " + _price + price_label;
                        spannable = new SpannableString(_price);
                        spannable.setSpan(new ForegroundColorSpan(
                                        ctx.getResources().getColor(R.color.gold)),
                                0, _price.length(), 0);
                        builder.append(spannable);

                        price.setText(builder, TextView.BufferType.SPANNABLE);
                        // Sets a fixed 16 sp here instead of the 80% scaling used in onCreate, so
                        // repeated resets do not keep shrinking the text.
                        price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    } else {
                        price.setText(_price + price_label);
                    }
                    add_to_cart(0);
                }

            }
        });
        // Reveals the picker and prices the first step: for bulk that is 250 g at unit_price / 4,
        // and for items it is one item. It then adds the current index plus one.
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                counter.setVisibility(View.VISIBLE);
                counter_layout.setVisibility(View.VISIBLE);
                pay.setVisibility(View.GONE);

                if (container.equals("bulk"))
                    price.setText(Funcs.SumFormat(unit_price / 4, true) + "/" + nums[0]);
                else
                    if (unit.equals("kg"))
                        price.setText(Funcs.SumFormat(unit_price, true) + "/" +
                                Funcs.WeightFormat((int)(unit_size * 1000)));
                    else
                        price.setText(Funcs.SumFormat(unit_price, true) + "/" +
                                Funcs.VolumeFormat((int)(unit_size * 1000)));

                add_to_cart(counter.getValue() + 1);
            }
        });


        // Fires when the user scrolls the picker. The price is recomputed from counter.getValue(),
        // which at this point equals newVal.
        counter.setOnValueChangedListener(
                new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        if (container.equals("bulk"))
                            price.setText(Funcs.SumFormat(unit_price * 0.25 * (counter.getValue() + 1), true) +
                                    "/" + nums[counter.getValue()]);
                        else
                            if (unit.equals("kg"))
                                price.setText(Funcs.SumFormat(unit_price * (counter.getValue() + 1), true) +
                                        "/" + Funcs.WeightFormat((int) (unit_size * 1000 * (counter.getValue() + 1))));
                            else
                                price.setText(Funcs.SumFormat(unit_price * (counter.getValue() + 1), true) +
                                        "/" + Funcs.VolumeFormat((int) (unit_size * 1000 * (counter.getValue() + 1))));

                        add_to_cart(counter.getValue() + 1);

                    }
                });


        // A final copy so the anonymous listener below can capture the section's id array.
        final int[] section_cats_ids = cats_ids;
        findViewById(R.id.cat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, ActivityShopCatalogSection.class);
                intent.putExtra("section", "" + section_id);

                // Passes the category's position within the section, not its id, as the "cat"
                // extra. If no entry matches, nothing is opened.
                for (int i = 0; i < section_cats_ids.length; i++)
                    if (section_cats_ids[i] == cat_id) {
                        intent.putExtra("cat", ""+ i);
                        startActivity(intent);
                    }

            }
        });


        //===============================   Описание и фото =================================



        Funcs.msg(handler, GET_INFO);

    }

    /**
     * count is the number of units, or steps of 250 g for bulk, from 1 to 20, or 0 when the item
     * is taken off. The database write happens at once. The second Funcs.add_into_cart(ctx, ...)
     * call is debounced: each call removes the pending message and replaces handler2 with one that
     * holds its own count, so taps at 0, 200 and 400 ms make only the last count's call run, at
     * 900 ms.
     */
    public void add_to_cart (final int count) {

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("action")
                .setAction("add to cart")
                .setLabel(""+id)
                .setValue(count)
                .build());

        Funcs.add_into_cart(db, id, count, unit_price, container.equals("bulk"));
        // Cancels the previous handler's pending message before the field is swapped; after the
        // swap that handler can no longer be reached.
        handler2.removeMessages(0);
        handler2 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Funcs.print("DELAY "+id);
                    Funcs.add_into_cart(ctx, id, count);
                }
            }
        };
        handler2.sendEmptyMessageDelayed(0, 500);

    }
    /**
     * An empty starting handler, so the first removeMessages in add_to_cart has an object to call.
     */
    Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

            }
        }
    };
    /**
     * The cart may have changed on another screen, so picker visibility, price and index are
     * rebuilt from the stored count on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("page")
                .setAction(""+ctx.getClass().getSimpleName())
                .setLabel(""+id)
                .build());

        int count_in_cart = Funcs.count_in_cart(db, id);

        if (count_in_cart > 0) {
            counter.setVisibility(View.VISIBLE);
            counter_layout.setVisibility(View.VISIBLE);
            pay.setVisibility(View.GONE);


            // The stored count maps to picker index count - 1, e.g. 3 gives "750 г" and 0.75 *
            // unit_price for bulk.
            if (container.equals("bulk"))
                price.setText(Funcs.SumFormat(unit_price * 0.25 * (count_in_cart), true) +
                        "/" + nums[count_in_cart - 1]);
            else
                if (unit.equals("kg"))
                    price.setText(Funcs.SumFormat(unit_price * (count_in_cart), true) + "/" +
                            Funcs.WeightFormat((int) (unit_size * 1000 * (count_in_cart))));
                else
                    price.setText(Funcs.SumFormat(unit_price * (count_in_cart), true) + "/" +
                            Funcs.VolumeFormat((int) (unit_size * 1000 * (count_in_cart))));


            counter.setValue(count_in_cart - 1);
        } else {
            counter.setVisibility(View.GONE);
            counter_layout.setVisibility(View.GONE);
            pay.setVisibility(View.VISIBLE);

        }

        // menu stays null until onCreateOptionsMenu has run, and that method sets the icon itself,
        // so this only refreshes an existing menu.
        if (menu != null) {
            is_favorite = Funcs.is_favorite(db, id);
            if (is_favorite)
                menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.not_favorite_toolbar));
            else
                menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite_toolbar));
        }


        // Runs last, so a zero price overrides the cart-based state above by hiding all buying
        // controls and showing "Нет в наличии".
        if (unit_price == 0) {
            Funcs.print("unit_price == 0");

            pay.setVisibility(View.GONE);
            counter.setVisibility(View.GONE);
            counter_layout.setVisibility(View.GONE);
            price.setText("Нет в наличии");
        }


    }

    /**
     * Set by the pre-draw listener so the payment bar is placed and animated only once.
     */
    boolean IS_CONTENT_DRAWN = false;
    /**
     * Set while a fetch is in flight so repeated GET_INFO messages do not start parallel requests.
     * Cleared on success, on an "error" reply and on an exception.
     */
    boolean loading = false;
    /**
     * Message codes that handler dispatches on; the worker thread posts SET_INFO or ERROR_NET back
     * to it.
     */
    int GET_INFO = 0;
    int SET_INFO = 1;
    int ERROR_NET = 2;

    /**
     * Created during activity construction, so its messages run on the main thread. That is why
     * the worker thread posts results here instead of touching views itself.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == GET_INFO && !loading) {
                loading = true;
                // The previous client is closed before the worker thread builds a new one, which
                // keeps each fetch on a fresh connection manager.
                hc.getConnectionManager().shutdown();
                Thread t = new Thread(new Runnable() {
                    String result = "";

                    @Override
                    public void run() {
                        try {

                            // The request carries the product id plus the session hash and token
                            // taken from Funcs.
                            String link = "https://shop.example/api/1.04/good.getById.php?" +
                                    "id=" + id +
                                    "&hash=" + Funcs.get_session(ctx) +
                                    "&token=" + Funcs.get_token(ctx);

                            System.out.println("http запрос начало");

                            hc = new DefaultHttpClient();
                            ResponseHandler res = new BasicResponseHandler();

                            HttpGet request = new HttpGet(link);
                            // BasicResponseHandler returns the body only for 2xx replies and
                            // throws otherwise, which lands in the catch and reports ERROR_NET.
                            result = hc.execute(request, res).toString();

                            System.out.println("http запрос конец");
                            // A reply with neither an "error" nor a "response" key posts no
                            // message and leaves loading set, so later GET_INFO messages are
                            // ignored.
                            JSONObject dataJsonObj = new JSONObject(result);
                            if (dataJsonObj.has("error")) {
                                Funcs.print("Error");
                                loading = false;
                                Funcs.msg(handler, ERROR_NET);
                            } else if (dataJsonObj.has("response")) {
                                Funcs.print("success");
                                // The top-level "hash" is handed to Funcs.check_session before the
                                // product fields are read.
                                Funcs.check_session(ctx, dataJsonObj.getString("hash"));

                                JSONObject obj = dataJsonObj.getJSONObject("response");
                                // image and text are written on the worker thread before SET_INFO
                                // is posted, so the main thread reads them only after they are
                                // set.
                                image = obj.getString("image");
                                text = obj.getString("text");

                                Funcs.msg(handler, SET_INFO);
                            }
                        } catch (Exception e) {
                            Funcs.print("Exp=123 " + e);
                            Funcs.msg(handler, ERROR_NET);
                            loading = false;
                        }
                    }
                });
                t.start();
            }

            // Loads the image through Picasso with a placeholder, scaled to fit inside the view,
            // then swaps the progress indicator for the content.
            if (msg.what == SET_INFO) {
                Picasso.with(ctx).load(image)
                        .placeholder(R.drawable.img_pre3)
                        .fit().centerInside()
                        .into(img);
                description.setText(text);
                progressBar.setVisibility(View.GONE);
                scroller.setVisibility(View.VISIBLE);
                loading = false;
            }

            // Only a toast is shown; nothing here sends GET_INFO again, so the content stays
            // hidden.
            if (msg.what == ERROR_NET) {
                Toast.makeText(ctx, "Ошибка соединения", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Shared by the toolbar arrow and the right swipe, both of which call it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keeps the menu so onResume can refresh the favorite icon. The code treats menu.getItem(0) as
     * the favorite action.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Funcs.print("onCreateOptionsMenu");
        this.menu = menu;

        // Choose the file for the menu screen
        MenuInflater menuInflater = getMenuInflater();
        // This is how you load the file into the menu object
        menuInflater.inflate(R.menu.menu_shop_product, menu);

        MenuItem item = menu.findItem(R.id.action_favorite);
        is_favorite = Funcs.is_favorite(db, id);
        // The inflated icon is the default, so it only needs changing when the product is already
        // a favorite.
        if (is_favorite)
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.not_favorite_toolbar));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Flips the flag, swaps the icon, writes the new state through both
                // Funcs.set_favorite overloads, and logs 1 for added or 0 for removed.
                is_favorite = !is_favorite;
                if (is_favorite)
                    ActivityShopProduct.this.menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.not_favorite_toolbar));
                else
                    ActivityShopProduct.this.menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.favorite_toolbar));

                Funcs.set_favorite(db, id, is_favorite);
                Funcs.set_favorite(ctx, id, is_favorite);


                long val;
                if (is_favorite)
                    val = 1;
                else
                    val = 0;

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("action")
                        .setAction("add to favorite")
                        .setLabel(""+id)
                        .setValue(val)
                        .build());

                // Returning false leaves the click unconsumed, so normal menu item handling still
                // runs after this listener.
                return false;
            }
        });

        // The cart action only opens the cart through Funcs.openCart.
        item = menu.findItem(R.id.action_cart);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                Funcs.openCart(ctx);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Sorts flings into left and right swipes. Distances are in pixels and velocities in pixels
     * per second.
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        // Swipe properties, you can change it to make the swipe
        // longer or shorter and speed
        private static final int SWIPE_MIN_DISTANCE = 120;
        /**
         * A fling that drifts more than this vertically counts as a scroll, not a swipe.
         */
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any exception, such as from a missing start event, is swallowed, and the fling is
            // treated as no swipe.
            try {
                // diff is positive when the finger moved left, e.g. from x = 400 to x = 200 gives
                // 200, which passes the 120 minimum.
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();

                if (diffAbs > SWIPE_MAX_OFF_PATH)
                    return false;

                // Left swipe
                if (diff > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // A left swipe goes to onLeftSwipe, which does nothing.
                    ActivityShopProduct.this.onLeftSwipe();

                    // Right swipe
                }else
                if (-diff > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
                        && e1.getX()/ Funcs.d(ctx) < 20) {
                    // A right swipe must also start near the left edge, where e1.getX() divided by
                    // Funcs.d(ctx) is below 20. A fling that meets this then closes the screen.
                    ActivityShopProduct.this.onRightSwipe();
                }
            } catch (Exception e) {
            }
            // The fling never marks the event as handled, so the touch still reaches the views
            // below.
            return false;
        }

    }

    private void onLeftSwipe() {
    }

    private void onRightSwipe() {
        // Closes the product screen, just like the back button.
        this.onBackPressed();
    }

    /**
     * Every touch reaches the gesture detector first. Events it reports as handled stop here, and
     * the rest go to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        boolean value = false;
        if (gestureDetector.onTouchEvent(e)) value = true;
        else {
            value = super.dispatchTouchEvent(e);
        }
        return value;
    }
}
