package app.logging;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

public class VideoIndexer {
    /**
     * Adds an existing file to the video media store and silently skips missing files. A
     * non-positive time is replaced by the current millisecond time, and that one value fills the
     * taken date (milliseconds) and the added and modified dates (seconds).
     */
    public static void insert2(Context context, String fileName, long time, long duration) {
        File file = new File(fileName);
        if (!file.exists()) {
            return;
        }
        if (time <= 0) {
            time = System.currentTimeMillis();
        }

        ContentValues values = new ContentValues();
        file = new File(fileName);
        long dateTaken = time;
        long addedTime = dateTaken <= 0 ? System.currentTimeMillis() : dateTaken;
        values.put(MediaStore.Video.Media.TITLE, file.getName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.DATE_MODIFIED, addedTime / 1000);
        values.put(MediaStore.Video.VideoColumns.DATE_ADDED, addedTime / 1000);
        // From Android 10 MediaStore refuses a path: the row is made from the other columns.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());
        }
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken);
        // Duration is stored only when positive.
        if (duration > 0) {
            values.put(MediaStore.Video.Media.DURATION, duration);
        }

        // The type defaults to video/mp4, and only names ending in "3gp" get video/3gpp. Only the
        // lowercased ending is checked, so no dot is required.
        String name = fileName.toLowerCase();
        String extension = "video/mp4";
        if (name.endsWith("mp4") || name.endsWith("mpeg4")) {
            extension = "video/mp4";
        } else if (name.endsWith("3gp")) {
            extension = "video/3gpp";
        }

        values.put(MediaStore.Video.Media.MIME_TYPE, extension);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
}
