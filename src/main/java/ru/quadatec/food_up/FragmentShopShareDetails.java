/*
 * Builds the share details screen: a product list topped by a header card with a banner image.
 * onCreateView picks a one-column list for screens under 600 dp wide and a two-column grid
 * otherwise, then attaches the header to the list. It loads the header image from a fixed remote
 * address with Picasso and sizes the card to the screen width.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FragmentShopShareDetails extends Fragment {
    RecyclerView recyclerView;
    RecyclerViewHeader recyclerViewHeader;
    RecyclerAdapterShopProduct recyclerAdapterShopProduct;
    Context ctx;
    ArrayList<ShopProduct> shopProducts = new ArrayList<ShopProduct>();
    /**
     * Number of list columns, set in onCreateView to 1 or 2 according to screen width.
     */
    int columns;
    Point screen_sizes;
    private LinearLayoutManager layoutManagerPhone;
    private GridLayoutManager layoutManagerTablet;
    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_share_details, container, false);
        ctx = view.getContext();
        // Screen size in dp, not pixels, as returned by Funcs.screen_sizes.
        screen_sizes = Funcs.screen_sizes(ctx);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerViewHeader = (RecyclerViewHeader) view.findViewById(R.id.header);
        recyclerView.setItemAnimator(itemAnimator);

        // Screens narrower than 600 dp get a vertical list; wider screens get a two-column grid.
        if (screen_sizes.x < 600) {
            columns = 1;
            layoutManagerPhone = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManagerPhone);
        } else {
            columns = 2;
            layoutManagerTablet = new GridLayoutManager(ctx, columns);
            recyclerView.setLayoutManager(layoutManagerTablet);
        }
        // The header is attached only after the layout manager has been set on the list.
        recyclerViewHeader.attachTo(recyclerView);
        // шапка
        ImageView img = (ImageView) view.findViewById(R.id.image);
        Picasso.with(ctx)
                .load("https://pp.vk.me/c629518/v629518387/3b301/Ksm5QiLI56Q.jpg")
                .placeholder(R.drawable.img_pre)
                .into(img);
        int share_width = Funcs.screen_sizes(getContext()).x;
        // Capped at 600 dp, the same width at which the layout switches to the grid.
        share_width = (share_width > 600) ? 600 : share_width;
        // высота рекламного блока
        int share_height = (int) ((share_width) / 700. * 300);
        // Converts dp to pixels before the values go into layout params.
        share_width = Funcs.d(getContext(), share_width);
        share_height = Funcs.d(getContext(), share_height);

        view.findViewById(R.id.card).getLayoutParams().width = share_width;
        view.findViewById(R.id.card).getLayoutParams().height = share_height;

        return view;
    }
}
