/*
 * Static wrappers, each making one platform call that exists only from a newer API level: a
 * notification builder tied to a channel, a notification channel, a locale list, a bullet span
 * with a radius, a foreground start with a service type for three services, and the
 * permission-rationale check for two activity classes. No method checks the running API level, so
 * callers must do so before calling. The noOp methods have empty bodies and return at once.
 */
package com.lib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.LocaleList;
import android.text.style.BulletSpan;

import androidx.annotation.NonNull;

import com.app.LiveGPSTracker.app.ExportService;
import com.app.LiveGPSTracker.app.GPSService;
import com.app.LiveGPSTracker.app.SendTravelService;
import com.app.lgt.friends.QrCodeScannerActivity;
import com.app.lgt.permissions.PermissionActivity;

import java.util.Locale;

public final class ApiCompat {

    public
    @NonNull
    static Notification.Builder createNotificationBuilder(@NonNull Context context, @NonNull String channelId) {
        // The channel id should name a registered channel, since on Android 8 and later a
        // notification whose channel is missing is not shown.
        return new Notification.Builder(context, channelId);
    }

    public
    @NonNull
    static NotificationChannel createNotificationChannel(@NonNull final String id,
                                                         @NonNull final CharSequence name,
                                                         final int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static LocaleList createLocaleList(@NonNull Locale[] localesArray) {
        return new LocaleList(localesArray);
    }

    public static @NonNull
    BulletSpan createBulletSpan(int gapWidth, int color, int bulletRadius) {
        return new BulletSpan(gapWidth, color, bulletRadius);
    }

    public static void noOp() {
    }

    public static void startExportForeground(@NonNull ExportService service, int serviceId, @NonNull Notification notification, int foregroundServiceType) {
        // The type argument is passed straight through; the two methods below do the same for
        // their own service classes.
        service.startForeground(serviceId, notification, foregroundServiceType);
    }

    public static void startGpsForeground(@NonNull GPSService service, int serviceId, @NonNull Notification notification, int foregroundServiceType) {
        service.startForeground(serviceId, notification, foregroundServiceType);
    }

    public static void startSendTravelForeground(@NonNull SendTravelService service, int serviceId, @NonNull Notification notification, int foregroundServiceType) {
        service.startForeground(serviceId, notification, foregroundServiceType);
    }

    public static boolean shouldShowRationale(@NonNull QrCodeScannerActivity activity, @NonNull String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
    public static boolean shouldShowRationale(@NonNull PermissionActivity activity, @NonNull String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void noOp1() {
    }

    public static void noOp2() {
    }

    public static void noOp3() {
    }
}
