/*
 * Keeps an in-memory list of travels and their points, and builds the paths of a travel's internal
 * folder and its photo album. Photos are scaled into JPEG copies that keep their GPS position and
 * date, and bitmaps can be turned or Base64-encoded. Server calls go through one single-thread
 * executor, so they run one at a time in the order they are submitted. Each call builds a JSON
 * body in post, sends it to the URL from WebApi, and hands the result back on the main thread
 * through a Handler. resendPoint expects a point's photo to be staged under the travel's ToSend
 * folder.
 */
package com.app.LiveGPSTracker.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's travels and their points, and the calls that send points to the monitoring server.
 * Server calls run on a worker thread and deliver their callback on the main thread.
 */
public class TravelManager {
    private static final String Tag = "LGT_TravelManager";
    private final Context context;
    /**
     * Searched in insertion order, so when two travels share an id the first one added wins.
     */
    private final List<Travel> travels = new ArrayList<>();
    /**
     * One worker thread, so two requests never overlap and replies come back in submit order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that callbacks can touch UI state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static class Travel {
        private final int id;
        private final String name;
        /**
         * updateLocalPoint replaces a point by id instead of appending, so ids stay unique as long
         * as points are added through it.
         */
        private final List<TravelPoint> points = new ArrayList<>();

        public Travel(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class TravelPoint {
        private final int id;
        private int pointType;
        private long unixtime;
        private String imageFile;
        private String thumbnail;

        public TravelPoint(int id, int pointType, String imageFile) {
            this.id = id;
            this.pointType = pointType;
            // Goes through the setter, so a null name is stored as an empty string.
            setImageFile(imageFile);
        }

        public int getPointType() {
            return pointType;
        }

        public void setPointType(int pointType) {
            this.pointType = pointType;
        }

        public void setUnixtime(long unixtime) {
            this.unixtime = unixtime;
        }

        public String getImageFile() {
            return imageFile;
        }

        public void setImageFile(String imageFile) {
            // Empty rather than null, so post and resendPoint can build a File from it without a
            // null check.
            this.imageFile = imageFile == null ? "" : imageFile;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }
    }

    public interface OnUpdatePoint {
        /**
         * request is the reply body, or null when the call failed.
         */
        void OnUpdate(String request, String typeRequest);
    }

    public interface OnSendPointComplete {
        /**
         * Holds one element: the reply's code, or -1.
         */
        void onComplete(int[] result);
    }

    public interface OnResizeFile {
        void OnResize();
    }

    public TravelManager(Context context) {
        this.context = context;
    }

    public void addTravel(Travel travel) {
        travels.add(travel);
    }

    public Travel getTravelById(int id) {
        for (Travel travel : travels) {
            if (travel.id == id)
                return travel;
        }
        // Null when no travel has this id; callers such as updateLocalPoint then do nothing.
        return null;
    }

    public String getTravelPath(int travelID) {
        // Internal-storage folder of the travel; resendPoint looks for staged photos in its ToSend
        // subfolder.
        return context.getFilesDir() + "/travels/" + travelID;
    }

    /**
     * Replaces the point with the same id in the travel's local points, or adds it.
     */
    public void updateLocalPoint(TravelPoint point, int travelID) {
        Travel travel = getTravelById(travelID);
        if (travel == null)
            return;
        // Same id means same point: the stored entry is replaced in place and keeps its position.
        for (int i = 0; i < travel.points.size(); i++) {
            if (travel.points.get(i).id == point.id) {
                travel.points.set(i, point);
                return;
            }
        }
        travel.points.add(point);
    }

    public static String getPhotoAlbumPath(Context context, Travel travel) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + travel.name;
    }

