/*
 * Binds product reviews to cards inflated from card_shop_product_review, one per ShopProductReview
 * in the list given at construction. Each card shows the reviewer's image loaded by Picasso, the
 * name, the text, the up count and a star rating. Only the last card shows an extra bottom padding
 * view.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class RecyclerAdapterShopProductReviews extends RecyclerView.Adapter<RecyclerAdapterShopProductReviews.ViewHolder> {

    private ArrayList<ShopProductReview> reviews;

    Context ctx;

    public RecyclerAdapterShopProductReviews(ArrayList<ShopProductReview> reviews) {
        this.reviews = reviews;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_shop_product_review, viewGroup, false);
        ctx = v.getContext();
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int i) {



        // Recycled holders keep their old visibility, so every row except the last sets GONE
        // explicitly. In a list of 4, only position 3 shows the padding.
        if (i==getItemCount()-1) {
            viewHolder.bottom_padding.setVisibility(View.VISIBLE);
        } else {
            viewHolder.bottom_padding.setVisibility(View.GONE);
        }


        // user_img is passed to Picasso as is, and img_pre is shown while it loads.
        Picasso.with(ctx).load(reviews.get(i).user_img).placeholder(R.drawable.img_pre).into(viewHolder.user_img);
        viewHolder.user_name.setText(reviews.get(i).user_name);
        viewHolder.text.setText(reviews.get(i).text);
        // upCount is joined to an empty string to get text. Passing the int straight to setText
        // would make Android read it as a string resource id.
        viewHolder.up_count.setText(""+reviews.get(i).upCount);
        Funcs.ratingStyle(viewHolder.rating,ctx);
        viewHolder.rating.setRating(reviews.get(i).rating);

    }

    @Override
    public int getItemCount() {
        return reviews.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private CircularImageView user_img;
        private TextView user_name;
        private TextView text;

        private TextView up_count;
        private CheckBox up_ico;
        private View up;
        private RatingBar rating;

        private View bottom_padding;


        public ViewHolder(View itemView) {
            super(itemView);
            user_img = (CircularImageView) itemView.findViewById(R.id.userImg);
            user_name = (TextView)itemView.findViewById(R.id.userName);
            text = (TextView)itemView.findViewById(R.id.text);
            up_count = (TextView)itemView.findViewById(R.id.up_count);
            up_ico = (CheckBox)itemView.findViewById(R.id.up_ico);
            up = itemView.findViewById(R.id.up);
            rating = (RatingBar)itemView.findViewById(R.id.rating);
            bottom_padding = itemView.findViewById(R.id.bottom_padding);
        }
    }
}
