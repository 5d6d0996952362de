package ru.quadatec.food_up;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the one analytics tracker that every screen sends its hits to.
 */
public class AnalyticsApplication extends Application {
    private Tracker mTracker;

    /**
     * Makes the tracker on the first call and returns the same one after that.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker("food_up");
        }
        return mTracker;
    }
}
