/*
 * Drives the help flow under Robolectric. The help item in the main screen's toolbar menu is
 * triggered, and the intent it starts is captured and used to build the help activity. The test
 * then checks that activity's title and body text, and expects the toolbar's up button to finish
 * it.
 */
package ru.quadatec.food_up;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpJobTest extends AppTest {

    @Test
    public void helpMenuItemOpensHelpWithTitleAndTextAndUpGoesBack() throws Exception {
        ActivityShopMain main = startMain();
        Toolbar mainToolbar = (Toolbar) main.findViewById(R.id.toolbar);
        assertEquals("Помощь", mainToolbar.getMenu().findItem(R.id.action_help).getTitle());
        // performIdentifierAction runs the menu handler as a tap would, but the started activity
        // is only recorded by the shadow, so it is built by hand from that intent next.
        mainToolbar.getMenu().performIdentifierAction(R.id.action_help, 0);

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityShopHelp.class.getName(), intent.getComponent().getClassName());
        ActivityShopHelp help = Robolectric.buildActivity(ActivityShopHelp.class, intent).setup().get();
        Toolbar toolbar = (Toolbar) help.findViewById(R.id.toolbar);
        assertEquals("Помощь", toolbar.getTitle());
        assertTrue(texts(help.getWindow().getDecorView()).contains(help.getString(R.string.help_text)));

        // The navigation button is reached by its type, not by an id: each ImageButton child of
        // the toolbar is clicked, and afterwards the activity must be finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(help.isFinishing());
    }
}
