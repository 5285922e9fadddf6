package com.app.LiveGPSTracker.app;

import android.app.Application;

/**
 * The application named in the manifest. It owns the app's one TravelManager.
 */
public class App_Application extends Application {
    private static App_Application instance;
    private TravelManager travelManager;

    public static App_Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        travelManager = new TravelManager(this);
    }

    public TravelManager getTravelManager() {
        return travelManager;
    }
}
