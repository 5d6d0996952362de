/*
 * Pager with exactly one page: a new FragmentShopShareDetails, created without arguments whenever
 * the pager asks for it.
 */
package ru.quadatec.food_up;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PagerAdapterShopShareDetails extends FragmentStatePagerAdapter {

    public PagerAdapterShopShareDetails(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return new FragmentShopShareDetails();
    }

    @Override
    public int getCount() {
        return 1;
    }
}
