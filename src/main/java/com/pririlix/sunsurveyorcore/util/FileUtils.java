package com.pririlix.sunsurveyorcore.util;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files the app writes for the user (screenshots, KML) under a base directory of external
 * storage, and their entries in the media store.
 */
public class FileUtils {
    private static String baseDirectory = "/Android/data/com.pririlix.dorrevan/files";

    /**
     * The base directory, relative to external storage.
     */
    public static void setBaseDirectory(String directory) {
        baseDirectory = directory;
    }

    /**
     * A name from the current date and time, e.g. "20240822_153000.png".
     */
    public static String createFileName(String extension) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + extension;
    }

    public static File getOutputFile(String fileName, String subDirectory) throws IOException {
        File directory = new File(Environment.getExternalStorageDirectory(), baseDirectory + "/" + subDirectory);

        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }

        return new File(directory, fileName);
    }

    public static void addToMediaStore(Context context, String path, long timeMillis, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the media store takes no file paths; the scanner adds the file.
            MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DATE_TAKEN, timeMillis);
        values.put(MediaStore.Images.Media.MIME_TYPE, path.endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
