/*
 * Makes the shares pager look endless. It reports NumbOfTabs times LOOPS_COUNT pages and maps each
 * position back with modulo, so 3 shares give 3000 pages and position 1504 shows share 1.
 */
package ru.quadatec.food_up;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PagerAdapterShopShares extends FragmentStatePagerAdapter {

    int NumbOfTabs;

    public static int LOOPS_COUNT = 1000;

    public PagerAdapterShopShares(FragmentManager fm, int mNumbOfTabs) {
        super(fm);
        this.NumbOfTabs = mNumbOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentShopShare.newInstance(position % NumbOfTabs);
    }

    @Override
    public int getCount() {
        return NumbOfTabs * LOOPS_COUNT;
    }
}
