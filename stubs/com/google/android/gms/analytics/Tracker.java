// Stand-in for the real Google Analytics v4 Tracker (play-services-analytics), written for this
// project. Nothing is sent anywhere: the tracker only keeps the hits it is given.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    public Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Like the real tracker, the hit carries the screen name set last, under "&cd".
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null)
            hit.put("&cd", screenName);
        hits.add(hit);
    }

    /**
     * Not in the real library: the hits sent so far, oldest first.
     */
    public List<Map<String, String>> getHits() {
        return hits;
    }
}
