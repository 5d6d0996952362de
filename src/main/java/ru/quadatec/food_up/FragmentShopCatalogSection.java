/*
 * Shows the items of one catalog section as a RecyclerView page, chosen by an integer page number.
 * newInstance stores the number in the fragment's argument Bundle, and onCreateView reads it back.
 * onCreateView then loads the matching titles, images and descriptions string arrays from
 * resources and picks one or two columns from the screen width, the same way as the top-level
 * catalog. The three arrays, the page number and the column count all go into
 * RecyclerAdapterShopCatalogSection, which is set on the list.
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

public class FragmentShopCatalogSection extends Fragment {

    Context ctx;
    Point screen_sizes;

    RecyclerView recyclerView;
    private LinearLayoutManager layoutManagerPhone;
    private StaggeredGridLayoutManager layoutManagerTablet;
    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
    RecyclerAdapterShopCatalogSection recyclerAdapterShopCatalogSection;

    String[] titles;
    String[] images;
    /**
     * Starts as an empty array, but every branch of the page switch, the default included,
     * replaces it before the adapter is built, so onCreateView never passes this initial value on.
     */
    String[] descriptions = new String[0];
    /**
     * columns is recomputed from the screen width on each onCreateView; pageNumber comes from the
     * arguments and is passed unchanged to the adapter, even when it lies outside the known
     * sections.
     */
    int columns, pageNumber;

    /**
     * Bundle key shared by newInstance, which writes the page number, and onCreateView, which
     * reads it; both sides must use this same constant.
     */
    final static String ARGUMENT_PAGE_NUMBER = "arg_page_number";


    /**
     * Factory for the fragment: keeping the page in the arguments Bundle rather than a constructor
     * parameter lets the fragment manager restore it when it recreates the fragment.
     */
    static FragmentShopCatalogSection newInstance(int page) {
        FragmentShopCatalogSection fragmentShopCatalogSection = new FragmentShopCatalogSection();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        fragmentShopCatalogSection.setArguments(arguments);
        return fragmentShopCatalogSection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_catalog_section, container, false);
        ctx = view.getContext();

        // Precondition: the fragment was created through newInstance, since only that path sets an
        // arguments Bundle here; a Bundle lacking the key yields getInt's default of 0, which
        // shows section 0.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        screen_sizes = Funcs.screen_sizes(ctx);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Uses the framework's default add, remove and move animations for the item list.
        recyclerView.setItemAnimator(itemAnimator);

        // Each page number from 0 to 17 maps to its own trio of resource arrays with that number
        // in the name, e.g. page 3 loads section3_titles, section3_images and
        // section3_descriptions; adding a section means adding a case and three arrays.
        switch (pageNumber) {
            case 0: titles = ctx.getResources().getStringArray(R.array.section0_titles);
                images = ctx.getResources().getStringArray(R.array.section0_images);
                descriptions = ctx.getResources().getStringArray(R.array.section0_descriptions);
                break;
            case 1: titles = ctx.getResources().getStringArray(R.array.section1_titles);
                images = ctx.getResources().getStringArray(R.array.section1_images);
                descriptions = ctx.getResources().getStringArray(R.array.section1_descriptions);
                break;
            case 2: titles = ctx.getResources().getStringArray(R.array.section2_titles);
                images = ctx.getResources().getStringArray(R.array.section2_images);
                descriptions = ctx.getResources().getStringArray(R.array.section2_descriptions);
                break;
            case 3: titles = ctx.getResources().getStringArray(R.array.section3_titles);
                images = ctx.getResources().getStringArray(R.array.section3_images);
                descriptions = ctx.getResources().getStringArray(R.array.section3_descriptions);
                break;
            case 4: titles = ctx.getResources().getStringArray(R.array.section4_titles);
                images = ctx.getResources().getStringArray(R.array.section4_images);
                descriptions = ctx.getResources().getStringArray(R.array.section4_descriptions);
                break;
            case 5: titles = ctx.getResources().getStringArray(R.array.section5_titles);
                images = ctx.getResources().getStringArray(R.array.section5_images);
                descriptions = ctx.getResources().getStringArray(R.array.section5_descriptions);
                break;
            case 6: titles = ctx.getResources().getStringArray(R.array.section6_titles);
                images = ctx.getResources().getStringArray(R.array.section6_images);
                descriptions = ctx.getResources().getStringArray(R.array.section6_descriptions);
                break;
            case 7: titles = ctx.getResources().getStringArray(R.array.section7_titles);
                images = ctx.getResources().getStringArray(R.array.section7_images);
                descriptions = ctx.getResources().getStringArray(R.array.section7_descriptions);
                break;
            case 8: titles = ctx.getResources().getStringArray(R.array.section8_titles);
                images = ctx.getResources().getStringArray(R.array.section8_images);
                descriptions = ctx.getResources().getStringArray(R.array.section8_descriptions);
                break;
            case 9: titles = ctx.getResources().getStringArray(R.array.section9_titles);
                images = ctx.getResources().getStringArray(R.array.section9_images);
                descriptions = ctx.getResources().getStringArray(R.array.section9_descriptions);
                break;
            case 10: titles = ctx.getResources().getStringArray(R.array.section10_titles);
                images = ctx.getResources().getStringArray(R.array.section10_images);
                descriptions = ctx.getResources().getStringArray(R.array.section10_descriptions);
                break;
            case 11: titles = ctx.getResources().getStringArray(R.array.section11_titles);
                images = ctx.getResources().getStringArray(R.array.section11_images);
                descriptions = ctx.getResources().getStringArray(R.array.section11_descriptions);
                break;
            case 12: titles = ctx.getResources().getStringArray(R.array.section12_titles);
                images = ctx.getResources().getStringArray(R.array.section12_images);
                descriptions = ctx.getResources().getStringArray(R.array.section12_descriptions);
                break;
            case 13: titles = ctx.getResources().getStringArray(R.array.section13_titles);
                images = ctx.getResources().getStringArray(R.array.section13_images);
                descriptions = ctx.getResources().getStringArray(R.array.section13_descriptions);
                break;
            case 14: titles = ctx.getResources().getStringArray(R.array.section14_titles);
                images = ctx.getResources().getStringArray(R.array.section14_images);
                descriptions = ctx.getResources().getStringArray(R.array.section14_descriptions);
                break;
            case 15: titles = ctx.getResources().getStringArray(R.array.section15_titles);
                images = ctx.getResources().getStringArray(R.array.section15_images);
                descriptions = ctx.getResources().getStringArray(R.array.section15_descriptions);
                break;
            case 16: titles = ctx.getResources().getStringArray(R.array.section16_titles);
                images = ctx.getResources().getStringArray(R.array.section16_images);
                descriptions = ctx.getResources().getStringArray(R.array.section16_descriptions);
                break;
            case 17: titles = ctx.getResources().getStringArray(R.array.section17_titles);
                images = ctx.getResources().getStringArray(R.array.section17_images);
                descriptions = ctx.getResources().getStringArray(R.array.section17_descriptions);
                break;

            // Any other value, such as -1 or 18, falls back to the section 0 arrays; the adapter
            // still gets the original pageNumber, so for page 18 it receives section 0 content
            // alongside the number 18.
            default:
                titles = ctx.getResources().getStringArray(R.array.section0_titles);
                images = ctx.getResources().getStringArray(R.array.section0_images);
                descriptions = ctx.getResources().getStringArray(R.array.section0_descriptions);
        }

        // Используем Layout Manager для RecyclerView
        if (screen_sizes.x < 600) {
            // Below a width value of 600 the list uses a single vertical column; otherwise it uses
            // a two-span vertical staggered grid, matching the column count given to the adapter.
            columns = 1;
            layoutManagerPhone = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManagerPhone);
        } else {
            columns = 2;
            layoutManagerTablet = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManagerTablet);
        }

        // sections
        recyclerAdapterShopCatalogSection = new RecyclerAdapterShopCatalogSection(titles, images, descriptions, pageNumber, columns);
        // The adapter is built only after both the arrays and the column count are settled,
        // because it takes all of them once, in its constructor.
        recyclerView.setAdapter(recyclerAdapterShopCatalogSection);
        return view;

    }

}
