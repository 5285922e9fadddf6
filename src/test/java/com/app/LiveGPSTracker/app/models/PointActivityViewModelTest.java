/*
 * Robolectric tests of PointActivityViewModel against a local MonitoringServer stub whose address
 * is stored in pref_server, so TravelManager's requests reach it. setUp gives each test travel 7,
 * named Alps, in the application's TravelManager, plus its album folder. The view model's results
 * arrive through LiveData set from worker threads, so helpers clear a LiveData, start the call,
 * then poll while idling the main looper until a value appears. The tests cover sending plain and
 * photo points, loading a point and its image, a missing photo, resending with server codes, and
 * turning every copy of a photo.
 */
package com.app.LiveGPSTracker.app.models;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.preference.PreferenceManager;

import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.TravelManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class PointActivityViewModelTest {
    /**
     * Used both as the travel's id and as the travelID argument, so local paths and the server's
     * photo URLs agree.
     */
    private static final int TRAVEL_ID = 7;
    private MonitoringServer server;
    private App_Application app;
    private TravelManager manager;
    private TravelManager.Travel travel;
    private PointActivityViewModel model;
    private File album;

    @Before
    public void setUp() throws IOException {
        server = new MonitoringServer(0);
        app = (App_Application) RuntimeEnvironment.getApplication();
        // commit rather than apply, so the URL is stored before any request reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_server", "http://127.0.0.1:" + server.getPort()).commit();
        manager = app.getTravelManager();
        travel = new TravelManager.Travel(TRAVEL_ID, "Alps");
        manager.addTravel(travel);
        // A fresh ViewModelStore gives each test its own view model, built by the application
        // factory.
        model = new ViewModelProvider(new ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(app)).get(PointActivityViewModel.class);
        // The folder where sendPoint resolves bare image names and loadImage looks for matching
        // shots.
        album = new File(TravelManager.getPhotoAlbumPath(app, travel));
        album.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the worker threads, running what they post to the main thread. */
    private static <T> T await(LiveData<T> data) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before the assertNotNull below fails
        // the test.
        for (int i = 0; i < 1000 && data.getValue() == null; i++) {
            Thread.sleep(10);
            // Idling runs what the workers posted to the main looper, such as the LiveData
            // updates.
            shadowOf(getMainLooper()).idle();
        }
        assertNotNull(data.getValue());
        return data.getValue();
    }

    private void awaitDone() throws InterruptedException {
        // Waits until taskStart turns false; unlike await it doesn't fail when time runs out.
        for (int i = 0; i < 1000 && model.getTaskStart().getValue(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    /**
     * Writes a blank JPEG of the given size, then stamps a latitude, a fixed longitude and a
     * DateTime, the fields the twin test varies.
     */
    private static File photo(File file, int width, int height, double lat, String date) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setLatLong(lat, 7.123456);
        exif.setAttribute(ExifInterface.TAG_DATETIME, date);
        exif.saveAttributes();
        return file;
    }

    private static BitmapFactory.Options size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so outWidth and outHeight come back without decoding pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    private String[] send(TravelManager.TravelPoint point) throws InterruptedException {
        // Cleared first, so await waits for this call's value rather than returning an older one.
        model.getSendPoint().setValue(null);
        model.sendPoint(manager, point, travel, TRAVEL_ID);
        return await(model.getSendPoint());
    }

    private JSONObject load(TravelManager.TravelPoint point) throws Exception {
        model.getLoadPoint().setValue(null);
        model.loadPoint(manager, travel, point);
        // The first element of the load result is the reply text.
        return new JSONObject(await(model.getLoadPoint())[0]);
    }

    private int resend(TravelManager.TravelPoint point) throws InterruptedException {
        model.getResendPoint().setValue(null);
        model.resendPoint(travel, point, manager);
        return await(model.getResendPoint())[0];
    }

    @Test
    public void sendPointStampsTimeAndStoresPlainPoint() throws Exception {
        // Type 1 with no image: a plain point.
        TravelManager.TravelPoint point = new TravelManager.TravelPoint(1, 1, "");
        // The reply and the request type come back as a pair.
        assertArrayEquals(new String[]{"{\"code\":1000}", "setpoint"}, send(point));
        assertFalse(model.getTaskStart().getValue());

        JSONObject stored = load(point);
        assertEquals(1000, stored.getInt("code"));
        // The stored time is the current Unix time in seconds, allowed to be up to 5 seconds off.
        assertEquals(System.currentTimeMillis() / 1000, stored.getLong("time"), 5);
        assertFalse("a plain point needs no photo", model.getTaskStart().getValue());
    }

    @Test
    public void sendPointResizesAlbumPhotoUploadsItAndLoadImageFindsTheGalleryTwin() throws Exception {
        File source = photo(new File(album, "big.jpg"), 2400, 1200, 46.5, "2026:07:01 10:00:00");
        TravelManager.TravelPoint point = new TravelManager.TravelPoint(2, 3, "big.jpg");
        assertEquals("{\"code\":1000}", send(point)[0]);
        File copy = new File(manager.getTravelPath(TRAVEL_ID) + "/ToSend/big.jpg");
        assertEquals(2000, size(copy).outWidth);
        // The ToSend copy is scaled to a longer side of 2000: 2400x1200 times 2000/2400 gives
        // 2000x1000.
        assertEquals(1000, size(copy).outHeight);
        // The bare name was rewritten to the album file's absolute path.
        assertEquals(source.getAbsolutePath(), point.getImageFile());

        JSONObject reply = load(point);
        assertTrue("a photo point stays busy until its image is loaded", model.getTaskStart().getValue());
        // The server reports the photo as /photo/<travel>/<name>, here /photo/7/big.jpg.
        assertEquals("http://127.0.0.1:" + server.getPort() + "/photo/" + TRAVEL_ID + "/big.jpg", reply.getString("photo"));

        // The gallery holds the same shot under another name: the download gives way to it.
        File twin = photo(new File(album, "twin.jpg"), 40, 20, 46.5000001, "2026:07:01 10:00:00");
        // Same date but 0.1 degrees off in latitude, so this file must not match.
        photo(new File(album, "other.jpg"), 40, 20, 46.6, "2026:07:01 10:00:00");
        model.loadImage(reply, point, travel);
        PointActivityViewModel.ImageLoadResult result = await(model.getLoadImage());
        assertFalse(result.error);
        assertEquals("twin.jpg", result.path);
        assertEquals(twin.getAbsolutePath(), result.outFile);
        assertEquals("twin.jpg", point.getImageFile());
        // The point now names the twin, and the album's original big.jpg is gone.
        assertFalse(source.exists());
        // One more idle runs the step that clears taskStart after the image result.
        shadowOf(getMainLooper()).idle();
        assertFalse(model.getTaskStart().getValue());
    }

    @Test
    public void loadImageKeepsAnUnmatchedDownloadAndReportsFailures() throws Exception {
        // The only album photo, so nothing can match the download.
        photo(new File(album, "shot.jpg"), 2400, 1200, 46.5, "2026:07:01 10:00:00");
        TravelManager.TravelPoint point = new TravelManager.TravelPoint(3, 3, "shot.jpg");
        send(point);
        JSONObject reply = load(point);
        model.loadImage(reply, point, travel);
        PointActivityViewModel.ImageLoadResult result = await(model.getLoadImage());
        assertFalse(result.error);
        assertEquals(new File(album, "shot.jpg").getAbsolutePath(), result.outFile);
        // With no twin, the download replaces album/shot.jpg, which is now 1000 high from the
        // resized upload instead of the original 1200.
        assertEquals("the server holds the resized copy", 1000, size(new File(result.outFile)).outHeight);

        model.getLoadImage().setValue(null);
        // A name the server doesn't hold makes the download fail, reported through error rather
        // than an exception.
        reply.put("photo", "http://127.0.0.1:" + server.getPort() + "/photo/" + TRAVEL_ID + "/missing.jpg");
        model.loadImage(reply, point, travel);
        assertTrue(await(model.getLoadImage()).error);

        reply.remove("photo");
        // A reply without a photo key throws from the call itself, before any result is published.
        assertThrows(JSONException.class, () -> model.loadImage(reply, point, travel));
    }

    @Test
    public void sendPointWithoutPhotoFileShowsCorruptedToast() {
        model.sendPoint(manager, new TravelManager.TravelPoint(4, 3, "/nowhere/lost.jpg"), travel, TRAVEL_ID);
        // Checked right after the call with no waiting, so the toast and the cleared busy flag
        // come synchronously.
        assertEquals("The photo file is missing or damaged", ShadowToast.getTextOfLatestToast());
        assertFalse(model.getTaskStart().getValue());
    }

    @Test
    public void resendPublishesServerCodes() throws Exception {
        TravelManager.TravelPoint point = new TravelManager.TravelPoint(5, 1, "");
        send(point);
        photo(new File(album, "sent.jpg"), 40, 20, 46.5, "2026:07:01 10:00:00");
        send(new TravelManager.TravelPoint(9, 3, "sent.jpg")); // makes the travel's ToSend folder
        assertEquals(1011, resend(point));
        point.setPointType(2);
        // Changing the type from 1 to 2 changes the stub's reply code from 1011 to 1012.
        assertEquals(1012, resend(point));
        assertFalse(model.getTaskStart().getValue());

        // This path reports through a toast instead of LiveData, so awaitDone waits on taskStart.
        model.resendOnPositiveButtonDialog(manager, travel, point);
        awaitDone();
        assertEquals("Point sent to the server", ShadowToast.getTextOfLatestToast());

        server.stop();
        // With the stub stopped the connection fails, so resendPoint yields -1, which the dialog
        // path shows as an error code.
        assertEquals(-1, resend(point));
        model.resendOnPositiveButtonDialog(manager, travel, point);
        awaitDone();
        assertEquals("Error: -1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotateTurnsEveryCopyAndKeepsItsExif() throws Exception {
        File toSend = photo(new File(manager.getTravelPath(TRAVEL_ID) + "/ToSend/turn.jpg"), 40, 20, 46.5, "2026:07:01 10:00:00");
        File inAlbum = photo(new File(album, "turn.jpg"), 40, 20, 46.5, "2026:07:01 10:00:00");
        File stored = photo(new File(app.getCacheDir(), "turn.jpg"), 40, 20, 46.5, "2026:07:01 10:00:00");
        // The same photo sits in ToSend, in the album and at the point's own path; a 90 degree
        // turn must turn all three from 40x20 to 20x40.
        model.rotate(90, new TravelManager.TravelPoint(6, 3, stored.getAbsolutePath()), TRAVEL_ID);
        PointActivityViewModel.BitmapRotate result = await(model.getBitmapData());
        assertTrue(result.isCorrect());
        assertEquals(stored.getAbsolutePath(), result.getImageFile());
        for (File file : new File[]{toSend, inAlbum, stored}) {
            assertEquals(20, size(file).outWidth);
            assertEquals(40, size(file).outHeight);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // The latitude goes through degree rationals, so it is compared within 1e-5 rather
            // than exactly.
            assertEquals(46.5, exif.getLatLong()[0], 1e-5);
            assertEquals("2026:07:01 10:00:00", exif.getAttribute(ExifInterface.TAG_DATETIME));
        }

        model.getBitmapData().setValue(null);
        // A point whose file is absent still reports success, with an empty image path.
        model.rotate(90, new TravelManager.TravelPoint(8, 3, "none.jpg"), TRAVEL_ID);
        result = await(model.getBitmapData());
        assertTrue(result.isCorrect());
        assertEquals("", result.getImageFile());
    }
}
