/*
 * Binds a shop's product list to cards in a RecyclerView, where each card shows the price, rating,
 * image and favorite state and lets the user set a cart quantity. Each bind resets the card to a
 * default state. It then picks the bulk or per-item quantity scale and rebuilds the card from the
 * cart count stored in the database. Every quantity change goes through the four-argument
 * add_to_cart. That method logs an analytics event, writes the database row at once and queues a
 * remote cart update that runs 500 ms later. The tap, long-press and touch listeners share the
 * Long flag to decide between opening the product screen and offering removal from the cart.
 */
package ru.quadatec.food_up;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Holds the context, tracker, database and shift array as adapter-wide state shared by every
 * card's listeners. ctx and mTracker are only set once the first view holder has been created.
 */
public class RecyclerAdapterShopProduct extends RecyclerView.Adapter<RecyclerAdapterShopProduct.ViewHolder> {

    /**
     * The list shown by the adapter; swap refills this same object rather than replacing it when
     * it is non-null.
     */
    public ArrayList<ShopProduct> shopProducts;

    Context ctx;
    public SQLiteDatabase db;
    AnalyticsApplication application;
    Tracker mTracker;
    /**
     * A counter shared with whoever built the adapter. Only element 0 is used: checking favorite
     * subtracts one and unchecking adds one.
     */
    int[] shift;
    // Set by a long press on the card; a following click then offers removal from the cart
    boolean Long = false;

    /**
     * Keeps references to the caller's list, database and shift array.
     */
    public RecyclerAdapterShopProduct(ArrayList<ShopProduct> shopProducts, SQLiteDatabase db, int[] shift){
        this.shopProducts = shopProducts;
        this.db = db;
        this.shift = shift;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
        // Inflates without attaching, because RecyclerView attaches the view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_shop_product, viewGroup, false);
        // The parent's context must be an Activity whose Application is an AnalyticsApplication,
        // or the casts below throw. ctx is overwritten on each create, and onBindViewHolder
        // depends on it.
        ctx = v.getContext();
        application = (AnalyticsApplication) ((Activity) ctx).getApplication();
        mTracker = application.getDefaultTracker();
        return new ViewHolder(v);
    }

    /**
     * Replaces the adapter's contents in place, so other holders of the list object see the new
     * items. notifyDataSetChanged then rebinds every visible card.
     */
    public void swap(ArrayList<ShopProduct> list){
        Funcs.print("swap " + shopProducts.size() + " " + list.size());
        if(shopProducts != null){
            Funcs.print("not null");
            shopProducts.clear();
            shopProducts.addAll(list);
        }else{
            shopProducts = list;
        }
        notifyDataSetChanged();
    }

    /**
     * Cards are recycled, so every bind first resets the quantity picker, the pay button, the
     * price and the sale badge. Only then does it apply this product's cart and order state. Each
     * listener is replaced on every bind and reads the item through the position captured here.
     */
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        viewHolder.card_view.getLayoutParams();
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int top_padding = Funcs.d(ctx, 1),
            bottom_padding = Funcs.d(ctx, 2),
            left_padding = Funcs.d(ctx, 3),
            right_padding = Funcs.d(ctx, 3);

        layoutParams1.setMargins(left_padding, top_padding, right_padding, bottom_padding);
        viewHolder.title.setText(shopProducts.get(position).title);
        viewHolder.description.setText(shopProducts.get(position).description);

        // Descriptions containing the word tested here get one extra visible line.
        if(shopProducts.get(position).description.contains("Калорийность"))  viewHolder.description.setMaxLines(3); else viewHolder.description.setMaxLines(2);

