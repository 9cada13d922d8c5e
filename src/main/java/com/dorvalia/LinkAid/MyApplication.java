/*
 * Publishes the running Application object through static getters assigned in onCreate, so classes
 * without a Context of their own can reach it, and creates one shared Tracker on first request.
 * The static getters return null until onCreate has run. getContext and getAppContext hand back
 * the same object as getInstance, and getTracker only delegates to the synchronized
 * getDefaultTracker.
 */
package com.dorvalia.LinkAid;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;

/**
 * Publishes the application instance before any activity starts, so code without a Context of its
 * own (ContactDatabase, CallNotifier, LinkAidUtils, ...) can use it. Also holds the one analytics
 * tracker.
 */
public class MyApplication extends Application {
    private static MyApplication instance;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * Created on first use and shared by every screen.
     */
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public Tracker getTracker() {
        return getDefaultTracker();
    }
}
