/*
 * Serializable record of one wrong unlock attempt. It is filled through setters, and
 * IntruderHelper stores each field in a column of the same meaning. picPath doubles as the key
 * that IntruderHelper deletes records by.
 */
package incredible.apps.applock.bean;

import java.io.Serializable;

/**
 * One wrong entry caught on camera: when, in which app and lock type, and the picture file.
 */
public class Intruder implements Serializable {

    /**
     * Saved in the "time" column; IntruderHelper lists records newest first by this value.
     */
    private long time;
    private String packageName;
    private String activity;
    private int passType;
    private String picPath;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public int getPassType() {
        return passType;
    }

    public void setPassType(int passType) {
        this.passType = passType;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }
}
