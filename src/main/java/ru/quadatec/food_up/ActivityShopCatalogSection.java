/*
 * Shows one catalog section as swipeable tabs, one tab per category, and lets the user change the
 * product sort order. onCreate reads the section and the starting category from the launching
 * intent. It picks that section's title and id arrays from resources and hands them, with the
 * saved sort index, to PagerAdapterShopCatalogSection behind a ViewPager linked to a TabLayout.
 * The sort index is kept in Funcs defaults under the key "sort"; applying a new one saves it and
 * restarts the activity on the current tab, so the pager is rebuilt with the new order. Every
 * touch passes through a GestureDetector first, and a qualifying right fling goes back.
 */
package ru.quadatec.food_up;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ActivityShopCatalogSection extends AppCompatActivity {
    Context ctx;

    Toolbar toolbar;

    /**
     * section and cat come from the intent extras; sort is the position in the four-option sort
     * dialog, read from and written to the "sort" default.
     */
    int section, cat, sort;
    /**
     * cats_ids and cats_titles are the chosen section's two resource arrays, both handed to the
     * pager adapter; Sections holds every section's title and is indexed by section for the
     * toolbar.
     */
    int[] cats_ids;
    String[] Sections, cats_titles;

    AnalyticsApplication application;
    Tracker mTracker;

    PagerAdapterShopCatalogSection adapter;
    ViewPager pager;
    ViewPager.OnPageChangeListener onPageChangeListener;
    TabLayout tabs;

    DBHelper dbHelper;
    SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_catalog_section);

        this.ctx = this;

        application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.enableAdvertisingIdCollection(true);

        // A missing preference means nothing was saved yet, so sort stays 0 and "0" is stored so
        // later reads find a value; a stored non-numeric string would make parseInt throw here.
        sort = 0;
        if (Funcs.getDefaults("sort", this.ctx)!=null){
            sort = Integer.parseInt(Funcs.getDefaults("sort", this.ctx));
        }else{
            Funcs.setDefaults("sort", "0", this.ctx);
        }

        // Must exist before the first touch, because dispatchTouchEvent passes every event to it.
        gestureDetector = new GestureDetector(new SwipeGestureDetector());

        Intent intent = getIntent();
        // Both extras are read with getStringExtra, so callers must put them as decimal strings
        // such as "3"; an extra put as an int reads as null and parseInt throws.
        section = Integer.parseInt(intent.getStringExtra("section"));
        cat = Integer.parseInt(intent.getStringExtra("cat"));

        Sections = ctx.getResources().getStringArray(R.array.sections_titles);

        // Sections 0 to 17 each have their own title and id arrays; any other number falls back to
        // section 0's arrays.
        switch (section){
            case 0: cats_titles = ctx.getResources().getStringArray(R.array.section0_titles); cats_ids = ctx.getResources().getIntArray(R.array.section0_ids); break;
            case 1: cats_titles = ctx.getResources().getStringArray(R.array.section1_titles); cats_ids = ctx.getResources().getIntArray(R.array.section1_ids); break;
            case 2: cats_titles = ctx.getResources().getStringArray(R.array.section2_titles); cats_ids = ctx.getResources().getIntArray(R.array.section2_ids); break;
            case 3: cats_titles = ctx.getResources().getStringArray(R.array.section3_titles); cats_ids = ctx.getResources().getIntArray(R.array.section3_ids); break;
            case 4: cats_titles = ctx.getResources().getStringArray(R.array.section4_titles); cats_ids = ctx.getResources().getIntArray(R.array.section4_ids); break;
            case 5: cats_titles = ctx.getResources().getStringArray(R.array.section5_titles); cats_ids = ctx.getResources().getIntArray(R.array.section5_ids); break;
            case 6: cats_titles = ctx.getResources().getStringArray(R.array.section6_titles); cats_ids = ctx.getResources().getIntArray(R.array.section6_ids); break;
            case 7: cats_titles = ctx.getResources().getStringArray(R.array.section7_titles); cats_ids = ctx.getResources().getIntArray(R.array.section7_ids); break;
            case 8: cats_titles = ctx.getResources().getStringArray(R.array.section8_titles); cats_ids = ctx.getResources().getIntArray(R.array.section8_ids); break;
            case 9: cats_titles = ctx.getResources().getStringArray(R.array.section9_titles); cats_ids = ctx.getResources().getIntArray(R.array.section9_ids); break;
            case 10: cats_titles = ctx.getResources().getStringArray(R.array.section10_titles); cats_ids = ctx.getResources().getIntArray(R.array.section10_ids); break;
            case 11: cats_titles = ctx.getResources().getStringArray(R.array.section11_titles); cats_ids = ctx.getResources().getIntArray(R.array.section11_ids); break;
            case 12: cats_titles = ctx.getResources().getStringArray(R.array.section12_titles); cats_ids = ctx.getResources().getIntArray(R.array.section12_ids); break;
            case 13: cats_titles = ctx.getResources().getStringArray(R.array.section13_titles); cats_ids = ctx.getResources().getIntArray(R.array.section13_ids); break;
            case 14: cats_titles = ctx.getResources().getStringArray(R.array.section14_titles); cats_ids = ctx.getResources().getIntArray(R.array.section14_ids); break;
            case 15: cats_titles = ctx.getResources().getStringArray(R.array.section15_titles); cats_ids = ctx.getResources().getIntArray(R.array.section15_ids); break;
            case 16: cats_titles = ctx.getResources().getStringArray(R.array.section16_titles); cats_ids = ctx.getResources().getIntArray(R.array.section16_ids); break;
            case 17: cats_titles = ctx.getResources().getStringArray(R.array.section17_titles); cats_ids = ctx.getResources().getIntArray(R.array.section17_ids); break;
            default: cats_titles = ctx.getResources().getStringArray(R.array.section0_titles); cats_ids = ctx.getResources().getIntArray(R.array.section0_ids); break;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(Sections[section]);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The page count passed is the number of titles, and the saved sort index is handed over
        // as well.
        adapter = new PagerAdapterShopCatalogSection(getSupportFragmentManager(), cats_titles, cats_ids, section, cats_titles.length, sort);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // The selected position is used directly as an index into cats_titles, and that
                // title becomes the action of a "page" analytics event.
                String page = cats_titles[i];

                mTracker.send(new HitBuilders.EventBuilder().setCategory("page").setAction(page).build());

                Funcs.print(page);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

        };
        pager.setOnPageChangeListener(onPageChangeListener);
        // Called after the listener is attached, so opening on a non-zero tab also reports that
        // tab as selected.
        pager.setCurrentItem(cat);
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.MyAlertDialogStyle);
                builder.setTitle("Сортировать");
                // The content view is passed only as the parent for layout params; attachToRoot is
                // false because the dialog takes the view through setView.
                View viewInflated = LayoutInflater.from(ctx).inflate(R.layout.dialog_set_filter, (ViewGroup) findViewById(android.R.id.content), false);
                // The label order defines the stored sort values: 0 by name, 1 by price, 2 by
                // rating, 3 by popularity.
                String[] data = {"по названию", "по цене", "по рейтингу", "по популярности"};
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, data);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                final Spinner spinner = (Spinner) viewInflated.findViewById(R.id.sort);

                // Tapping anywhere in the wrapper opens the spinner's dropdown, not just the
                // spinner itself.
                viewInflated.findViewById(R.id.outer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        spinner.performClick();
                    }
                });

                spinner.setAdapter(adapter);
                spinner.setPrompt("Сортировать по");
                // Preselects the current order, so pressing Apply without changing it keeps the
                // same value.
                spinner.setSelection(sort);
                // Selection changes are ignored here; the choice is read only when Apply is
                // pressed.
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
                builder.setView(viewInflated);

                builder.setPositiveButton("Применить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the chosen position, then relaunches this screen with its own
                        // intent, replacing "cat" with the visible tab. For example, on tab 2 with
                        // sort changed to 1, the new instance opens on tab 2 and builds its pages
                        // with sort 1. The extra is put as a string because onCreate reads it with
                        // getStringExtra.
                        sort = spinner.getSelectedItemPosition();
                        Funcs.setDefaults("sort", ""+sort, ctx);
                        dialog.dismiss();
                        Intent intent = getIntent();
                        Funcs.print("INTENT "+pager.getCurrentItem());
                        intent.putExtra("cat", ""+pager.getCurrentItem());
                        finish();
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling leaves both the field and the stored "sort" value unchanged.
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sends an event on every resume, including returns from other screens, with this class's
        // simple name as the action.
        mTracker.send(new HitBuilders.EventBuilder().setCategory("page").setAction(ctx.getClass().getSimpleName()).build());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shop_catalog_section, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The submitted text is already held in query, so the field can be cleared,
                // collapsed and unfocused before the text is passed to Funcs.serch.
                searchView.setQuery("", true);
                searchView.setIconified(true);
                searchView.clearFocus();
                Funcs.serch(query, ctx);

                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {

                 return false;
            }
        });

        // The cart item opens the cart through Funcs.openCart.
        MenuItem cart = menu.findItem(R.id.action_cart);
        cart.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Funcs.openCart(ctx);
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Left flings are detected but do nothing.
     */
    private void onLeftSwipe() {

    }

    /**
     * A right fling has the same effect as the back key or the toolbar arrow.
     */
    private void onRightSwipe() {
        onBackPressed();
    }

    private GestureDetector gestureDetector;

    /**
     * Every touch reaches the gesture detector before the views; because onFling returns false, a
     * fling does not stop the event from reaching the pager.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (gestureDetector.onTouchEvent(e))
            return true;
        else
            return super.dispatchTouchEvent(e);
    }

    /**
     * Thresholds are compared with raw MotionEvent values: distances in pixels, velocity in pixels
     * per second.
     */
    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Example: a fling from (300, 500) to (150, 560) has diffAbs 60 and diff 150. That
                // is within the 200 off-path limit and beyond the 120 minimum, so with enough
                // horizontal speed it counts as a left swipe.
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();

                // Mostly vertical gestures, drifting more than 200 pixels up or down, are ignored.
                if (diffAbs > SWIPE_MAX_OFF_PATH)
                    return false;

                // Left swipe
                if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    ActivityShopCatalogSection.this.onLeftSwipe();
                }

                // Right swipe
                else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Goes back only when the start x divided by Funcs.d(ctx) is under 20; with a
                    // divisor of 2, for instance, the fling must start left of x = 40.
                    if (e1.getX() / Funcs.d(ctx) < 20) {
                        ActivityShopCatalogSection.this.onRightSwipe();
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }
    }
}
