/*
 * Holds the applied lock-screen theme: its name, its folder and its parsed config.json. It answers
 * lookups of colours, bitmaps, typefaces and wallpapers from that config, with built-in defaults.
 * init restores the choice saved in the "LOCK_THEME" preferences and reads the screen density.
 * changeTheme saves a new choice, loads it, then broadcasts ACTION_THEME_APPLIED and asks
 * LockService to reload. When no theme is chosen or its config cannot be read, mJson is null, so
 * the top-level colour getters return their defaults and the config-reading getters return null.
 * File names taken from the config are used only when they resolve inside the theme folder.
 */
package incredible.apps.applock.theme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import incredible.apps.applock.service.LockService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class LockThemeUtils implements IThemeKeysConsts{

    private static LockThemeUtils ourInstance = new LockThemeUtils();
    private JSONObject mJson;
    private File baseFile;
    /**
     * Placeholder until init reads the real value from the display metrics.
     */
    private float density = 1.5f;
    /**
     * Theme images are taken as drawn for density 3, so the scale is density / 3: on a density-2
     * screen it is about 0.667, and a 300px image becomes 200px.
     */
    private float scaleBitmap = 1.5f;
    /**
     * Null means the default theme, as isDefaultTheme reports.
     */
    private String currentTheme = null;
    private LockThemeUtils() {

    }

    public static LockThemeUtils getInstance() {
        return ourInstance;
    }

    public String getName() {
        return currentTheme;
    }

    /**
     * Saves first, then reloads the in-memory state, then notifies. Receivers of the broadcast and
     * the reloaded LockService therefore read the new theme from this singleton. reload uses the
     * arguments directly, so it does not wait for apply's asynchronous write.
     */
    public void changeTheme(Context context, String configName, String path) {
        context.getSharedPreferences("LOCK_THEME", Context.MODE_PRIVATE).edit()
                .putString("theme_config_name", configName)
                .putString("theme_config_path", path)
                .apply();
        reload(configName, path);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(ThemeManager.ACTION_THEME_APPLIED));
        LockService.reloadLock(context);
    }

    public boolean isDefaultTheme() {
        return currentTheme == null;
    }

    /**
     * Uses the saved path as the theme folder when it exists; otherwise it uses
     * IncApplock/.themes/<name> on external storage. A missing config.json, or a folder that
     * cannot be created, leaves mJson null so the getters fall back.
     */
    private void reload(String themeName, String themePath) {
        this.currentTheme = themeName;
        if (currentTheme != null) {
            File themesDir = new File(Environment.getExternalStorageDirectory(), "IncApplock/.themes");
            if (!themesDir.exists() && !themesDir.mkdirs()) {
                mJson = null;
                return;
            }
            if (new File(themePath).exists())
                baseFile = new File(themePath);
            else
                baseFile = new File(themesDir, currentTheme);
            File configFile = new File(baseFile, "config.json");
            if (configFile.exists()) {
                readFile(configFile);
            } else {
                mJson = null;
            }
        } else {
            mJson = null;
        }
    }

    /**
     * Must run before bitmaps are requested for scaling to match the screen. For example, density
     * 2.625 gives scaleBitmap 0.875.
     */
    public void init(final Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        scaleBitmap = density / 3f;
        SharedPreferences sharedPreferences = context.getSharedPreferences("LOCK_THEME", Context.MODE_PRIVATE);
        String themeName = sharedPreferences.getString("theme_config_name", null);
        String themePath = sharedPreferences.getString("theme_config_path", null);
        reload(themeName, themePath);
    }

    /**
     * Any read or JSON parse failure leaves mJson null instead of a partial config.
     */
    private void readFile(final File file) {
        // Read before changeTheme reports the new theme, so the lock screens never see the old one.
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            String line = "";
            String text = "";
            while ((line = reader.readLine()) != null) {
                text = text + line + "\n";
            }
            reader.close();
            mJson = new JSONObject(text);
        } catch (IOException ex) {
            mJson = null;
        } catch (JSONException e) {
            e.printStackTrace();
            mJson = null;
        }
    }

    /**
     * Reads from the given object, but returns def whenever no theme config is loaded. mJson is
     * used here only as the "theme active" check.
     */
    public int getIntValue(JSONObject object, String key, int def) {
        if (ourInstance == null || ourInstance.mJson == null) return def;
        return object.optInt(key, def);
    }

    private String getString(String key, String def) {
        if (ourInstance == null || ourInstance.mJson == null) return def;
        return mJson.optString(key, def);
    }

    /**
     * A missing key gives def. A present value goes to Color.parseColor, which accepts forms such
     * as #RRGGBB or #AARRGGBB and throws IllegalArgumentException on anything it cannot parse.
     */
    private int getColorInt(String key, int def) {
        if (ourInstance == null || ourInstance.mJson == null) return def;
        String val = mJson.optString(key, null);
        if (val == null) return def;
        return Color.parseColor(val);
    }

    /**
     * Defaults are ARGB literals; isLight chooses the light-palette default.
     */
    public int getMenuBgColor(boolean isLight) {
        return getColorInt("menu_bg_color", isLight ? 0xfff8f8f8 : 0xff04071d);
    }

    public int getMenuColor(boolean isLight) {
        return getColorInt("overflow_color", isLight ? Color.WHITE : 0xff04071d);
    }

    public int getLockTopBarColor() {
        return getColorInt("top_bar_color", 0xfffff857);
    }

    public int getLockBottomBarColor() {
        return getColorInt("bottom_bar_color", 0xff04071d);
    }

    public int getMenuTextColor(boolean isLight) {
        return getColorInt("menu_text_color", isLight ? 0xff1976d2 : 0xfffff857);
    }

    public int getLockActionBarColor() {
        return getColorInt("action_bar_color", 0xfffff857);
    }

    public int getLockWindowColor() {
        return getColorInt("window_background", 0xff04071d);
    }


    public int getLockNameTextColor() {
        return getColorInt("appname_text_color", 0xff04071d);
    }

    /**
     * Returns the "style_pattern" sub-object, or null when no config is loaded or the key is
     * absent.
     */
    public JSONObject getPatternJSON() {
        if (ourInstance == null || ourInstance.mJson == null) return null;
        return mJson.optJSONObject("style_pattern");
    }

    public JSONObject getPasscodeJSON() {
        if (ourInstance == null || ourInstance.mJson == null) return null;
        return mJson.optJSONObject("style_passcode");
    }


    /**
     * Unlike the private overload, this does not check whether a theme is active; object must not
     * be null.
     */
    public int getColorInt(JSONObject object, String key, int def) {
        String val = object.optString(key, null);
        if (val == null) return def;
        return Color.parseColor(val);
    }

    /**
     * def is returned only when the file is missing or outside the theme folder. If the file
     * exists but does not decode, the result is null. At density 3 the decoded bitmap is returned
     * unscaled.
     */
    public Bitmap getBitmapFor(String key, Bitmap def) {
        File file = resolveThemeFile(key);
        if (file != null && file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (density == 3f) return bitmap;
            return getResizedBitmap(bitmap);
        }
        return def;
    }

    public int getCenterTextColor(int def) {
        return getColorInt("lock_center_textcolor", def);
    }

    public int getFingerTextColor(boolean isLight) {
        return getColorInt("hint_finger_print", isLight ? 0xff1976d2 : 0xfffff857);
    }

    /**
     * The image name comes from the config's "finger_print_image" key and is resolved and scaled
     * like getBitmapFor.
     */
    public Bitmap getFingerPrintBitmap() {
        if (mJson == null) return null;
        String key = mJson.optString("finger_print_image", null);
        if (key == null) return null;
        File file = resolveThemeFile(key);
        if (file != null && file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (density == 3f) return bitmap;
            return getResizedBitmap(bitmap);
        }
        return null;
    }

    public Bitmap getBitmapFor(String key) {
        if (key == null) return null;
        File file = resolveThemeFile(key);
        if (file != null && file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (density == 3f) return bitmap;
            return getResizedBitmap(bitmap);
        }
        return null;
    }

    /**
     * Recycles bm, so the caller must use only the returned bitmap. For example, 120x80 at scale
     * 0.5 gives 60x40; the int casts truncate fractions.
     */
    private Bitmap getResizedBitmap(Bitmap bm) {
        if (bm == null || bm.isRecycled()) return null;
        int width = bm.getWidth();
        int height = bm.getHeight();

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, (int) (width * scaleBitmap), (int) (height * scaleBitmap), true);
        bm.recycle();
        return resizedBitmap;
    }

    private Typeface getTypeFace(String key) {
        File file = resolveThemeFile(key);
        if (file != null && file.exists())
            return Typeface.createFromFile(file);
        return null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and the target must start with the base
     * path plus a separator. With base /s/IncApplock/.themes/t, "img/a.png" is accepted, but
     * "../other/a.png" (which resolves to .themes/other/a.png) is rejected, as is the folder
     * itself. An IOException also gives null.
     */
    private File resolveThemeFile(String key) {
        if (key == null || baseFile == null) return null;
        File file = new File(baseFile, key);
        try {
            String base = baseFile.getCanonicalPath();
            String target = file.getCanonicalPath();
            if (target.startsWith(base + File.separator)) return file;
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * passcode must not be null; a missing "passcode_typeface" key gives a null key, which
     * resolveThemeFile turns into null.
     */
    public Typeface getPasscodeTypeFace(JSONObject passcode) {
        return getTypeFace(passcode.optString("passcode_typeface", null));
    }

    public Typeface getAppNameTypeFace() {
        if (mJson == null) return null;
        String key = mJson.optString("appname_text_font", null);
        if (key == null) return null;
        return getTypeFace(key);
    }

    public Typeface getPasscodeHintTypeFace(JSONObject hint) {
        String key = hint.optString("passcode_hint_typeface", null);
        if (key == null) return null;
        return getTypeFace(key);
    }

    public Typeface getPatternHintTypeFace(JSONObject hint) {
        String key = hint.optString("pattern_hint_typeface", null);
        if (key == null) return null;
        return getTypeFace(key);
    }

    /**
     * The "wallpaper" file from the config, or null when it is unset, outside the theme folder or
     * absent.
     */
    public File getWallpaperPath() {
        if (mJson == null) return null;
        String key = mJson.optString("wallpaper", null);
        if (key != null) {
            File file = resolveThemeFile(key);
            if (file != null && file.exists()) return file;
        }
        return null;
    }

    public File getWallpaperPathLand() {
        if (mJson == null) return null;
        String key = mJson.optString("wallpaper_land", null);
        if (key != null) {
            File file = resolveThemeFile(key);
            if (file != null && file.exists()) return file;
        }
        return null;
    }
}
