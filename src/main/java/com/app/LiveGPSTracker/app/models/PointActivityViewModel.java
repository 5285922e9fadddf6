/*
 * Runs the server-side actions for one travel point (upload, download, resend) and its photo work
 * (rotate, download and dedupe), and reports each result through a LiveData for an observer. Every
 * operation sets taskStart to true when it starts and false when its callback or thread finishes,
 * so a progress indicator can follow it. sendPoint finds the point's photo in the ToSend folder,
 * the album or the stored path, resizes a copy into ToSend when needed, and then uploads. rotate
 * and loadImage work on background threads and publish with postValue. The other methods call
 * setValue directly, so they must be called on the main thread.
 */
package com.app.LiveGPSTracker.app.models;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.AddPhotoShareActivity;
import com.app.LiveGPSTracker.app.App_Application;
import com.app.LiveGPSTracker.app.Commons;
import com.app.LiveGPSTracker.app.TravelManager;
import com.lib.customtools.CustomTools;
import com.lib.logger.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PointActivityViewModel extends AndroidViewModel {
    /**
     * Result of rotate: isCorrect comes from the last rotateImage call made, and imageFile is the
     * absolute path of the last file handled, or an empty string when no copy was found.
     */
    public static class BitmapRotate{
        public String imageFile;
        public boolean isCorrect;

        public BitmapRotate(boolean isCorrect, String imageFile){
            this.isCorrect = isCorrect;
            this.imageFile = imageFile;
        }

        public String getImageFile() {
            return imageFile;
        }

        public boolean isCorrect() {
            return isCorrect;
        }
    }

    /**
     * Result of loadImage: error is true if the download or the album scan threw; path and outFile
     * name the downloaded photo, or a matching gallery photo that replaced it.
     */
    public static class ImageLoadResult{
        public boolean error;
        public String path;
        public String outFile;

        public ImageLoadResult(boolean error, String path, String outFile){
            this.error = error;
            this.path = path;
            this.outFile = outFile;
        }
    }

    /**
     * Holds the raw int[] from TravelManager; only resendPoint publishes here, and the observer
     * must read the codes itself.
     */
    private MutableLiveData<int[]> resendPoint = new MutableLiveData<>();
    /**
     * Both sendPoint and loadPoint carry the {request, typeRequest} pair handed to
     * OnUpdatePoint.OnUpdate.
     */
    private MutableLiveData<String[]> sendPoint = new MutableLiveData<>();
    private MutableLiveData<String[]> loadPoint = new MutableLiveData<>();
    /**
     * Busy flag; the constructor sets it to false, so observers see "idle" before any task runs.
     */
    private MutableLiveData<Boolean> taskStart = new MutableLiveData<>();
    private MutableLiveData<ImageLoadResult> loadImage = new MutableLiveData<>();
    private String Tag = getClass().getName();

    /**
     * Shared completion callback for every upload path in sendPoint: it publishes the reply and
     * clears the busy flag, so each upload branch ends here.
     */
    private TravelManager.OnUpdatePoint updatePoint = new TravelManager.OnUpdatePoint() {
        @Override
        public void OnUpdate(String request, String typeRequest) {
            sendPoint.setValue(new String[]{request, typeRequest});
            taskStart.setValue(false);
        }
    };

    public PointActivityViewModel(Application app){
        super(app);
        taskStart.setValue(false);
    }

    public MutableLiveData<String[]> getSendPoint(){
        return sendPoint;
    }

    public MutableLiveData<Boolean> getTaskStart(){
        return taskStart;
    }

    public MutableLiveData<int[]> getResendPoint(){
        return resendPoint;
    }

    public MutableLiveData<String[]> getLoadPoint(){
        return loadPoint;
    }

    public MutableLiveData<ImageLoadResult> getLoadImage(){return loadImage; }

    /**
     * Resends and reports only by toast. Codes 1000, 1011 and 1012 in result[0] give the success
     * message; any other code, for example 500, shows the error text followed by ": 500". Null
     * arguments return before the busy flag is set.
     */
    public void resendOnPositiveButtonDialog(TravelManager travelManager, TravelManager.Travel currentTravel, TravelManager.TravelPoint currentPoint){
        if (travelManager == null || currentTravel == null || currentPoint == null)
            return;

        taskStart.setValue(true);

        travelManager.resendPoint(currentTravel, currentPoint, new TravelManager.OnSendPointComplete() {
            @Override
            public void onComplete(int[] result) {
                // result must have at least one element, because index 0 is read without a check.
                if (result[0] != 1000 && result[0] != 1011 && result[0] != 1012)
                    CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.error)+": "+result[0]);
                else
                    CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.map_loaded_notif_desc));

                taskStart.setValue(false);
            }
        });
    }

    /**
     * Same resend as resendOnPositiveButtonDialog but without a toast: the result goes to
     * resendPoint for the observer. Mind the different parameter order.
     */
    public void resendPoint(TravelManager.Travel currentTravel, TravelManager.TravelPoint currentPoint, TravelManager travelManager){
        if (travelManager == null || currentPoint == null || currentTravel == null)
            return;

        taskStart.setValue(true);

        travelManager.resendPoint(currentTravel, currentPoint, new TravelManager.OnSendPointComplete() {
            @Override
            public void onComplete(int[] result) {
                taskStart.setValue(false);
                resendPoint.setValue(result);
            }
        });
    }

    /**
     * No null checks here: travelManager, currentPoint and currentTravel must be non-null, and a
     * type-3 point needs a non-null image path.
     */
    public void sendPoint(TravelManager travelManager,
                          final TravelManager.TravelPoint currentPoint,
                          final TravelManager.Travel currentTravel,
                          final int travelID){
        // Time is stored in whole seconds, so 12345 ms becomes 12.
        currentPoint.setUnixtime(System.currentTimeMillis() / 1000);
        taskStart.setValue(true);

        // Point type 3 is a photo point
        if (currentPoint.getPointType() == 3 && !currentPoint.getImageFile().equals("")){
            String photoName = currentPoint.getImageFile();
            // Keeps only the file name, so "/a/b/p.jpg" becomes "p.jpg"; the ToSend and album
            // lookups below use this name.
            if (photoName.contains("/")){
                String[] path = photoName.split("/");
                photoName = path[path.length - 1];
            }

            // A copy already in ToSend is uploaded as it is, with no second resize.
            File toPhotoSend = new File(travelManager.getTravelPath(travelID)+"/ToSend/"+photoName);

            if (toPhotoSend.exists()) // Photo is already in the to-send folder
                travelManager.updatePoint(currentTravel,currentPoint, "setpoint", toPhotoSend, updatePoint);
            else {
                // Lookup order is album first, then the full path stored in the point; the first
                // one that exists is used.
                File imageFile = new File(TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), currentTravel)+"/"+photoName); // Find in photo album
                if (!imageFile.exists())
                    imageFile = new File(currentPoint.getImageFile());  // Fall back to the path stored in the point

                if (imageFile.exists()) {
                    final File finalImageFile = imageFile;
                    final String outfilePath = travelManager.getTravelPath(travelID)+"/ToSend";
                    // The resized copy keeps the source's file name inside the ToSend folder,
                    // which lets a later sendPoint or rotate find it by name.
                    final File resizedFile = new File(outfilePath+"/"+imageFile.getName());

                    // The local update and upload run only inside OnResize, so the busy flag stays
                    // set until the resize finishes and the upload callback clears it.
                    TravelManager.resizeImageFile(getApplication().getApplicationContext(), imageFile, resizedFile, 2000, new TravelManager.OnResizeFile() { // Resize and copy photo to the to-send folder
                        @Override
                        public void OnResize() {
                            // The point keeps the source's absolute path, while the thumbnail is
                            // built from the resized copy. It is saved locally before uploading,
                            // so the local record already matches what is sent.
                            currentPoint.setImageFile(finalImageFile.getAbsolutePath());
                            currentPoint.setThumbnail(TravelManager.bitmapToString(TravelManager.getBitmap(getApplication().getApplicationContext(), resizedFile.getAbsolutePath())));
                            currentPoint.setPointType(3);
                            travelManager.updateLocalPoint(currentPoint, travelID);
                            travelManager.updatePoint(currentTravel, currentPoint, "setpoint", resizedFile, updatePoint);
                        }
                    });
                }else {
                    // No copy of the photo exists anywhere, and no upload callback will fire, so
                    // the busy flag is cleared here.
                    CustomTools.ShowToast(getApplication().getApplicationContext(), getApplication().getApplicationContext().getString(R.string.image_file_corrupted));
                    taskStart.setValue(false);
                }
            }
        }else
            travelManager.updatePoint(currentTravel,currentPoint,"setpoint",null, updatePoint);
    }

    /**
     * Requests the point from the server with "getpoint" and publishes the reply to loadPoint.
     */
    public void loadPoint(TravelManager travelManager, final TravelManager.Travel currentTravel, final TravelManager.TravelPoint currentPoint){
        taskStart.setValue(true);

        travelManager.updatePoint(currentTravel,currentPoint,"getpoint",null, new TravelManager.OnUpdatePoint() {
            @Override
            public void OnUpdate(String request, String typeRequest) {
                // For point types 3 and above the busy flag stays true until something else clears
                // it, for example when loadImage finishes and posts false.
                if (currentPoint.getPointType() < 3) // Non-photo point needs no further loading
                    taskStart.setValue(false);

                loadPoint.setValue(new String[]{request, typeRequest});
            }
        });
    }

    /**
     * Package-private; rotate posts to it from its worker thread.
     */
    MutableLiveData<BitmapRotate> bitmapLiveData = new MutableLiveData<>();

    public MutableLiveData<BitmapRotate> getBitmapData(){
        return bitmapLiveData;
    }

    /**
     * Posted true when decoding or rotating a bitmap throws OutOfMemoryError.
     */
    private MutableLiveData<Boolean> outMemory = new MutableLiveData<>();

    public MutableLiveData<Boolean> getOutMemoryState(){return outMemory;}

    /**
     * Decodes the file, writes the orientation to EXIF through Commons.saveExifOrientation,
     * rotates the bitmap and overwrites the same file as JPEG at quality 100. It returns true when
     * the file is missing, unreadable or cannot be decoded, because nothing was tried in those
     * cases.
     */
    private boolean rotateImage(File imageFile, int angle){
        boolean isCorrect = true;

        try {
            if (imageFile.exists() && imageFile.canRead()) {
                // Load the bitmap
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                ExifInterface exifInterface = Commons.saveExifOrientation(imageFile, angle);
                if (bitmap != null) {
                    try {
                        Bitmap rotateBitmap = TravelManager.rotateBitmap(bitmap, angle);
                        FileOutputStream fOut = new FileOutputStream(imageFile);
                        rotateBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                        // EXIF is saved after the JPEG rewrite, so the attributes held in memory
                        // are written into the new file rather than being overwritten by compress.
                        if (exifInterface != null)
                            exifInterface.saveAttributes();
                    } catch (Exception e) {
                        // A failed rotate or write is reported through the return value only, not
                        // through outMemory.
                        e.printStackTrace();
                        isCorrect = false;
                    }
                }
            }
        }catch (OutOfMemoryError outOfMemoryError){
            outMemory.postValue(true);
            isCorrect = false;
        }

        return isCorrect;
    }

    /**
     * On a new thread, rotates each copy that exists and is writable: the ToSend copy, the album
     * copy, and the stored path if it differs from the album path. Each call overwrites isCorrect
     * and imageFile, so the posted result reflects the last file handled.
     */
    public void rotate(final int angle, final TravelManager.TravelPoint point, final int travelID){
        new Thread(() -> {
            String imageFile = "";
            boolean isCorrect = true;
            // With no TravelManager nothing is rotated, and the result posts isCorrect true with
            // an empty path.
            TravelManager travelManager = App_Application.getInstance().getTravelManager();

            if (travelManager != null) {
                String imagePath = point.getImageFile();
                if (imagePath.contains("/")) {
                    String[] path = imagePath.split("/");
                    imagePath = path[path.length - 1];
                }

                // Matched by bare file name, the same way sendPoint places resized copies.
                File toSendFile = new File(travelManager.getTravelPath(travelID) +"/ToSend/"+ imagePath); // Get a file just sent or still in to send

                if (toSendFile.exists() && toSendFile.canWrite()){
                    isCorrect = rotateImage(toSendFile, angle);
                    imageFile = toSendFile.getAbsolutePath();
                }

                String imagePathAlbum = TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), travelManager.getTravelById(travelID)) + "/" + imagePath;
                File albumFile = new File(imagePathAlbum); // Get a file from the device album

                if (albumFile.exists() && albumFile.canWrite()) {
                    isCorrect = rotateImage(albumFile, angle);
                    imageFile = albumFile.getAbsolutePath();
                }

                // Compares the full stored path with the album path, so the album copy is not
                // rotated a second time when the point already points at it.
                if (!point.getImageFile().equals(imagePathAlbum)){ // get a file stored in the database
                    File imageSourceFile = new File(point.getImageFile());
                    if (imageSourceFile.exists() && imageSourceFile.canWrite()) {
                        isCorrect = rotateImage(imageSourceFile, angle);
                        imageFile = imageSourceFile.getAbsolutePath();
                    }
                }

            }

            // Only the last rotated file is sent to the media scanner.
            if (imageFile.length() != 0) {
                //Scanning new path to media database
                Uri scanFileUri = Uri.fromFile(new File(imageFile));
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scanFileUri);
                getApplication().getApplicationContext().sendBroadcast(scanFileIntent);
            }

            bitmapLiveData.postValue(new BitmapRotate(isCorrect, imageFile));
        }).start();
    }

    /**
     * Returns early on null input. A missing "photo" key throws JSONException before the busy flag
     * is set. Then it replaces the album copy with the server's image on a worker thread, and if
     * another album file has the same rounded GPS position and EXIF date, it keeps that file
     * instead.
     */
    public void loadImage(JSONObject response, final TravelManager.TravelPoint point, TravelManager.Travel currentTravel) throws JSONException {
        if (response == null || point == null || currentTravel == null)
            return;

        // Load the point's photo from the server
        String remoteFile_url = response.getString("photo"); //url of the image
        taskStart.setValue(true); // Show progress indicator
        Logger.v(getClass().getName(), "Image url = " + remoteFile_url, false);

        String photoName = point.getImageFile();
        if (photoName.contains("/")){
            String[] path = photoName.split("/");
            photoName = path[path.length - 1];
        }

        // mkdir creates only the last folder level, so the parent path must already exist.
        File photoFolderFile = new File(TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), currentTravel)); // Check folder exists
        if (!photoFolderFile.exists()) // If no - create
            photoFolderFile.mkdir();

        // Single-element arrays let the lambda change the output path and name, because captured
        // locals must be effectively final.
        final String[] outFile = new String[]{TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), currentTravel)+"/"+photoName};

        File oldFile = new File(outFile[0]);
        // The old file is removed on the calling thread before the download starts, so a failed
        // download leaves no photo at this path.
        if (oldFile.exists()) // If file already exists - remove it, then create new file with new picture on same place
            oldFile.delete();

        final String[] finalPhotoName = {photoName};
        new Thread(() -> {
            Logger.i("Point editor", "Downloading file: "+remoteFile_url, true);
            boolean isFail = false;
            try {
                URL url = new URL(remoteFile_url);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // input stream to read file - with 8k buffer, and output stream to write file;
                // both are closed when the copy ends or fails
                try (InputStream input = url.openStream();
                     InputStream is = new BufferedInputStream(input, 8192);
                     OutputStream output = new FileOutputStream(outFile[0])) {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = is.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    // flushing output
                    output.flush();
                }

                String photoFolder = TravelManager.getPhotoAlbumPath(getApplication().getApplicationContext(), currentTravel);
                File groupPhotoFolder = new File(photoFolder);
                // The listing includes the file just downloaded; the loop below skips it by
                // comparing absolute paths.
                File[] filesArray = groupPhotoFolder.listFiles(); // Get all file list in group folder
                if (filesArray != null && filesArray.length != 0){
                    AddPhotoShareActivity.Exif imageExif = null;
                    try {
                        ExifInterface resizeExif = new ExifInterface(outFile[0]); // Getting exif from loaded image
                        // Deduping runs only if the downloaded image has non-empty latitude,
                        // longitude and date/time tags; otherwise imageExif stays null and the
                        // download is kept.
                        if (resizeExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null &&
                                resizeExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE).length() != 0 &&
                                resizeExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null &&
                                resizeExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE).length() != 0 &&
                                resizeExif.getAttribute(ExifInterface.TAG_DATETIME) != null &&
                                resizeExif.getAttribute(ExifInterface.TAG_DATETIME).length() != 0) {
                            String fileDate = resizeExif.getAttribute(ExifInterface.TAG_DATETIME);
                            Double lat = AddPhotoShareActivity.convertRationalLatLonToFloat(resizeExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                                    resizeExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF).toString());
                            Double lon = AddPhotoShareActivity.convertRationalLatLonToFloat(resizeExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
                                    resizeExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF).toString());

                            imageExif = new AddPhotoShareActivity.Exif();
                            imageExif.file = point.getImageFile();
                            imageExif.lat = lat;
                            imageExif.lon = lon;
                            // Colons are removed so both dates compare in one form, e.g.
                            // "YYYY:MM:DD HH:MM:SS" becomes "YYYYMMDD HHMMSS".
                            imageExif.date = fileDate.replace(":", "");
                            Logger.v(Tag, "Original exif from server image was added.", true);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (imageExif != null){
                        for (File file : filesArray) {
                            if (!file.getAbsolutePath().equals(outFile[0])) {
                                try {
                                    ExifInterface exif = AddPhotoShareActivity.getExif(getApplication().getApplicationContext(), file.getAbsoluteFile().toString(), Tag);
                                    if (exif != null) {
                                        // Gallery files without all three tags are skipped.
                                        if (exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null && exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE).length() != 0 &&
                                                exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null && exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE).length() != 0 &&
                                                exif.getAttribute(ExifInterface.TAG_DATETIME) != null && exif.getAttribute(ExifInterface.TAG_DATETIME).length() != 0) {
                                            String fileDate = exif.getAttribute(ExifInterface.TAG_DATETIME);
                                            Double lat = AddPhotoShareActivity.convertRationalLatLonToFloat(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE),
                                                    exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF).toString());
                                            Double lon = AddPhotoShareActivity.convertRationalLatLonToFloat(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE),
                                                    exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF).toString());
                                            fileDate = fileDate.replace(":", "");

                                            Logger.v(Tag, "Exif lat = "+new BigDecimal(lat).setScale(5, RoundingMode.HALF_UP).doubleValue()+"\n" +
                                                    "Exif lon = "+new BigDecimal(lon).setScale(5, RoundingMode.HALF_UP).doubleValue()+"\n" +
                                                    "Exif date = "+fileDate, true);


                                            try{
                                                // Coordinates are compared after rounding to 5
                                                // decimals, HALF_UP. For example, 12.345671 and
                                                // 12.345674 both become 12.34567 and match, provided
                                                // the dates are also equal.
                                                if (new BigDecimal(imageExif.lat).setScale(5, RoundingMode.HALF_UP).doubleValue() == new BigDecimal(lat).setScale(5, RoundingMode.HALF_UP).doubleValue() &&
                                                        new BigDecimal(imageExif.lon).setScale(5, RoundingMode.HALF_UP).doubleValue() == new BigDecimal(lon).setScale(5, RoundingMode.HALF_UP).doubleValue()
                                                        && imageExif.date.equals(fileDate)) { // Equals file exists in gallery
                                                    // On a match the point refers to the gallery file,
                                                    // the downloaded copy is deleted, and the result
                                                    // names the gallery file. break keeps the first
                                                    // match in listFiles order.
                                                    point.setImageFile(file.getName());
                                                    new File(outFile[0]).delete();
                                                    finalPhotoName[0] = file.getName();
                                                    outFile[0] = file.getAbsolutePath();
                                                    Logger.v(Tag, "Exif of loaded file equals to gallery file. Path replaced in database and delete loaded file.", true);
                                                    break;
                                                }
                                            }catch (NullPointerException nullPointerException){}
                                        }
                                    } else {
                                        Logger.v(Tag, "Exif data is null.", true);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Logger.e(Tag, "Failed convert photo's exif data. Photo " + file.getAbsoluteFile().toString() + " not synchronized", false);
                                }
                            }
                        }
                    }
                }


            } catch (Exception e) {
                // A download or listing failure marks the result as an error, but a result is
                // still posted below.
                Logger.e("Point editor", "Error loading file: " + e.getMessage(), true);
                isFail = true;
            }

            // postValue is used because this runs off the main thread; the busy flag is cleared on
            // every path, whether the download succeeded or not.
            loadImage.postValue(new ImageLoadResult(isFail, finalPhotoName[0], outFile[0]));
            taskStart.postValue(false);
        }).start();
    }
}
