/*
 * Keeps two JSON files in a hidden downloads folder on external storage: one holds the last theme
 * catalogue text as received, and the other maps each theme id to a record of its download status,
 * version and install path. The catalogue file is written and read whole. Each change to the
 * status file reads it, parses it, changes one entry and rewrites the whole file under a shared
 * lock, so one update does not drop another's change. cacheLocalTheme needs init to have set
 * localThemeFile first; the status methods call init themselves when the downloads file is
 * missing.
 */
package incredible.apps.applock.theme;

import android.os.Environment;

import incredible.apps.applock.bean.LocalThemeBean;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalThemeManager {

    /**
     * The id-keyed status file; once it exists on disk, init returns early and keeps the current
     * handles.
     */
    private File localDownloadsFile;
    private File localThemeFile;
    private static final LocalThemeManager ourInstance = new LocalThemeManager();
    /**
     * Static lock around each read-modify-write of the status file, taken inside the
     * instance-synchronized methods.
     */
    private static Object mLock=new Object();
    private LocalThemeManager() {
    }

    public static LocalThemeManager getInstance() {
        return ourInstance;
    }

    public void init() {
        if(localDownloadsFile!=null&&localDownloadsFile.exists())return;
        File downloadsDir=new File(Environment.getExternalStorageDirectory(),"IncApplock"+File.separator+".downloads");
        // The mkdirs result is not checked; if the folder cannot be made, later writes fail inside
        // writeToFile and are only printed.
        if(!downloadsDir.exists())downloadsDir.mkdirs();
        localDownloadsFile=new File(downloadsDir,"downloads.json");
        localThemeFile=new File(downloadsDir,"themes.json");
    }

    public void cacheLocalTheme(String json) {
        writeToFile(localThemeFile,json);
    }

    public String readCacheTheme() {
        if(localThemeFile==null||!localThemeFile.exists())return null;
        try {
            return readFromFile(localThemeFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Marks a theme as downloading. A new id gets a full record built by LocalThemeBean; an
     * existing id only has its status changed, so its stored path and version are kept.
     */
    synchronized void addThemeToLocal(String id, String url, int version) {
        synchronized (mLock) {
            String jsonArray = readLocalFile();
            JSONObject json = null;
            JSONObject object = null;
            try {
                LocalThemeBean localThemeBean = new LocalThemeBean(id, url, version);
                localThemeBean.setStatus(LocalThemeBean.STATUS_DOWNLOADING);
                json = localThemeBean.getJSON();
                // readLocalFile yields "{}" for a missing or unreadable file, so the first call
                // starts from an empty object.
                object = new JSONObject(jsonArray);
                JSONObject existing = object.optJSONObject(id);
                if (existing == null) {
                    object.put(id, json);
                } else {
                    existing.put("status", LocalThemeBean.STATUS_DOWNLOADING);
                    object.put(id, existing);
                }
            } catch (JSONException e) {
                // An unreadable file starts again with this entry alone.
                try {
                    object = new JSONObject().put(id, json);
                } catch (JSONException ignored) {
                }
            }
            try {
                // Indented by 4 spaces; the NullPointerException catch covers object still being
                // null if the fallback put failed.
                writeToFile(localDownloadsFile, object.toString(4));
            } catch (JSONException | NullPointerException ignored) {
            }
        }
    }


    /**
     * Returns false, without writing, when the file does not parse or has no entry for id. True
     * means the rewrite was attempted, because writeToFile does not report I/O failures.
     */
    synchronized boolean updateThemeStatus(String id, int status) {
        synchronized (mLock) {
            String jsonArray = readLocalFile();
            JSONObject json = null;
            try {
                json = new JSONObject(jsonArray);
                JSONObject existing = json.optJSONObject(id);
                //No entry for this theme
                if (existing == null) return false;
                existing.put("status", status);
                json.put(id, existing);
            } catch (JSONException e) {
                return false;
            }
            try {
                writeToFile(localDownloadsFile, json.toString(4));
            } catch (JSONException | NullPointerException ignored) {
                return false;
            }
            return true;
        }
    }

    /**
     * Records a finished install: the status becomes installed and the absolute folder path is
     * stored, which is the path getAllList later checks on disk.
     */
    synchronized boolean updatePath(String id, File path) {
        synchronized (mLock) {
            String jsonArray = readLocalFile();
            JSONObject json = null;
            try {
                json = new JSONObject(jsonArray);
                JSONObject existing = json.optJSONObject(id);
                if (existing == null) return false;
                existing.put("status", LocalThemeBean.STATUS_INSTALLED);
                existing.put("path", path.getAbsolutePath());
                json.put(id, existing);
            } catch (JSONException e) {
                return false;
            }
            try {
                // Re-runs init before writing so the downloads folder and file handles are set up
                // for writeToFile.
                init();
                writeToFile(localDownloadsFile, json.toString(4));
            } catch (JSONException | NullPointerException ignored) {
                return false;
            }
            return true;
        }
    }

    /**
     * Lists only records whose "path" exists on disk. A record with no path gives new File(""),
     * which does not exist, so records that are still downloading or were reset are skipped.
     */
    synchronized List<LocalThemeBean> getAllList() {
        List<LocalThemeBean> list = new ArrayList<>();
        synchronized (mLock) {
            String jsonArray = readLocalFile();
            try {
                JSONObject json = new JSONObject(jsonArray);
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // A value that is not an object makes object null. The exception that follows
                    // is caught by the generic catch, which ends the scan but keeps the entries
                    // already added.
                    JSONObject object = json.optJSONObject(key);
                    File path = new File(object.optString("path"));
                    if (!path.exists()) continue;
                    list.add(new LocalThemeBean(object, key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reverses the order in which the keys were iterated. Lists of zero or one entry are
            // left as they are.
            if (list.size() > 1) Collections.reverse(list);
        }
        return list;
    }

    /**
     * Never returns null: a missing file, a null read or an IOException all give "{}", so callers
     * can parse the result directly. When the file is missing it also calls init so a later write
     * has a target.
     */
    private synchronized String readLocalFile() {
        String jsonArray = "{}";
        if (localDownloadsFile == null || !localDownloadsFile.exists()) {
            init();
            return jsonArray;
        }
        try {
            jsonArray = readFromFile(localDownloadsFile);
            if (jsonArray == null) {
                return "{}";
            }
        } catch (IOException e) {
            return "{}";
        }
        return jsonArray;
    }

    /**
     * Encodes text as UTF-8 and overwrites the whole file. IOExceptions are printed, not thrown.
     */
    private void writeToFile(File file, String text) {
        OutputStream os = null;
        try {
            InputStream is = new ByteArrayInputStream(text.getBytes("UTF-8"));
            os = new FileOutputStream(file);
            // For a ByteArrayInputStream, available() is the full remaining length, so a single
            // read copies every byte.
            byte[] data = new byte[is.available()];
            is.read(data);
            os.write(data);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) os.close();
            } catch (IOException ignored) {
            }
        }
    }


    /**
     * Reads line by line and appends '\n' after each line, so a non-empty file comes back ending
     * in a newline. Returns null when the file does not exist.
     */
    private String readFromFile(File file) throws IOException {
        if (file.exists()) {
            StringBuilder text = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line).append('\n');
                }
            } finally {
                br.close();
            }
            return text.toString();
        }
        return null;
    }

}
