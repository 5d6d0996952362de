/*
 * Shows the top-level shop catalog as a RecyclerView. When the view is created, it reads two
 * resource string arrays of section titles and images and measures the screen through
 * Funcs.screen_sizes. From that it chooses a one-column linear list or a two-column staggered
 * grid. The same column count goes to RecyclerAdapterShopCatalog along with both arrays, so the
 * adapter and the layout manager are built from one decision.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentShopCatalog extends Fragment {

    Context ctx;
    Point screen_sizes;

    RecyclerView recyclerView;
    private LinearLayoutManager layoutManagerPhone;
    private StaggeredGridLayoutManager layoutManagerTablet;
    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
    RecyclerAdapterShopCatalog recyclerAdapterShopCatalog;

    String[] titles;
    String[] images;
    int columns;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_catalog, container, false);
        // The context is taken from the inflated view and is then used both for resource lookups
        // and for the screen measurement.
        ctx = view.getContext();

        titles = ctx.getResources().getStringArray(R.array.sections_titles);
        images = ctx.getResources().getStringArray(R.array.sections_images);
        screen_sizes = Funcs.screen_sizes(ctx);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(itemAnimator);

        // Используем Layout Manager для RecyclerView
        System.out.println("w "+screen_sizes.x);
        // A width value below 600 selects one column, e.g. 480 gives a plain vertical list; 600 or
        // more, e.g. 800, gives a vertical staggered grid with two spans.
        if (screen_sizes.x < 600) {
            columns = 1;
            layoutManagerPhone = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManagerPhone);
        } else {
            columns = 2;
            layoutManagerTablet = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManagerTablet);
        }

        // sections
        recyclerAdapterShopCatalog = new RecyclerAdapterShopCatalog(titles, images, columns);
        recyclerView.setAdapter(recyclerAdapterShopCatalog);
        return view;

    }

}
