/*
 * Builds the main shop screen: a RecyclerView with a header holding a shares pager that advances
 * by itself every five seconds. Three share images are written into the host activity's shopShares
 * list, and the pager starts in the middle of its page range. The pager, handler, position and
 * pending runnable are static so the static SharesScroll method can reach them; handler and
 * multiViewPager must be assigned before SharesScroll runs, and onDestroyView removes the pending
 * runnable to end the loop.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;

import java.util.ArrayList;

public class FragmentShopMain extends Fragment {

    Point screen_sizes;
    RecyclerView recyclerView;
    ArrayList<ShopProduct> shopProducts = new ArrayList<>();
    RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
    int test = 0;
    int columns;
    private LinearLayoutManager layoutManagerPhone;
    private GridLayoutManager layoutManagerTablet;
    RecyclerAdapterShopProduct recyclerAdapterShopProduct;
    static Context ctx;
    RecyclerViewHeader recyclerViewHeader;
    static SmoothViewPager multiViewPager;
    PagerAdapterShopShares pagerAdapterShopShares;
    ArrayList<ShopShare> shopShares;
    /**
     * Last known pager position, updated by onPageSelected and by each timed advance.
     */
    static int pos;
    static Handler handler;
    static Runnable myRunnable;

    /**
     * Multiplier on the share count that sets the starting page position.
     */
    public static int LOOPS_COUNT = 1000;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Funcs.print("onCreateView");

        View view = inflater.inflate(R.layout.fragment_shop_main, container, false);

        ctx = view.getContext();
        Funcs.print("TEST " + test);
        test = 1;
        // A new Handler is made each time the view is created, bound to the thread running
        // onCreateView.
        handler = new Handler();
        screen_sizes = Funcs.screen_sizes(ctx);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerViewHeader = (RecyclerViewHeader) view.findViewById(R.id.header);
        recyclerView.setItemAnimator(itemAnimator);

        // The list belongs to the activity. It is refilled with these three entries each time the
        // view is created.
        shopShares = ((ActivityShopMain)ctx).shopShares;
        shopShares.clear();
        shopShares.add(new ShopShare("https://img.shares.example/share1.jpg"));
        shopShares.add(new ShopShare("https://img.shares.example/share2.jpg"));
        shopShares.add(new ShopShare("https://img.shares.example/share3.jpg"));

        if (screen_sizes.x < 600) {
            columns = 1;
            layoutManagerPhone = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManagerPhone);
        } else {
            columns = 2;
            layoutManagerTablet = new GridLayoutManager(ctx, 2);
            recyclerView.setLayoutManager(layoutManagerTablet);
        }

        multiViewPager = (SmoothViewPager) recyclerViewHeader.findViewById(R.id.shares);
        pagerAdapterShopShares = new PagerAdapterShopShares(getChildFragmentManager(), shopShares.size());
        multiViewPager.setAdapter(pagerAdapterShopShares);
        multiViewPager.setScrollDurationFactor(5.0);

        multiViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pos = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Start in the middle of the looped pages so the pager can scroll both ways
        pos = shopShares.size() * LOOPS_COUNT / 2;
        // With three shares this jumps to page 1500 without animation, then animates to 1501.
        multiViewPager.setCurrentItem(pos);
        pos++;
        multiViewPager.setCurrentItem(pos, true);

        // Starts the five-second loop; it needs handler and multiViewPager, which are set above.
        SharesScroll();

        recyclerViewHeader.attachTo(recyclerView);

        // Width is capped at 450; for example 450 gives (436 / 700 * 300) truncated to 186, plus
        // 14, so 200 before Funcs.d is applied and the result becomes the pager height.
        int share_width = Funcs.screen_sizes(getContext()).x;
        if (share_width > 450)
            share_width = 450;
        int share_height = (int) ((share_width - 14) / 700.0 * 300.0) + 14;
        Funcs.d(getContext(), share_width);
        share_height = Funcs.d(getContext(), share_height);

        view.findViewById(R.id.shares).getLayoutParams().height = share_height;

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Funcs.print("onDestroyView ");
        // Removes the last posted runnable, which ends the loop because each run schedules the
        // next one.
        handler.removeCallbacks(myRunnable);
    }

    // Advances the shares pager every 5 seconds
    public static void SharesScroll() {
        // Each call replaces myRunnable, so onDestroyView always targets the runnable currently
        // pending; reading the current item first lets a manual swipe continue from the page the
        // user chose.
        myRunnable = new Runnable() {
            @Override
            public void run() {
                pos = multiViewPager.getCurrentItem();
                multiViewPager.setCurrentItem(pos + 1, true);
                SharesScroll();
            }
        };
        handler.postDelayed(myRunnable, 5000);
    }

}
