package com.app.LiveGPSTracker.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in: only its type is used here, by ApiCompat's wrappers.
 */
public class SendTravelService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
