/*
 * Shows the shop's help layout under a toolbar with a fixed title, whose up arrow acts as the back
 * button.
 */
package ru.quadatec.food_up;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * The shop's help: how to order, the minimum sum and the delivery times.
 */
public class ActivityShopHelp extends AppCompatActivity {

    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_help);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Помощь");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The click only calls onBackPressed. The up arrow therefore returns to whichever screen
        // opened this one, not to a fixed parent screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
