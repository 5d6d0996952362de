/*
 * Supplies one tab per category. The position indexes the parallel Titles and ids arrays, and each
 * page is a FragmentShopCatalogSectionCat built from the category id plus the shared section_id
 * and sort.
 */
package ru.quadatec.food_up;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PagerAdapterShopCatalogSection extends FragmentStatePagerAdapter {

    CharSequence Titles[];
    int ids[];
    int NumbOfTabs;
    int section_id;
    int sort;

    public PagerAdapterShopCatalogSection(FragmentManager fm, CharSequence mTitles[], int ids[], int section_id, int mNumbOfTabs, int sort) {
        super(fm);
        this.Titles = mTitles;
        this.ids = ids;
        this.section_id = section_id;
        this.NumbOfTabs = mNumbOfTabs;
        this.sort = sort;
    }

    @Override
    public Fragment getItem(int position) {
        return FragmentShopCatalogSectionCat.newInstance(ids[position], section_id, sort);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return Titles[position];
    }

    @Override
    public int getCount() {
        // The count is passed in separately, so it must not exceed the length of Titles or ids, or
        // getItem and getPageTitle throw.
        return NumbOfTabs;
    }
}
