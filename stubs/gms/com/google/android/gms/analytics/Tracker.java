package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play services analytics tracker: keeps the hits it was sent, in order.
 */
public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}
