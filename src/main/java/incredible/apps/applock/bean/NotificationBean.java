package incredible.apps.applock.bean;

import android.content.Context;

import java.io.File;

/**
 * A stored notification of a locked app. _id is the notification's key; its icon is kept in
 * getFile().
 */
public class NotificationBean {

    public String _id;
    public String packageName;
    public String title;
    public String text;
    public long time;

    public File getFile(Context context) {
        return new File(new File(context.getFilesDir(), "notifications"), _id.replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
    }
}
