/*
 * Keeps posted notifications for the app lock in one shared instance: an in-memory map from
 * notification id to the system Notification, plus a database helper and a list of listeners.
 * initNotificationHandler must run first, because add, clearAll and the database getters use the
 * stored context and helper. add, deleteNotification and clearAll do their map, file and database
 * work on an AsyncTask background thread. Each then tells every registered listener in
 * onPostExecute, so callbacks arrive only after that work has finished.
 */
package incredible.apps.applock.notification;

import android.app.Notification;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import incredible.apps.applock.bean.NotificationBean;
import incredible.apps.applock.util.AppIconLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class NotificationHandler {
    private static NotificationHandler _instance = new NotificationHandler();
    /**
     * Wrapped as synchronized because the background tasks change this map while getNotification
     * may read it from another thread.
     */
    private Map<String, Notification> map = Collections.synchronizedMap(new HashMap<String, Notification>());
    private ArrayList<Listener> listeners = new ArrayList<>();
    private NotificationDbHelper mNotificationDbHelper;
    private static Context mContext;

    /**
     * Keeps the application context, not the given one, so the shared instance does not hold a
     * short-lived component such as an Activity.
     */
    public static void initNotificationHandler(Context context) {
        mContext = context.getApplicationContext();
        _instance.mNotificationDbHelper = new NotificationDbHelper(mContext);
    }

    public static NotificationHandler getInstance() {
        return _instance;
    }

    private void notifyAnimate(NotificationBean bean) {
        for (Listener listener : listeners)
            listener.notifyAnimate(bean);
    }

    private void notifyDefault(NotificationBean bean) {
        for (Listener listener : listeners)
            listener.notifyDefault(bean);
    }

    private void onCleared() {
        for (Listener listener : listeners)
            listener.onNotificationCleared();
    }

    public Notification getNotification(String hash) {
        return map.get(hash);
    }

    private NotificationHandler() {

    }

    /**
     * A listener already in the list is ignored, so each one gets every event only once.
     */
    public void setListener(Listener listener) {
        if (listeners.contains(listener)) return;
        listeners.add(listener);
    }

    /**
     * The Notification is dropped from the map and its row removed by id; listeners get
     * notifyDefault only after both steps are done.
     */
    public void deleteNotification(final NotificationBean bean) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                map.remove(bean._id);
                NotifDbUtil.deleteNotificationById(bean._id);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                notifyDefault(bean);
            }
        }.execute();
    }

    public void add(final NotificationBean bean, final Notification n) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                map.put(bean._id, n);
                // When the notification has no large icon, the app's own icon is saved to the
                // bean's file instead.
                Bitmap largeIcon = n.largeIcon;
                if (largeIcon == null) {
                    largeIcon = AppIconLoader.getBitmapByPackageName(mContext, bean.packageName);
                }
                NotificationUtils.saveImage(bean.getFile(mContext), largeIcon);
                // Looking up the id first makes a repeated add with the same id update the row
                // rather than insert a second one.
                if (NotifDbUtil.getNotificationById(bean._id) == null)
                    NotifDbUtil.insertNotification(bean);
                else
                    NotifDbUtil.updateNotification(bean);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                notifyAnimate(bean);
            }
        }.execute();
    }

    public void remove(Listener l) {
        listeners.remove(l);
    }

    public SQLiteDatabase getWritableDb() {
        return mNotificationDbHelper.getWritableDatabase();
    }

    public SQLiteDatabase getReadableDb() {
        return mNotificationDbHelper.getReadableDatabase();
    }

    /**
     * Every row is read before the table is cleared, since the rows supply the image files that
     * must be deleted.
     */
    public void clearAll() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                map.clear();
                for (NotificationBean notificationBean : NotifDbUtil.getAllNotification()) {
                    NotificationUtils.delete(notificationBean.getFile(mContext));
                }
                NotifDbUtil.clearNotifications();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onCleared();
            }
        }.execute();
    }

    public interface Listener {
        void notifyAnimate(NotificationBean bean);

        void notifyDefault(NotificationBean bean);

        void onNotificationCleared();
    }

}
