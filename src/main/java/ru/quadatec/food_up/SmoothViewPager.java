/*
 * Stretches a ViewPager's page-change scroll. Each constructor uses reflection to swap the pager's
 * private Scroller for a DurationScroller that reuses the pager's own interpolator.
 * setScrollDurationFactor then sets the multiplier that scroller applies to each scroll's
 * duration.
 */
package ru.quadatec.food_up;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager whose page-change scroll takes setScrollDurationFactor times as long.
 */
public class SmoothViewPager extends ViewPager {

    private DurationScroller scroller;

    public SmoothViewPager(Context context) {
        super(context);
        setScroller();
    }

    public SmoothViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScroller();
    }

    // ViewPager keeps its Scroller in the private field "mScroller"
    private void setScroller() {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            // sInterpolator is a static field, hence get(null). Reusing it keeps the pager's
            // easing curve and changes only the timing.
            scroller = new DurationScroller(getContext(), (Interpolator) interpolator.get(null));
            field.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScrollDurationFactor(double scrollFactor) {
        scroller.factor = scrollFactor;
    }

    static class DurationScroller extends Scroller {
        double factor = 1;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration is scaled and then truncated to an int. With factor 2.5, a 600 ms
            // scroll runs 1500 ms; the default factor of 1 leaves it unchanged.
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
