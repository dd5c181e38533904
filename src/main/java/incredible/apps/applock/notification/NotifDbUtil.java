/*
 * Static access to stored notifications in NotificationDbHelper's table, reached through the
 * database handles of NotificationHandler's singleton. values maps a bean to columns for insert
 * and update. query builds beans back from rows, newest first, for both the lookup by id and the
 * full list. Rows are keyed by the bean's _id string.
 */
package incredible.apps.applock.notification;

import android.content.ContentValues;
import android.database.Cursor;

import incredible.apps.applock.bean.NotificationBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of NotificationDbHelper's table, through NotificationHandler's databases.
 */
public class NotifDbUtil {

    private static final String TABLE = NotificationDbHelper.TABLE;
    /**
     * The order of these names must match the cursor indexes used in query.
     */
    private static final String[] COLUMNS = {"_id", "package", "title", "text", "time"};

    private static ContentValues values(NotificationBean bean) {
        ContentValues values = new ContentValues();
        values.put("_id", bean._id);
        values.put("package", bean.packageName);
        values.put("title", bean.title);
        values.put("text", bean.text);
        values.put("time", bean.time);
        return values;
    }

    private static List<NotificationBean> query(String selection, String[] args) {
        List<NotificationBean> list = new ArrayList<>();
        // Sorted by time, newest first. _id is the primary key, so a selection by id matches at
        // most one row.
        Cursor c = NotificationHandler.getInstance().getReadableDb().query(TABLE, COLUMNS, selection, args, null, null, "time DESC");
        try {
            while (c.moveToNext()) {
                NotificationBean bean = new NotificationBean();
                bean._id = c.getString(0);
                bean.packageName = c.getString(1);
                bean.title = c.getString(2);
                bean.text = c.getString(3);
                bean.time = c.getLong(4);
                list.add(bean);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public static void insertNotification(NotificationBean bean) {
        // The insert result is ignored. SQLiteDatabase.insert returns -1 on a duplicate _id
        // instead of throwing, so the existing row stays as it was.
        NotificationHandler.getInstance().getWritableDb().insert(TABLE, null, values(bean));
    }

    public static void updateNotification(NotificationBean bean) {
        // Rewrites every column of the row with this _id. If no such row exists, nothing changes.
        NotificationHandler.getInstance().getWritableDb().update(TABLE, values(bean), "_id = ?", new String[]{bean._id});
    }

    public static NotificationBean getNotificationById(String id) {
        List<NotificationBean> list = query("_id = ?", new String[]{id});
        // Returns null when no row has this id.
        return list.isEmpty() ? null : list.get(0);
    }

    public static List<NotificationBean> getAllNotification() {
        return query(null, null);
    }

    public static void deleteNotificationById(String id) {
        NotificationHandler.getInstance().getWritableDb().delete(TABLE, "_id = ?", new String[]{id});
    }

    public static void clearNotifications() {
        NotificationHandler.getInstance().getWritableDb().delete(TABLE, null, null);
    }
}
