package ru.quadatec.food_up;

import android.os.Bundle;
import android.view.Menu;

import com.klinker.android.sliding.SlidingActivity;

public class ActivitySlide extends SlidingActivity {

    /**
     * SlidingActivity calls this hook in place of onCreate. The title is blank and the header is
     * disabled before the content is set.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setTitle("");

        disableHeader();

        // First parameter is the color of the top bar. Second parameter is the color of the status bar.
        setPrimaryColors(
                getResources().getColor(R.color.primary),
                getResources().getColor(R.color.primary)
        );

        // This is the layout that will be floated down
        setContent(R.layout.activity_talon);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shop_product, menu);
        // Returning true is needed for the inflated menu to be shown.
        return true;
    }

}