        viewHolder.card_view.setTag(shopProducts.get(position).id);
        Funcs.ratingStyle(viewHolder.rating, ctx);
        Funcs.ratingStyle(viewHolder.rating2, ctx);
        Funcs.setDividerColor(viewHolder.counter, Color.parseColor("#00FFFFFF"));
        // Labels for bulk goods: picker index i means (i+1)×250 g. Index 0 is 250 g, index 3 is 1
        // kg and index 19 is 5 kg.
        String[] nums = { "250 г", "500 г", "750 г", "1 кг", "1,25 кг", "1,5 кг", "1,75 кг", "2 кг", "2,25 кг", "2,5 кг",
                "2,75 кг", "3 кг", "3,25 кг", "3,5 кг", "3,75 кг", "4 кг", "4,25 кг", "4,5 кг", "4,75 кг", "5 кг"};

        String price_label = " ₽";

        // Labels for piece goods: picker index i means a count of i+1, from 1 to 20.
        String[] nums_item = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
                "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};

        // A bulk item is priced per kilogram, so its label gets the per-kg suffix and the picker
        // shows weights. Otherwise the picker shows counts. Both scales have 20 entries, indices 0
        // to 19, with no wrap-around.
        if(shopProducts.get(position).container.equals("bulk")){
            price_label = " ₽/кг";
            viewHolder.counter.setDisplayedValues(nums);
            viewHolder.counter.setMaxValue(nums.length-1);
            viewHolder.counter.setMinValue(0);
            viewHolder.counter.setWrapSelectorWheel(false);
            viewHolder.counter.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }else{
            viewHolder.counter.setDisplayedValues(nums_item);

            viewHolder.counter.setMaxValue(nums_item.length-1);
            viewHolder.counter.setMinValue(0);
            viewHolder.counter.setWrapSelectorWheel(false);
            viewHolder.counter.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        }

        // Default state: picker and its layout hidden, pay button shown. The cart check further
        // down switches this when the product is already in the cart.
        viewHolder.counter.setValue(0);
        viewHolder.counter.setVisibility(View.GONE);
        viewHolder.counter_layout.setVisibility(View.GONE);
        viewHolder.pay.setVisibility(View.VISIBLE);

        Typeface myFont = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Regular.ttf");
        viewHolder.price.setTypeface(myFont);

        String price = Funcs.SumFormat(shopProducts.get(position).price, false);
        String prev_price = Funcs.SumFormat(shopProducts.get(position).prev_price, false);

        // A formatted previous price of "0" means no discount. Otherwise the old price is struck
        // through and followed by the current price and label in gold at 16 sp. Without a
        // discount, the plain price is shown at 20 sp.
        if(!prev_price.equals("0")) {
            viewHolder.sale.setVisibility(View.VISIBLE);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpannableString prev = new SpannableString(prev_price);
            prev.setSpan(new StrikethroughSpan(), 0, prev_price.length(),
                    0);
            builder.append(prev);
            price = " " + price + price_label;
            SpannableString spannable = new SpannableString(price);
            int color = ctx.getResources().getColor(R.color.gold);
            ForegroundColorSpan fcs = new ForegroundColorSpan(color);
            spannable.setSpan(fcs, 0, price.length(), 0);
            builder.append(spannable);
            viewHolder.price.setText(builder, TextView.BufferType.SPANNABLE);
            viewHolder.price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        }else{
            viewHolder.price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            viewHolder.sale.setVisibility(View.INVISIBLE);
            viewHolder.price.setText(price + price_label);
        }

        viewHolder.rating.setRating((float) shopProducts.get(position).rating);
        viewHolder.rating2.setRating((float) shopProducts.get(position).rating);

        try {
            // An empty images array or an empty path throws here. The card then shows the
            // placeholder instead of a recycled image, and binding carries on.
            Picasso.with(ctx).load(shopProducts.get(position).images[0]).placeholder(R.drawable.img_pre).fit().
                    centerInside().into(viewHolder.image);
        } catch (Exception e) {
            Picasso.with(ctx).cancelRequest(viewHolder.image);
            viewHolder.image.setImageResource(R.drawable.img_pre);
        }

