/*
 * Feeds a RecyclerView with catalog cards built from three parallel arrays of titles, image names
 * and descriptions, one card per index. onCreateViewHolder inflates card_shop_catalog_section and
 * keeps that view's Context in ctx. onBindViewHolder then uses ctx to load images and to start
 * ActivityShopCatalogSection when a card is tapped, passing the page number as "section" and the
 * tapped position as "cat".
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class RecyclerAdapterShopCatalogSection extends RecyclerView.Adapter<RecyclerAdapterShopCatalogSection.ViewHolder> {

    private String[] titles;
    private String[] images;
    private String[] description;
    /**
     * Sent on every card tap as the "section" extra, turned into a string by joining it to an
     * empty string.
     */
    private int pageNumber;
    private int columns;


    Context ctx;

    /**
     * The arrays are kept as given. images and description must be at least as long as titles,
     * because getItemCount counts titles and onBindViewHolder indexes all three by the same
     * position.
     */
    public RecyclerAdapterShopCatalogSection(String[] titles, String[] images, String[] description, int pageNumber, int columns) {
        this.titles = titles;
        this.images = images;
        this.description = description;
        this.pageNumber = pageNumber;
        this.columns = columns;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_shop_catalog_section, viewGroup, false);
        ctx = v.getContext();
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {
        viewHolder.title.setText(titles[i]);
        // The string in images[i] goes through Funcs.getImageResourceId with ctx, and img_pre is
        // shown until Picasso puts the result into the card's image.
        Picasso.with(ctx)
                .load(Funcs.getImageResourceId(ctx,images[i]))
                .placeholder(R.drawable.img_pre)
                .into(viewHolder.image);
        viewHolder.description.setText(description[i]);

        viewHolder.card_view.getLayoutParams();
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        //Получили пиксели выставили параметры.
        int top_padding = Funcs.d(ctx,1);
        int bottom_padding = Funcs.d(ctx,2);
        int left_padding = Funcs.d(ctx,3);
        int right_padding = Funcs.d(ctx,3);
        params1.setMargins(left_padding,top_padding,right_padding,bottom_padding);
        // The position is stored on the card and read back by the click handler. Tapping the third
        // card (i = 2) on page 5 starts ActivityShopCatalogSection with section "5" and cat "2".
        viewHolder.card_view.setTag(i);
        viewHolder.card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Funcs.print("GoTo" + v.getTag().toString());
                Intent intent = new Intent(ctx, ActivityShopCatalogSection.class);
                intent.putExtra("section", "" + pageNumber);
                intent.putExtra("cat", v.getTag().toString());
                ctx.startActivity(intent);
            }
        });
    }


    @Override
    public int getItemCount() {
        return titles.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private ImageView image;
        private TextView description;
        private CardView card_view;


        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
            image = (ImageView)itemView.findViewById(R.id.image);
            description = (TextView)itemView.findViewById(R.id.description);
            card_view = (CardView) itemView.findViewById(R.id.card_view);
        }
    }
}
