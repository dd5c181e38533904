/*
 * Builds the lists of launchable apps offered for locking and answers small lookups used elsewhere
 * in the app. loadRecommendedList, loadAppsList and getSortedApps all sort with the shared
 * comparator, so the notification pseudo-entry leads, flagged packages come next and the rest
 * follow by title. loadAppsList and getSortedApps then insert header beans before each group. In
 * loadAppsList, lock state comes from the semicolon-separated package string kept by
 * PreferenceSettings, and importance comes from checkImportance. isNotificationEnabled and
 * isPackageAccessPermitted query secure settings and the app-ops service for this app's own
 * package.
 */
package incredible.apps.applock.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import incredible.apps.applock.R;
import incredible.apps.applock.bean.AppBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton that builds the app lists shown for locking. All ordering goes through mComparator, and
 * subtitles come from the static package map.
 */
public class AppListHelper {
    /**
     * Created eagerly in the static block, so getInstance never returns null and needs no locking.
     */
    private static AppListHelper _instance;
    private static Comparator<AppBean> mComparator;
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
    /**
     * Maps a package name to a string resource id for the lock screen subtitle; it is filled once
     * in the static block and afterwards only read through getMessageId.
     */
    private static Map<String , Integer> list;

    static {
        _instance = new AppListHelper();
        mComparator = new Comparator<AppBean>() {
            public int compare(AppBean bean1, AppBean bean2) {
                // The "privacy_notification" pseudo-package is tested before importance, so it
                // sorts ahead of every other entry, including the important ones.
                if (bean1.getPackageName().equals("privacy_notification"))
                    return -1;
                else if (bean2.getPackageName().equals("privacy_notification"))
                    return 1;

                // Among the remaining beans, the important ones sort before the unimportant ones.
                if (bean1.isImportant() && !bean2.isImportant())
                    return -1;
                else if (!bean1.isImportant() && bean2.isImportant())
                    return 1;

                // Ties fall back to case-insensitive title order in the default locale; for
                // example "beta" against "Alpha" compares "alpha" with "beta", so Alpha comes
                // first.
                return bean1.mTitle.toLowerCase(Locale.getDefault()).compareTo(bean2.mTitle.toLowerCase(Locale.getDefault()));
            }
        };

        // Lock screen subtitle per package
        list = new HashMap<>();
        list.clear();

        //mms ( message )
        list.put("com.jb.gosms", R.string.lock_subtitle_message );

        // sns
        list.put("com.viber.voip", R.string.lock_subtitle_chat);
        list.put("kik.android", R.string.lock_subtitle_chat);
        list.put("com.tencent.mm", R.string.lock_subtitle_chat);
        list.put("com.whatsapp", R.string.lock_subtitle_chat);
        list.put("com.tencent.mtt", R.string.lock_subtitle_chat);
        list.put("com.tencent.mobileqq", R.string.lock_subtitle_chat);
        list.put("jp.naver.line.android", R.string.lock_subtitle_chat);
        list.put("com.instagram.android", R.string.lock_subtitle_facebook);

        //facebook
        list.put("com.facebook.orca", R.string.lock_subtitle_message );
        list.put("com.facebook.katana", R.string.lock_subtitle_facebook);
        list.put("com.facebook.lite", R.string.lock_subtitle_facebook);

        list.put("com.android.mms", R.string.lock_subtitle_message);
        list.put("com.android.settings", R.string.lock_subtitle_setting);
        list.put("com.android.vending", R.string.lock_subtitle_market);
        list.put("com.sec.android.gallery3d", R.string.lock_subtitle_gallery);
        list.put("com.android.gallery3d", R.string.lock_subtitle_gallery);
        list.put("com.android.contacts", R.string.lock_subtitle_contact);
        list.put("com.cooliris.media", R.string.lock_subtitle_gallery);
        list.put("com.android.phone", R.string.lock_subtitle_phone);
        list.put("com.android.packageinstaller", R.string.lock_subtitle_market);
        list.put("com.google.android.packageinstaller", R.string.lock_subtitle_market);
        list.put("com.sgiggle.production", R.string.lock_subtitle_chat);
        list.put("com.snapchat.android", R.string.lock_subtitle_chat);
        list.put("com.mico", R.string.lock_subtitle_chat);
        list.put("com.unearby.sayhi", R.string.lock_subtitle_chat);
        list.put("com.unii.fling", R.string.lock_subtitle_chat);
        list.put("com.nimbuzz", R.string.lock_subtitle_chat);
        list.put("com.futurebits.instamessage.free", R.string.lock_subtitle_chat);
        list.put("com.askfm", R.string.lock_subtitle_chat);
        list.put("com.tumblr", R.string.lock_subtitle_chat);
        list.put("com.jnj.mocospace.android", R.string.lock_subtitle_chat);
        list.put("co.vine.android", R.string.lock_subtitle_chat);
        list.put("com.quoord.tapatalkpro.activity", R.string.lock_subtitle_chat);
        list.put("com.jaumo", R.string.lock_subtitle_chat);
        list.put("getInstance.veems", R.string.lock_subtitle_chat);
        list.put("com.gogii.textplus", R.string.lock_subtitle_chat);
        list.put("com.waplog.social", R.string.lock_subtitle_chat);
        list.put("com.android.systemui", R.string.lock_subtitle_recent);
        list.put("com.flayvr.flayvr", R.string.lock_subtitle_gallery);
        list.put("com.ikm.my.persnl.gallery", R.string.lock_subtitle_gallery);
        list.put("com.vyom.gallery", R.string.lock_subtitle_gallery);
        list.put("com.alensw.PicFolder", R.string.lock_subtitle_gallery);
        list.put("com.badpigsoftware.advanced.gallery", R.string.lock_subtitle_gallery);
        list.put("com.alensw.PicFolder", R.string.lock_subtitle_gallery);
        list.put("com.htc.album", R.string.lock_subtitle_gallery);
        list.put("com.omichsoft.gallery", R.string.lock_subtitle_gallery);
        list.put("com.motorola.MotGallery2", R.string.lock_subtitle_gallery);
        list.put("com.asus.gallery", R.string.lock_subtitle_gallery);
        list.put("com.twitter.android", R.string.lock_subtitle_feed);
        list.put("com.mxtech.videoplayer.ad", R.string.lock_subtitle_video);
        list.put("com.mxtech.videoplayer.beta", R.string.lock_subtitle_video);
        list.put("com.mxtech.videoplayer.pro", R.string.lock_subtitle_video);
        list.put("org.videolan.vlc", R.string.lock_subtitle_video);
        list.put("com.imo.android.imoim", R.string.lock_subtitle_message);
        list.put("com.imo.android.imoimbeta", R.string.lock_subtitle_message);
        list.put("com.google.android.talk", R.string.lock_subtitle_message);
        list.put("com.unearby.sayhi", R.string.lock_subtitle_chat);
        list.put("com.icq.mobile.client", R.string.lock_subtitle_chat);
        list.put("org.telegram.messenger", R.string.lock_subtitle_chat);
        list.put("com.bsb.hike", R.string.lock_subtitle_chat);
        list.put("com.google.android.apps.fireball", R.string.lock_subtitle_chat);
        list.put("com.google.android.apps.tachyon", R.string.lock_subtitle_chat);
        list.put("com.futurebits.instamessage.free", R.string.lock_subtitle_chat);
        list.put("com.jnj.mocospace.android", R.string.lock_subtitle_chat);
        list.put("com.hitwe.android", R.string.lock_subtitle_chat);
        list.put("privacy_notification", R.string.lock_subtitle_notification);

    }
    private AppListHelper()
    {

    }
    public static AppListHelper getInstance() {
        return _instance;
    }
    /**
     * Returns the label the package manager shows for packageName; any failure, including an
     * unknown package, yields the fixed text "AppLock" instead of throwing.
     */
    public String getAppName( Context context, String packageName)
    {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return applicationInfo.loadLabel(context.getPackageManager()).toString();
        }catch ( Exception e)
        {
            return "AppLock";
        }
    }
    /**
     * Lists launcher activities whose package passes checkImportance, excluding this app, sorted
     * by mComparator. There is one entry per launcher activity, so a package with several appears
     * more than once.
     */
    public List<AppBean> loadRecommendedList(Context context) {
        List<AppBean> reList = new ArrayList<>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // The query returns one ResolveInfo per launcher activity, not one per package.
        List<ResolveInfo> launchables = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        int appCount = launchables.size();

        for (int i = 0; i < appCount; i++) {
            ResolveInfo info = launchables.get(i);
            boolean isSystemApp = false;
            try {
                // If the lookup fails, the entry is still added with isSystemApp false and without
                // the own-package check.
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(info.activityInfo.packageName, PackageManager.GET_META_DATA);
                // The FLAG_SYSTEM bit marks apps installed as part of the system image.
                isSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (applicationInfo.packageName.equals(context.getPackageName()))
                    continue;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Every bean here is created with the lock argument set to true, so recommended
            // entries come out preselected.
            reList.add(new AppBean(info.activityInfo.loadLabel(context.getPackageManager()).toString(), info.activityInfo.name, info.activityInfo.packageName, true, checkImportance(info.activityInfo.packageName), isSystemApp));
        }
        // The comparator puts important beans first, so filtering after the sort keeps them in
        // title order while the unimportant ones are dropped.
        Collections.sort(reList, mComparator);
        List<AppBean> newList = new ArrayList<>();
        for(AppBean appBean : reList)
        {
            if(appBean.isImportant())
            {
                newList.add(appBean);
            }
        }
        return newList;
    }
    /**
     * Builds the full lock list: one bean per launcher activity except this app's own, a
     * recent-apps entry backed by the system UI package, and on API 18 and up a notification
     * pseudo-entry. It then sorts them and inserts a recommended header first and an other header
     * before the first unimportant bean.
     */
    public List<AppBean> loadAppsList(Context context) {
        List<AppBean> mApps = new ArrayList<>();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> launchables = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        // The saved string holds locked package names joined by ';'; for example "a.b;c.d" splits
        // into ["a.b", "c.d"]. An empty string splits into [""], which matches no package, so
        // nothing shows as locked.
        String appList = PreferenceSettings.getAppsList(context);
        String[] splitApps = appList.split(";");

        int appCount = launchables.size();
        List<String> savedList = Arrays.asList(splitApps);
        for (int i = 0; i < appCount; i++) {
            ResolveInfo info = launchables.get(i);
            // Lock state is stored per package, so every launcher activity of a locked package
            // shows as locked.
            boolean isLocked = savedList.contains(info.activityInfo.packageName);
            boolean isSystemApp = false;
            try {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(info.activityInfo.packageName, PackageManager.GET_META_DATA);
                isSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (applicationInfo.packageName.equals(context.getPackageName()))
                    continue;
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            mApps.add(new AppBean(info.activityInfo.loadLabel(context.getPackageManager()).toString(), info.activityInfo.name, info.activityInfo.packageName, isLocked, checkImportance(info.activityInfo.packageName), isSystemApp));
        }
        // Add the recent apps entry
        ApplicationInfo applicationInfoA = null;
        try {
            // The recent-apps entry takes its lock state from the stored system UI package and is
            // always marked important, so it lands in the recommended group; if that package
            // cannot be found, the entry is left out.
            boolean isLocked = savedList.contains("com.android.systemui");
            applicationInfoA = context.getPackageManager().getApplicationInfo("com.android.systemui", 0);
            AppBean appBean = new AppBean(context.getString(R.string.app_recent), applicationInfoA.name, applicationInfoA.packageName, isLocked, true, (applicationInfoA.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            mApps.add(appBean);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Add for Notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The notification entry counts as locked only when the blocker preference is on and
            // this app is also an enabled notification listener; its package name matches the
            // comparator's special case, so it sorts first.
            boolean locked = PreferenceSettings.isNotificationBlocker() && isNotificationEnabled(context);
            AppBean bean = new AppBean(context.getString(R.string.notification_lock_title), "notification", "privacy_notification", locked, true, false);

            mApps.add(bean);
        }


        Collections.sort(mApps, mComparator);
        List<AppBean> apps = new ArrayList<>();
        // The recommended header is added first unconditionally, even when no important bean
        // follows it.
        apps.add(new AppBean(R.string.app_content_header_rec));
        boolean needOtherHeader = true;
        for (AppBean bean : mApps) {
            if (bean.isImportant())
                apps.add(bean);

            else {
                // needOtherHeader inserts the other header once, just before the first unimportant
                // bean; because the sort put important beans first, every bean after that one is
                // unimportant too.
                if (needOtherHeader) {
                    apps.add(new AppBean(R.string.app_content_header_other));
                    needOtherHeader = false;
                }
                apps.add(bean);
            }
        }
        return apps;
    }
    /**
     * Sorts the caller's list in place, then returns a new list with headers inserted. Unlike
     * loadAppsList, each header appears only when its group has at least one bean, so a list with
     * no important beans gets only the other header.
     */
    public List<AppBean> getSortedApps(List<AppBean> apps) {

        Collections.sort(apps, mComparator);
        List<AppBean> newL = new ArrayList<>();

        boolean needOtherHeader = true;
        boolean needRecommendedHeader = true;
        for (AppBean bean : apps) {
            if (bean.isImportant() && needRecommendedHeader) {
                needRecommendedHeader = false;
                newL.add(new AppBean(R.string.app_content_header_rec));
                newL.add(bean);
            } else if (bean.isImportant()) {
                newL.add(bean);
            } else {
                if (needOtherHeader) {
                    needOtherHeader = false;
                    newL.add(new AppBean(R.string.app_content_header_other));
                }
                newL.add(bean);
            }

        }
        return newL;
    }


    /**
     * Only these three exact package names count as important; matching is case-sensitive, and a
     * null name gives false.
     */
    private boolean checkImportance(String packageName) {
        return "com.android.vending".equals(packageName) || "com.android.settings".equals(packageName) || "com.whatsapp".equals(packageName);
    }
    // Checks whether this app is among the enabled notification listeners.
    public static boolean isNotificationEnabled(Context context) {
        final String pkgName = context.getPackageName();
        // The secure setting holds flattened component names separated by ':', such as
        // "a.b/a.b.Svc:c.d/.Other"; each one is parsed and its package is compared with this app's
        // package.
        final String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // Entries that fail to parse come back null and are skipped; a missing or empty
                // setting makes the method return false.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the subtitle string resource id for packageName, or -1 when the package has no
     * mapping, so callers must test for -1 before loading the resource.
     */
    public static int getMessageId(String packageName)
    {
        if(list.containsKey(packageName))
        {
            return  list.get(packageName);
        }
        return -1;
    }
    /**
     * Reports whether this app holds usage access; below Lollipop, access is treated as granted.
     */
    public static boolean isPackageAccessPermitted(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return true;

        final AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        try {
            ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
            // Only MODE_ALLOWED counts as granted; any other mode returns false, and so does
            // failing to find this app's own package.
            return appOps.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
