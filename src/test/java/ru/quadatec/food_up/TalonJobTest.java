/*
 * Checks the slide-in talon screen. Its photo area is expected filled with the primary colour, its
 * content to include the text Талон, and its toolbar menu to hold the favourite and cart actions.
 */
package ru.quadatec.food_up;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class TalonJobTest extends AppTest {

    @Test
    public void talonSlidesInWithPrimaryToolbarTalonContentAndMenu() throws Exception {
        ActivitySlide activity = Robolectric.buildActivity(ActivitySlide.class).setup().get();
        settle();

        View photo = activity.findViewById(R.id.photo);
        // The cast assumes the background is a plain ColorDrawable; any other drawable fails the
        // test with a ClassCastException.
        assertEquals(activity.getResources().getColor(R.color.primary), ((ColorDrawable) photo.getBackground()).getColor());
        List<String> texts = texts(activity.findViewById(R.id.content_container));
        assertTrue(texts.toString(), texts.contains("Талон"));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_favorite));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_cart));
    }
}
