/*
 * Each call records the theme, broadcasts the start and enqueues one asynchronous OkHttp request.
 * Its callback runs off the main thread. A successful response is unzipped into a per-theme
 * folder, and that folder's path is stored and broadcast. A network error, a non-2xx status or an
 * I/O error while extracting all end in failed(), which removes the folder, resets the stored
 * status and broadcasts the error.
 */
package incredible.apps.applock.theme;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import incredible.apps.applock.bean.LocalThemeBean;
import incredible.apps.applock.bean.ThemeBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a theme package (a zip) into the themes folder LockThemeUtils reads, records it in
 * LocalThemeManager and reports DOWNLOAD_STARTED, DOWNLOAD_COMPLETED or DOWNLOAD_FAILED.
 */
public class ThemeDownloader {
    /**
     * One shared client lets every download reuse the same connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static void download(Context context, ThemeBean theme) {
        final LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(context.getApplicationContext());
        final long id = theme.getId();
        final String key = String.valueOf(id);
        // Theme id 42 gives IncApplock/.themes/42 under external storage.
        final File dir = new File(Environment.getExternalStorageDirectory(), "IncApplock/.themes" + File.separator + key);
        // The entry exists before the request starts, which is why failed() only has to reset its
        // status.
        LocalThemeManager.getInstance().addThemeToLocal(key, theme.getUrl(), theme.getVersion());
        broadcast.sendBroadcast(new Intent(ThemeManager.ACTION_THEME_STARTED).putExtra(ThemeManager.EXTRA_THEMEID, id));
        client.newCall(new Request.Builder().url(theme.getUrl()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Throwing sends an error status down the same failure path as a read error.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    unzip(response.body().byteStream(), dir);
                    LocalThemeManager.getInstance().updatePath(key, dir);
                    broadcast.sendBroadcast(new Intent(ThemeManager.ACTION_THEME_COMPLETED)
                            .putExtra(ThemeManager.EXTRA_THEMEID, id)
                            .putExtra(ThemeManager.EXTRA_THEME_PATH, dir.getAbsolutePath()));
                } catch (IOException e) {
                    failed();
                } finally {
                    // Closing the response releases the connection on success and on failure
                    // alike.
                    response.close();
                }
            }

            private void failed() {
                deleteDir(dir);
                LocalThemeManager.getInstance().updateThemeStatus(key, LocalThemeBean.STATUS_NONE);
                broadcast.sendBroadcast(new Intent(ThemeManager.ACTION_THEME_ERROR).putExtra(ThemeManager.EXTRA_THEMEID, id));
            }
        });
    }

    private static void unzip(InputStream in, File dir) throws IOException {
        // Clearing first keeps files from an earlier copy of the same theme out of the new one;
        // mkdirs then returns false if the folder could not be made.
        deleteDir(dir);
        if (!dir.mkdirs()) throw new IOException("Cannot create " + dir);
        ZipInputStream zip = new ZipInputStream(in);
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Archives need not list a file's folders as entries of their own, so the parents
                // are created for each file.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    while ((n = zip.read(buffer)) > 0) out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Works depth first, deleting children before their folder because a non-empty folder cannot
     * be deleted; listFiles returns null for a plain or missing file, which ends the recursion.
     */
    private static void deleteDir(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File c : children) deleteDir(c);
        file.delete();
    }
}
