/*
 * SQLite store for Intruder records, kept in a single table of intruders.db. Rows are written from
 * an Intruder's fields and read back newest first. Records are removed by picture path, and the
 * matching picture file is deleted from disk along with the row. Each method asks SQLiteOpenHelper
 * for the database, which opens it and creates the table on first use.
 */
package incredible.apps.applock.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import incredible.apps.applock.bean.Intruder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Intruder records; a record's picture file is deleted with it.
 */
public class IntruderHelper extends SQLiteOpenHelper {

    private static final String TABLE = "intruder";

    public IntruderHelper(Context context) {
        // Uses the application context so the helper does not hold on to an activity. The schema
        // version is 1.
        super(context.getApplicationContext(), "intruders.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is generated but never read back; rows are matched by pic_path instead.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, package TEXT, activity TEXT, pass_type INTEGER, pic_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns true when insert gave a row id; -1 means the insert failed.
     */
    public boolean addLookMyPrivate(Intruder intruder) {
        ContentValues values = new ContentValues();
        values.put("time", intruder.getTime());
        values.put("package", intruder.getPackageName());
        values.put("activity", intruder.getActivity());
        values.put("pass_type", intruder.getPassType());
        values.put("pic_path", intruder.getPicPath());
        return getWritableDatabase().insert(TABLE, null, values) != -1;
    }

    public List<Intruder> getAllLookMyPrivates() {
        List<Intruder> list = new ArrayList<>();
        // The order of these columns must match the cursor indexes 0 to 4 below.
        Cursor c = getReadableDatabase().query(TABLE, new String[]{"time", "package", "activity", "pass_type", "pic_path"},
                null, null, null, null, "time DESC");
        try {
            while (c.moveToNext()) {
                Intruder intruder = new Intruder();
                intruder.setTime(c.getLong(0));
                intruder.setPackageName(c.getString(1));
                intruder.setActivity(c.getString(2));
                intruder.setPassType(c.getInt(3));
                intruder.setPicPath(c.getString(4));
                list.add(intruder);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public boolean removeLookMyPrivate(Intruder intruder) {
        // Deletes every row with this picture path. The file is deleted only when at least one row
        // went, so a record that is already gone leaves its file alone.
        boolean removed = getWritableDatabase().delete(TABLE, "pic_path = ?", new String[]{intruder.getPicPath()}) > 0;
        if (removed) new File(intruder.getPicPath()).delete();
        return removed;
    }

    /**
     * Deletes the files of the current rows first, then every row. Returns true whether or not any
     * single file deletion succeeded.
     */
    public boolean clearLookMyPrivate() {
        for (Intruder intruder : getAllLookMyPrivates()) {
            new File(intruder.getPicPath()).delete();
        }
        getWritableDatabase().delete(TABLE, null, null);
        return true;
    }
}
