package incredible.apps.applock.bean;

import incredible.apps.applock.R;
import incredible.apps.applock.util.AppListHelper;

/**
 * An app row of the lock list, or a header row (empty package name) whose desc is its text.
 */
public class AppBean {

    public String mTitle;
    private final String mActivityName;
    private final String mPackageName;
    private boolean mChecked;
    private final boolean mImportant;
    private final int mHeaderText;

    public AppBean(String title, String activityName, String packageName, boolean checked, boolean important, boolean system) {
        mTitle = title;
        mActivityName = activityName;
        mPackageName = packageName;
        mChecked = checked;
        mImportant = important;
        mHeaderText = -1;
    }

    public AppBean(int headerText) {
        mTitle = "";
        mActivityName = null;
        mPackageName = "";
        mImportant = false;
        mHeaderText = headerText;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getActivityName() {
        return mActivityName;
    }

    /**
     * A string resource id: the header text, the package's subtitle, or the plain default.
     */
    public int getDesc() {
        if (mPackageName.length() == 0) return mHeaderText;
        int id = AppListHelper.getMessageId(mPackageName);
        return id != -1 ? id : R.string.lock_subtitle_default;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public boolean isImportant() {
        return mImportant;
    }
}
