/*
 * Holds EXIF helpers: a plain record of a photo's file, position and date, a parser that turns
 * EXIF degree-minute-second rationals into signed decimal degrees, and an opener that logs and
 * yields null on a read failure.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;

import androidx.exifinterface.media.ExifInterface;

import com.lib.logger.Logger;

import java.io.IOException;

/**
 * The EXIF helpers of the photo share screen.
 */
public class AddPhotoShareActivity {

    public static class Exif {
        public String file;
        public Double lat;
        public Double lon;
        public String date;
    }

    /**
     * Converts an EXIF position such as "55/1,45/1,3600/100" to degrees, negative for the S and W
     * references.
     */
    public static Double convertRationalLatLonToFloat(String rational, String ref) {
        String[] parts = rational.split(",");
        double degrees = 0;
        double divider = 1;
        for (String part : parts) {
            String[] fraction = part.trim().split("/");
            // Each pair is divided by a power of 60 one step higher than the pair before, so
            // "55/1,45/1,3600/100" gives 55 + 45/60 + 36/3600 = 55.76.
            degrees += Double.parseDouble(fraction[0]) / Double.parseDouble(fraction[1]) / divider;
            divider *= 60;
        }
        if (ref.equalsIgnoreCase("S") || ref.equalsIgnoreCase("W"))
            degrees = -degrees;
        return degrees;
    }

    public static ExifInterface getExif(Context context, String path, String tag) {
        try {
            return new ExifInterface(path);
        } catch (IOException e) {
            Logger.e(tag, "Can't read exif of " + path + ": " + e.getMessage(), false);
            return null;
        }
    }
}