    /**
     * Writes a JPEG copy of in whose longer side is at most maxSide, with its GPS position and
     * date, then calls onResize.
     */
    public static void resizeImageFile(Context context, File in, File out, int maxSide, OnResizeFile onResize) {
        Bitmap bitmap = BitmapFactory.decodeFile(in.getAbsolutePath());
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > maxSide)
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSide / side, bitmap.getHeight() * maxSide / side, true);
        // Creates the destination folder, such as ToSend, before the write.
        out.getParentFile().mkdirs();
        try {
            try (OutputStream output = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
            }
            // The copy keeps the position and date, which the point editor matches downloads by.
            ExifInterface source = new ExifInterface(in.getAbsolutePath());
            ExifInterface copy = new ExifInterface(out.getAbsolutePath());
            for (String tag : new String[]{ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                    ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_DATETIME})
                copy.setAttribute(tag, source.getAttribute(tag));
            copy.saveAttributes();
        } catch (IOException e) {
            // A failed write or EXIF copy is only logged, not rethrown, so onResize below still
            // runs.
            Logger.e(Tag, "Resize failed: " + e.getMessage(), false);
        }
        // Runs on the caller's thread after the work, whether it succeeded or failed.
        onResize.OnResize();
    }

    public static Bitmap getBitmap(Context context, String path) {
        // Null for a path that doesn't exist, so callers can tell a missing file apart.
        return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
    }

    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        // NO_WRAP keeps the text on a single line for embedding in JSON.
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // A 90 or 270 degree turn swaps the sides, so 40x20 becomes 20x40; filtering smooths other
        // angles.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * POSTs the point, with the photo when one is given, to the server's api/typeRequest. The
     * callback gets the reply body, or null when the server can't be reached.
     */
    public void updatePoint(Travel travel, TravelPoint point, String typeRequest, File photo, OnUpdatePoint onUpdatePoint) {
        // post blocks on the network, so it runs on the worker, and only the callback goes back to
        // the main thread.
        executor.execute(() -> {
            String reply = post(travel, point, typeRequest, photo);
            handler.post(() -> onUpdatePoint.OnUpdate(reply, typeRequest));
        });
    }

    /**
     * Sends the point again, with its photo from the travel's ToSend folder when it is there. The
     * callback gets the reply's code, or -1 when the server can't be reached.
     */
    public void resendPoint(Travel travel, TravelPoint point, OnSendPointComplete onComplete) {
        // Only the file name is kept, so an image path in any folder maps to ToSend/<name>.
        File photo = new File(getTravelPath(travel.id) + "/ToSend/" + new File(point.imageFile).getName());
        executor.execute(() -> {
            String reply = post(travel, point, "setpoint", photo.isFile() ? photo : null);
            int code = -1;
            try {
                // Code stays -1 when there is no reply, and also when the reply isn't JSON or has
                // no code, after that is logged.
                if (reply != null)
                    code = new JSONObject(reply).getInt("code");
            } catch (JSONException e) {
                Logger.e(Tag, "Bad reply: " + reply, false);
            }
            // code is reassigned above and can't be captured by the lambda, so it is copied into
            // an array.
            int[] result = {code};
            handler.post(() -> onComplete.onComplete(result));
        });
    }

    private String post(Travel travel, TravelPoint point, String typeRequest, File photo) {
        try {
            JSONObject json = new JSONObject();
            json.put("travel", travel.id);
            // The body is {"travel":id,"point":{"id","type","time","image"}}, with only the
            // image's file name sent.
            json.put("point", new JSONObject()
                    .put("id", point.id)
                    .put("type", point.pointType)
                    .put("time", point.unixtime)
                    .put("image", new File(point.imageFile).getName()));
            if (photo != null)
                json.put("photo", Base64.encodeToString(readAll(new FileInputStream(photo)), Base64.NO_WRAP));

            // Appends the request type to the base URL, so "setpoint" posts to
            // <server>/api/setpoint.
            HttpURLConnection connection = (HttpURLConnection) new URL(WebApi.getServerUrl(context) + "/api/" + typeRequest).openConnection();
            connection.setConnectTimeout(5000);
            // A timeout surfaces as an IOException and makes post return null.
            connection.setReadTimeout(10000);
            // Enabling output turns the request into a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // For an HTTP error status getInputStream throws an IOException, so such replies also
            // give null.
            try (InputStream input = connection.getInputStream()) {
                return new String(readAll(input), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            Logger.e(Tag, typeRequest + " failed: " + e.getMessage(), false);
            return null;
        }
    }

    /**
     * Reads the stream to its end and closes it, including on failure.
     */
    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        try (InputStream in = input) {
            while ((count = in.read(buffer)) != -1)
                output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