        // Every touch-down clears Long, so a long press on an earlier gesture cannot carry into a
        // later plain tap. Returning false lets the click and long-click listeners still receive
        // the gesture.
        viewHolder.card_view.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) Long = false;
                return false;
            }
        });

        // After a long press, onLongClick returns false, so Android still delivers the click when
        // the finger lifts. That click is where Long is read.
        viewHolder.card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Funcs.print("LONG " + Long + "; " + Funcs.count_in_cart(db, shopProducts.get(position).id));
                // Removal is offered only after a long press and only when the database holds a
                // cart count above zero. Any other tap opens the product screen.
                if(Long && Funcs.count_in_cart(db, shopProducts.get(position).id) > 0){
                    new AlertDialog.Builder(ctx)
                            .setMessage("Удалить из корзины?")
                            .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Setting the picker to 0 first makes the minus handler take
                                    // its removal branch, which writes a count of 0.
                                    viewHolder.counter.setValue(0);
                                    viewHolder.button_minus.performClick();
                                }
                            })
                            .setNegativeButton("Отмена", null)
                            .show();
                }else {
                    // Numbers are passed as strings built by concatenation with "", so the
                    // receiving screen must parse them.
                    Intent intent = new Intent(ctx, ActivityShopProduct.class);
                    intent.putExtra("id", shopProducts.get(position).id + "");
                    intent.putExtra("title", shopProducts.get(position).title);

                    intent.putExtra("cat_id", shopProducts.get(position).cat + "");
                    intent.putExtra("section_id", shopProducts.get(position).section + "");
                    intent.putExtra("price", shopProducts.get(position).price + "");
                    intent.putExtra("prev_price", shopProducts.get(position).prev_price + "");
                    intent.putExtra("container", shopProducts.get(position).container);
                    intent.putExtra("unit", shopProducts.get(position).unit);
                    intent.putExtra("unit_size", shopProducts.get(position).unit_size + "");
                    intent.putExtra("rating", shopProducts.get(position).rating + "");
                    ctx.startActivity(intent);
                }
                // Cleared after either branch so the next tap is treated as a plain tap.
                Long = false;
            }
        });

        // Only raises the flag. Returning false leaves the gesture unconsumed, so the click
        // follows.
        viewHolder.card_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Long = true;
                return false;
            }
        });

        // The picker index val maps to quantity val+1. For bulk items the line total is
        // price×0.25×(val+1). For example, at 400 per kg with val 2, the total is 300 for 750 g.
        // Piece goods show price×(val+1) together with the total weight or volume.
        viewHolder.button_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int val = viewHolder.counter.getValue();

                // Caps the index at 19, the last entry of both label arrays. At the cap, the same
                // quantity is re-sent.
                if(val < 19) {
                    val++;
                    viewHolder.counter.setValue(val);
                }

                // For piece goods, unit_size is multiplied by 1000 and by the count before
                // formatting. A 0.5 kg unit with val 1 becomes 1000 grams, and the price doubles.
                if (shopProducts.get(position).container.equals("bulk")){
                    viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price * 0.25*(val + 1), true) + "/" + nums[val]);
                } else {
                    if (shopProducts.get(position).unit.equals("kg")) {
                        viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price * (val + 1), true) + "/" +
                                Funcs.WeightFormat((int)(shopProducts.get(position).unit_size * 1000.0 * (val + 1))));
                    } else {
                        viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price * (val + 1), true) + "/" +
                                Funcs.VolumeFormat((int)(shopProducts.get(position).unit_size * 1000.0 * (val + 1))));
                    }
                }
                // The in-memory item and the cart are both updated, so a later rebind of this card
                // can restore the count.
                shopProducts.get(position).in_cart = val + 1;
                add_to_cart(shopProducts.get(position).id, val + 1,
                        shopProducts.get(position).price, shopProducts.get(position).container.equals("bulk")
                );
            }
        });

        // Decreases the quantity by one while the picker index is above 0. At index 0, it removes
        // the item instead and restores the card's default price view.
        viewHolder.button_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int val = viewHolder.counter.getValue();
                // Index 0 already means quantity 1, so the next step down is removal rather than
                // index −1.
                if(viewHolder.counter.getValue() > 0){
                    val--;
                    viewHolder.counter.setValue(val);
                    if (shopProducts.get(position).container.equals("bulk")) {
                        viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price * 0.25*(val + 1), true) + "/" + nums[val]);
                    } else {
                        if (shopProducts.get(position).unit.equals("kg")) {
                            viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price * (val + 1), true) + "/" +
                                    Funcs.WeightFormat((int)(shopProducts.get(position).unit_size * 1000.0 * (val + 1))));
                        } else {
                            viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price * (val + 1), true) + "/" +
                                    Funcs.VolumeFormat((int)(shopProducts.get(position).unit_size * 1000.0 * (val + 1))));
                        }
                    }
                    shopProducts.get(position).in_cart = val + 1;
                    add_to_cart(shopProducts.get(position).id,  val + 1,
                            shopProducts.get(position).price, shopProducts.get(position).container.equals("bulk")
                    );
                } else {
                    // Already at the minimum: remove from cart and show the plain price again
                    viewHolder.counter.setValue(0);
                    viewHolder.counter.setVisibility(View.INVISIBLE);
                    viewHolder.counter_layout.setVisibility(View.INVISIBLE);
                    viewHolder.pay.setVisibility(View.VISIBLE);
                    String price_label1;
                    if (shopProducts.get(position).container.equals("bulk")) price_label1 = " ₽/кг";
                    else price_label1 = " ₽";
                    String price1 = Funcs.SumFormat(shopProducts.get(position).price, false);
                    String prev_price1 = Funcs.SumFormat(shopProducts.get(position).prev_price, false);
                    if(!prev_price1.equals("0")){
                        viewHolder.sale.setVisibility(View.VISIBLE);
                        SpannableStringBuilder builder = new SpannableStringBuilder();
                        SpannableString prev = new SpannableString(prev_price1);
                        prev.setSpan(new StrikethroughSpan(), 0, prev_price1.length(),
                                0);
                        builder.append(prev);
                        price1 = " " + price1 + price_label1;
                        SpannableString spannable = new SpannableString(price1);
                        int color = ctx.getResources().getColor(R.color.gold);
                        ForegroundColorSpan fcs = new ForegroundColorSpan(color);
                        spannable.setSpan(fcs, 0, price1.length(), 0);
                        builder.append(spannable);
                        viewHolder.price.setText(builder, TextView.BufferType.SPANNABLE);
                        viewHolder.price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }else{
                        viewHolder.sale.setVisibility(View.INVISIBLE);
                        viewHolder.price.setText(price1 + price_label1);
                    }

                    // A count of 0 goes through the same path as any other change, so the database
                    // write and the delayed remote update both record the removal.
                    shopProducts.get(position).in_cart = 0;
                    add_to_cart(shopProducts.get(position).id, 0,
                            shopProducts.get(position).price, shopProducts.get(position).container.equals("bulk")
                    );
                }
            }
        });

        // The first add swaps the pay button for the picker and writes a quantity of picker index
        // + 1. The picker was reset to 0 on bind, so this is normally 1. Bulk items show a quarter
        // of the per-kg price for 250 g.
        viewHolder.pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.counter.setVisibility(View.VISIBLE);
                viewHolder.counter_layout.setVisibility(View.VISIBLE);
                viewHolder.pay.setVisibility(View.GONE);
                if(shopProducts.get(position).container.equals("bulk"))
                    viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price/4, true) + "/" + nums[0]);
                else {
                    if (shopProducts.get(position).unit.equals("kg")) {
                        viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price, true)  + "/" +
                                Funcs.WeightFormat((int)(shopProducts.get(position).unit_size * 1000.0)));
                    } else {
                        viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price, true) + "/" +
                                Funcs.VolumeFormat((int)(shopProducts.get(position).unit_size * 1000.0)));
                    }
                }
                // The same quantity is written to the item and passed to add_to_cart, keeping the
                // two in step.
                shopProducts.get(position).in_cart = viewHolder.counter.getValue() + 1;
                add_to_cart(shopProducts.get(position).id, viewHolder.counter.getValue() + 1,
                        shopProducts.get(position).price, shopProducts.get(position).container.equals("bulk")
                );
            }
        });

        // A scroll of the picker wheel recomputes the line total from the new index, with the same
        // formulas as the plus and minus buttons. It also sends the new quantity to the cart.
        // Calling setValue from code does not trigger this listener.
        viewHolder.counter.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                if(shopProducts.get(position).container.equals("bulk"))
                    viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price * 0.25*(viewHolder.counter.getValue() + 1), true) + "/" +
                    nums[viewHolder.counter.getValue()]);
                else {
                    if (shopProducts.get(position).unit.equals("kg")) {
                        viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price * (viewHolder.counter.getValue() + 1), true) + "/" +
                                Funcs.WeightFormat((int)(shopProducts.get(position).unit_size * 1000.0 * (viewHolder.counter.getValue() + 1))));
                    } else {
                        viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price * (viewHolder.counter.getValue() + 1), true) + "/" +
                                Funcs.VolumeFormat((int)(shopProducts.get(position).unit_size * 1000.0 * (viewHolder.counter.getValue() + 1))));
                    }
                }
                shopProducts.get(position).in_cart = viewHolder.counter.getValue() + 1;
                add_to_cart(shopProducts.get(position).id, viewHolder.counter.getValue() + 1,
                        shopProducts.get(position).price, shopProducts.get(position).container.equals("bulk")
                );
            }
        });

        // The checkbox reflects the database on each bind, so a recycled card never keeps another
        // product's checked state.
        if(Funcs.is_favorite(db, shopProducts.get(position).id)) viewHolder.favorite.setChecked(true);
        else viewHolder.favorite.setChecked(false);
        // The new state is stored through both the database and the context overloads of
        // set_favorite. An analytics event is then sent with value 1 for checked and 0 for
        // unchecked.
        viewHolder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shopProducts.get(position).favorite = viewHolder.favorite.isChecked();
                Funcs.set_favorite(db, shopProducts.get(position).id, shopProducts.get(position).favorite);
                Funcs.set_favorite(ctx, shopProducts.get(position).id, shopProducts.get(position).favorite);
                long val = 0;
                if(shopProducts.get(position).favorite){
                    // shift[0] moves opposite to the favorite state: it goes down on check and up
                    // on uncheck.
                    shift[0]--;
                    val = 1;
                } else {
                    shift[0]++;
                }
                mTracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("add to favorite").
                        setLabel("" + shopProducts.get(position).id).
                        setValue(val).
                        build());
            }
        });

        // A count from an existing order overrides the cart count for display. Either way, a count
        // n above 0 selects label index n−1 and a total of n times the unit price, or price×0.25×n
        // for bulk items.
        int count_in_cart = Funcs.count_in_cart(db, shopProducts.get(position).id);
        int count_in_order = shopProducts.get(position).count_in_order;
        if(count_in_order > 0)
            count_in_cart = count_in_order;
        // When the product is in the cart, the picker replaces the pay button and the price shows
        // the line total instead of the unit price.
        if(count_in_cart > 0) {
            viewHolder.counter.setVisibility(View.VISIBLE);
            viewHolder.counter_layout.setVisibility(View.VISIBLE);
            viewHolder.pay.setVisibility(View.GONE);
            if(shopProducts.get(position).container.equals("bulk")) {
                viewHolder.price.setText(
                        Funcs.SumFormat((shopProducts.get(position).price * 0.25) * count_in_cart, true) + "/" +
                        nums[count_in_cart - 1]);
            }
            else {
                if (shopProducts.get(position).unit.equals("kg")) {
                    viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price * count_in_cart, true) + "/" +
                            Funcs.WeightFormat((int)(shopProducts.get(position).unit_size * 1000.0 * (count_in_cart))));
                } else {
                    viewHolder.price.setText(Funcs.SumFormat(shopProducts.get(position).price * count_in_cart, true) + "/" +
                            Funcs.VolumeFormat((int) (shopProducts.get(position).unit_size * 1000.0 * (count_in_cart))));
                }
            }
            // The picker stores count−1, matching the index convention used by all handlers.
            viewHolder.counter.setValue(count_in_cart - 1);
        }

        // Ordered items and items priced at zero get no quantity controls. A zero price also shows
        // the out-of-stock text.
        if(count_in_order > 0 || shopProducts.get(position).price == 0.0){
            viewHolder.counter.setVisibility(View.GONE);
            viewHolder.counter_layout.setVisibility(View.GONE);
            viewHolder.pay.setVisibility(View.GONE);
            if(shopProducts.get(position).price == 0.0){
                viewHolder.price.setText("Нет в наличии");
                // Without the touch listener, touch-down no longer clears Long on this card.
                viewHolder.card_view.setOnTouchListener(null);
            }
        }
    }

    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {

            }
        };
    };

    /**
     * The product of the last queued remote update. It starts at −1, so the first call never
     * cancels anything.
     */
    int prev_good_id = -1;

    // Sends the cart change after a 500 ms delay; a newer change of the same product cancels the pending one
    public void add_to_cart(final int good_id, final int count){
        // Debounce for the remote cart update. A pending send is cancelled only when the same
        // product changes again. With A, then B, then A, nothing is cancelled and all three sends
        // fire 500 ms after their own change. With A three times in a row, only the last count is
        // sent. The handler is replaced each call, so messages already queued on an earlier
        // handler still fire.
        Funcs.print("add_to_cart " + good_id);
        if(prev_good_id == good_id)
            handler.removeMessages(0);
        prev_good_id = good_id;
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Funcs.print("DELAY " + good_id);
                    Funcs.add_into_cart(ctx, good_id, count);
                }
            };
        };
        handler.sendEmptyMessageDelayed(0, 500);
    }

    /**
     * Sends the analytics event, then queues the delayed remote update, then writes the database
     * row right away. Local reads such as count_in_cart see the new count before the remote update
     * runs.
     */
    public void add_to_cart(final int good_id, final int count, double price, boolean is_bulk){
        mTracker.send(new HitBuilders.EventBuilder().setCategory("action").setAction("add to cart").
                setLabel("" + good_id).
                setValue(count).
                build());
        Funcs.print("add_to_cart " + price);
        add_to_cart(good_id, count);
        Funcs.add_into_cart(db, good_id, count, price, is_bulk);
    }

    /**
     * Counts the current list, so a swap followed by notifyDataSetChanged changes the count at
     * once.
     */
    @Override
    public int getItemCount(){
        return shopProducts.size();
    }

    /**
     * Looks up the card's child views once per inflated layout. onBindViewHolder then reuses them
     * on each bind.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private CardView card_view;
        private TextView title;
        private TextView description;
        private TextView price;
        private ImageView image;
        private RatingBar rating;
        private RatingBar rating2;
        private NumberPicker counter;
        private View counter_layout;
        private Button button_plus;
        private Button button_minus;
        private Button pay;
        private CheckBox favorite;
        private View sale;

        public ViewHolder(View itemView) {
            super(itemView);
            card_view = (CardView)itemView.findViewById(R.id.card_view);
            title = (TextView)itemView.findViewById(R.id.title);
            description = (TextView)itemView.findViewById(R.id.description);
            price = (TextView)itemView.findViewById(R.id.price);
            image = (ImageView) itemView.findViewById(R.id.image);
            rating = (RatingBar) itemView.findViewById(R.id.rating);
            rating2 = (RatingBar) itemView.findViewById(R.id.rating2);
            counter = (NumberPicker) itemView.findViewById(R.id.counter);
            counter_layout = itemView.findViewById(R.id.counter_layout);
            button_plus = (Button) itemView.findViewById(R.id.plus);
            button_minus = (Button) itemView.findViewById(R.id.minus);
            pay = (Button) itemView.findViewById(R.id.pay);
            favorite = (CheckBox) itemView.findViewById(R.id.favorite);
            sale = itemView.findViewById(R.id.sale);
        }
    }
}
