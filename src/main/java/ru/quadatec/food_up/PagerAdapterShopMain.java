/*
 * Supplies the main screen's pager with one page per title it is given. Position 1 makes a new
 * favourites fragment, and every other position makes a new catalog fragment.
 */
package ru.quadatec.food_up;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PagerAdapterShopMain extends FragmentStatePagerAdapter {

    CharSequence Titles[];

    public PagerAdapterShopMain(FragmentManager fm, CharSequence mTitles[]) {
        super(fm);
        this.Titles = mTitles;
    }

    @Override
    public Fragment getItem(int position) {
        // Page 0 (CATALOG) is the sections list, page 1 (FAVORITE) the favourite goods.
        if (position == 1) {
            return new FragmentShopFavorite();
        }
        return new FragmentShopCatalog();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        // The page count is the number of titles. An extra title would add one more catalog page,
        // since getItem falls through to the catalog for it.
        return Titles.length;
    }
}
