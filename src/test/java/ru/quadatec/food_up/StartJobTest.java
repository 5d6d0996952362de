package ru.quadatec.food_up;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartJobTest extends AppTest {

    @Test
    public void mainScreenShowsCatalogSectionsAndOffersLogInOnFirstStart() throws Exception {
        ActivityShopMain activity = Robolectric.buildActivity(ActivityShopMain.class).setup().get();
        settle();

        assertEquals("Food Up", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Каталог", tabs.getTabAt(0).getText());
        assertEquals("Избранное", tabs.getTabAt(1).getText());
        String[] sections = activity.getResources().getStringArray(R.array.sections_titles);
        RecyclerView catalog = (RecyclerView) activity.findViewById(R.id.pager).findViewById(R.id.recyclerView);
        assertEquals(18, catalog.getAdapter().getItemCount());
        for (int i = 0; i < sections.length; i++) {
            catalog.scrollToPosition(i);
            StartApp.settle(100);
            assertTrue(sections[i], texts(catalog).contains(sections[i]));
        }
        List<String> dialog = dialogTexts();
        assertTrue(dialog.toString(), dialog.contains("Авторизация"));
    }
}
