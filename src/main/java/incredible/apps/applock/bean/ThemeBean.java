/*
 * Holds one theme from the store catalogue, parsed from its JSON entry. The installed, downloading
 * and local path fields start empty and are set by callers afterwards. There are three
 * constructors: a full catalogue entry, a bare id, name and thumbnail, and a header row that
 * carries a category name in name.
 */
package incredible.apps.applock.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A theme of the store catalogue, or a category header when built with (id, category).
 */
public class ThemeBean implements Serializable {
    private final long id;
    private final String name;
    private String thumbUrl;
    private String url;
    private int version;
    private boolean pro;
    private String productKey;
    private boolean header;
    private final List<String> categories = new ArrayList<>();
    private final List<String> showIn = new ArrayList<>();
    private boolean installed;
    private boolean downloading;
    private String localPath;
    private int localVersion;

    public ThemeBean(JSONObject json) throws JSONException {
        // id and name are required. getLong and getString throw JSONException when either is
        // absent, so a malformed entry fails the whole constructor. Every other field has a
        // default: version 1, pro false, null thumb, url and product key, and empty lists.
        id = json.getLong("id");
        name = json.getString("name");
        thumbUrl = json.optString("thumb", null);
        url = json.optString("url", null);
        version = json.optInt("version", 1);
        pro = json.optBoolean("pro", false);
        productKey = json.optString("product_key", null);
        addAll(categories, json.optJSONArray("categories"));
        addAll(showIn, json.optJSONArray("show_in"));
    }

    public ThemeBean(long id, String name, String thumbUrl) {
        this.id = id;
        this.name = name;
        this.thumbUrl = thumbUrl;
    }

    /**
     * A header row has no url or thumbnail, version 0 and empty lists; isHeader is the only way to
     * tell it apart.
     */
    public ThemeBean(long id, String category) {
        this.id = id;
        this.name = category;
        this.header = true;
    }

    /**
     * Copies each element as a string. A missing array leaves the list empty, and any existing
     * entries stay in place.
     */
    private static void addAll(List<String> list, JSONArray array) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getVersion() {
        return version;
    }

    public String getProductKey() {
        return productKey;
    }

    /**
     * Returns the bean's own list, so a caller's changes show up in the bean.
     */
    public List<String> getShowIn() {
        return showIn;
    }

    public List<String> getCategories() {
        return categories;
    }

    public boolean isPro() {
        return pro;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setLocalVersion(int localVersion) {
        this.localVersion = localVersion;
    }
}
