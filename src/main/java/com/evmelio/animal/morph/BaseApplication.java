package com.evmelio.animal.morph;

import android.app.Application;

import com.evmelio.animal.morph.ads.AppState;

import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.h;

public class BaseApplication extends Application {

    public static d analytics;
    public static h tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // The server address setting is read through this context before any screen sets it.
        AppState.appContext = this;

        analytics = d.a(this);
        analytics.b(1800);
        tracker = analytics.a(R.xml.app_tracker);
        tracker.a(true);
        tracker.c(true);
        tracker.b(true);
    }
}
