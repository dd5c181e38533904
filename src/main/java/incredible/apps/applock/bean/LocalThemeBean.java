/*
 * Round-trips one downloaded theme's record through JSON. The JSONObject constructor reads back
 * what getJSON writes, while the key is held outside the object. status takes one of the three
 * STATUS constants.
 */
package incredible.apps.applock.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One downloaded theme as recorded in the local downloads file, keyed by theme id.
 */
public class LocalThemeBean {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_INSTALLED = 2;

    public String key;
    public int status;
    public String path;
    public int version;
    private String url;

    public LocalThemeBean(String id, String url, int version) {
        this.key = id;
        this.url = url;
        this.version = version;
    }

    public LocalThemeBean(JSONObject json, String key) {
        this.key = key;
        status = json.optInt("status", STATUS_NONE);
        // A missing path or url reads as null, and a missing version reads as 0.
        path = json.optString("path", null);
        version = json.optInt("version");
        url = json.optString("url", null);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public JSONObject getJSON() throws JSONException {
        // JSONObject.put with a null value removes the key, so a null url or path is left out of
        // the object and reads back as null.
        return new JSONObject().put("url", url).put("status", status).put("version", version).put("path", path);
    }
}
