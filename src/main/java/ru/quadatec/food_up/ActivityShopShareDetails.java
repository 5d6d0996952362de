/*
 * Shows a promotion's details. A toolbar with a fixed title has an up arrow that calls the back
 * action. Below it, a ViewPager takes its pages from PagerAdapterShopShareDetails, built on this
 * activity's support fragment manager.
 */
package ru.quadatec.food_up;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * The details of a promotion, opened from its card.
 */
public class ActivityShopShareDetails extends AppCompatActivity {

    Toolbar toolbar;
    ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_share_details);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Акция");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // As on the other shop screens, the navigation icon only forwards to onBackPressed.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapterShopShareDetails(getSupportFragmentManager()));
    }
}
