/*
 * Sets up process-wide state at startup: the context that AppState reads, and a Google Analytics
 * tracker kept in static fields for other code to use.
 */
package com.evmelio.animal.morph;

import android.app.Application;

import com.evmelio.animal.morph.ads.AppState;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class BaseApplication extends Application {

    public static GoogleAnalytics analytics;
    public static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The server address setting is read through this context before any screen sets it.
        AppState.appContext = this;

        analytics = GoogleAnalytics.getInstance(this);
        // Hits are batched and sent every 1800 seconds.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker(R.xml.app_tracker);
        // Crashes, the advertising ID and activity views are then reported without further calls.
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }
}
