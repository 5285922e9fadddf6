/*
 * Checks each ApiCompat wrapper in one Robolectric test: the locale list keeps its order and size,
 * the channel keeps its importance, and the builder stamps the given channel id.
 * startGpsForeground is checked through the service's shadow, which records the notification and
 * id passed to it.
 */
package com.lib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ServiceInfo;
import android.os.LocaleList;

import com.app.LiveGPSTracker.app.GPSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ApiCompatTest {

    @Test
    public void wrappersBuildPlatformObjectsAndStartForeground() {
        LocaleList locales = ApiCompat.createLocaleList(new Locale[]{new Locale("ru"), Locale.ENGLISH});
        assertEquals("ru", locales.get(0).getLanguage());
        assertEquals(2, locales.size());

        NotificationChannel channel = ApiCompat.createNotificationChannel("gps", "GPS", NotificationManager.IMPORTANCE_LOW);
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());

        // The service is only created, not started, to give the builder and the foreground call a
        // real Service context.
        GPSService service = Robolectric.buildService(GPSService.class).create().get();
        Notification notification = ApiCompat.createNotificationBuilder(service, "gps").setContentTitle("Tracking").build();
        assertEquals("gps", notification.getChannelId());
        ApiCompat.startGpsForeground(service, 12, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        // assertSame checks that the very notification passed in was used, not an equal copy.
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        assertEquals(12, shadowOf(service).getLastForegroundNotificationId());
    }
}
