/*
 * Shows one catalog section. It reads the section index from the "section" string extra and titles
 * the toolbar with that entry of the sections_titles array. The toolbar's up arrow calls the back
 * action. On a first creation it adds the section's fragment to the container.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * The categories of one catalog section, given as the "section" string extra.
 */
public class ActivityShopCatalog extends AppCompatActivity {
    Context ctx;

    Toolbar toolbar;

    int section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_catalog);

        this.ctx = this;

        // The extra arrives as a string, so parseInt throws if it is missing or not a number. The
        // index must also fall inside sections_titles, or the title lookup below throws.
        section = Integer.parseInt(getIntent().getStringExtra("section"));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(ctx.getResources().getStringArray(R.array.sections_titles)[section]);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // This runs only on a first creation. After a recreation the fragment manager restores the
        // fragment already in the container, so adding it again would stack a second copy over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FragmentShopCatalogSection.newInstance(section))
                    .commit();
        }
    }
}
