/*
 * Wraps one private SharedPreferences file named by the caller. Writes use apply, so they show in
 * memory at once and reach disk in the background. Instances with the same name in one process
 * read the same data.
 */
package incredible.apps.applock.multi_preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named preference store shared by the screens and the services of the app's process.
 */
public class MultiPreferences {

    private final SharedPreferences mPreferences;

    public MultiPreferences(String name, Context context) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Removes every key in this named file.
     */
    public void clearPreferences() {
        mPreferences.edit().clear().apply();
    }
}
