/*
 * Opens notifications.db and creates the notifications table on first use. TABLE is shared with
 * NotifDbUtil.
 */
package incredible.apps.applock.notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table of locked notifications; NotifDbUtil reads and writes it.
 */
public class NotificationDbHelper extends SQLiteOpenHelper {

    static final String TABLE = "notifications";

    public NotificationDbHelper(Context context) {
        super(context.getApplicationContext(), "notifications.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id holds the notification's text key as the primary key, so a second row with the same
        // key cannot be inserted.
        db.execSQL("CREATE TABLE " + TABLE + " (_id TEXT PRIMARY KEY, package TEXT, title TEXT, text TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
