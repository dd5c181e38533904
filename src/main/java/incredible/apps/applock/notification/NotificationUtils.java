/*
 * File helpers for notification icons: write a bitmap as a PNG, and delete a file only if it
 * exists.
 */
package incredible.apps.applock.notification;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NotificationUtils {

    /**
     * Writes the bitmap as a PNG; a null bitmap leaves no file.
     */
    public static void saveImage(File file, Bitmap bitmap) {
        if (bitmap == null) return;
        // Creates the folder first, because FileOutputStream fails when the parent directory is
        // missing.
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public static void delete(File file) {
        if (file.exists()) file.delete();
    }
}
