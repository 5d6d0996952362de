/*
 * Shows catalog sections as cards built from the parallel titles and images arrays, where each
 * image is a drawable resource name. Tapping a card opens ActivityShopCatalog with the card's
 * position, as a string, in the "section" extra.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class RecyclerAdapterShopCatalog extends RecyclerView.Adapter<RecyclerAdapterShopCatalog.ViewHolder> {

    private String[] titles;
    private String[] images;
    Context ctx;
    /**
     * Screen density, taken from the first created view holder; it stays 1 until then.
     */
    private float d = 1;
    private int columns;

    public RecyclerAdapterShopCatalog(String[] titles, String[] images, int columns) {
        this.titles = titles;
        this.images = images;
        this.columns = columns;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_shop_catalog, viewGroup, false);
        // ctx and d are captured from the inflated view here, so onBindViewHolder relies on a
        // holder having been created first.
        ctx = v.getContext();
        d = ctx.getResources().getDisplayMetrics().density;
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // In two-column mode every card is fixed at 250 dp tall, for example 500 px at density 2.
        if (columns == 2) {
            ViewGroup.LayoutParams params = viewHolder.cardView.getLayoutParams();
            params.height = (int) (250*d);
            viewHolder.cardView.requestLayout();
        }
        viewHolder.title.setText(titles[i]);

        // The resource id is looked up by name; skipMemoryCache bypasses Picasso's memory cache,
        // and fit with centerCrop scales the image to the view's measured size.
        Picasso.with(ctx)
                .load(Funcs.getImageResourceId(ctx, images[i]))
                .skipMemoryCache()
                .centerCrop().fit()
                .placeholder(R.drawable.img_pre)
                .into(viewHolder.image);

        // The position is stored as the tag so the click handler can read which section was
        // tapped; position 3 becomes the extra "3".
        viewHolder.cardView.setTag(i);
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Funcs.print("GoTo" + v.getTag().toString());
                Intent intent = new Intent(ctx, ActivityShopCatalog.class);
                // показать выбранную секцию
                intent.putExtra("section", v.getTag().toString());
                ctx.startActivity(intent);

            }
        });
    }

    @Override
    public int getItemCount() {
        // The count comes from titles only, so images must be at least as long.
        return titles.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView image;
        private View cardView;
        private View bottom_padding;
        private View top_padding;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);

            image = (ImageView) itemView.findViewById(R.id.background_image);
            cardView = itemView.findViewById(R.id.card_view);
        }
    }
}
