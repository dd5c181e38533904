/*
 * Device and theme helpers for the app lock. Static checks read Build fields and hidden system
 * properties to spot particular vendors and ROMs. Theme attributes are read through short-lived
 * TypedArrays, and drawables are loaded with the caller's theme where one exists. The instance
 * methods form one flow: ifHuaweiAlert probes for a vendor's protected-apps or auto-start screen
 * through isCallable and shows a dialog guarded by a private SharedPreferences flag. On
 * confirmation it opens that screen, which on Huawei is done by a shell am start command carrying
 * the current user's serial. toShowNotification passes the vendor check to PreferenceSettings as
 * the default for the stored notification setting.
 */
package incredible.apps.applock.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;

import incredible.apps.applock.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class DeviceUtils {

    private static final String SAMSUNG_MANUFACTURER = "samsung";
    private static final String SAMSUNG_S3_DEVICE_COMMON_PREFIX = "d2";
    public static final Integer SAMSUNG_S3_PREVIEW_WIDTH = 640;
    public static final Integer SAMSUNG_S3_PREVIEW_HEIGHT = 480;

    static boolean isSamsungDevice() {
        String manufacturerName = Build.MANUFACTURER;
        return SAMSUNG_MANUFACTURER.equals(manufacturerName.toLowerCase());
    }

    public static boolean isSamsungGalaxyS3() {
        return Build.DEVICE.startsWith(SAMSUNG_S3_DEVICE_COMMON_PREFIX);
    }

    public static int fetchAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();

        // typedValue is new, so its data is 0 and is passed as the style resource, leaving the
        // context's theme to supply the value; a color the theme lacks reads as 0.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});
        int color = a.getColor(0, 0);

        a.recycle();

        return color;
    }

    public static boolean isLight(Context context) {
        TypedValue typedValue = new TypedValue();

        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr.isLight});
        boolean light = a.getBoolean(0, false);
        a.recycle();
        return light;
    }

    /**
     * Same lookup as fetchAccentColor, but for whatever color attribute id the caller passes; an
     * id the theme does not define yields 0.
     */
    public static int getColor(Context context, int id) {
        TypedValue typedValue = new TypedValue();

        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{id});
        int color = a.getColor(0, 0);

        a.recycle();

        return color;

    }

    private boolean mi(Activity context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        return isCallable(context, intent);
    }

    private boolean huawei(Activity context) {
        Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        return isCallable(context, intent);
    }

    /**
     * Returns true only when a vendor dialog was shown. On that path the skip flag is set only
     * when the positive button is tapped, so cancelling lets the dialog appear again on the next
     * call. Without either screen, the oppo/vivo notice runs if it applies and the flag is stored
     * at once, so that path runs at most once and returns false.
     */
    public boolean ifHuaweiAlert(final Activity context) {
        SharedPreferences preferences = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        final String key = "skipProtectedAppsMessage";
        boolean skipMessage = preferences.getBoolean(key, false);
        if (!skipMessage) {
            final SharedPreferences.Editor edit = preferences.edit();
            final boolean huawei = huawei(context);
            // Huawei wins: the MIUI screen is probed only when the Huawei screen is absent, so at
            // most one of the two flags is true.
            final boolean mi = !huawei && mi(context);
            if (huawei || mi) {
                new AlertDialog.Builder(context, isLight(context) ?
                        R.style.AppTheme_Light_DialogTitle : R.style.AppTheme_DialogTitle)
                        .setTitle(huawei ? R.string.huawei_protected_title : R.string.mi_protected_title)
                        .setMessage(huawei ? R.string.huawei_message : R.string.mi_message)
                        .setPositiveButton(huawei ? R.string.huawei_ok : R.string.mi_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        edit.putBoolean(key, true);
                                        edit.apply();
                                        if (huawei) {
                                            huaweiProtectedApps(context);
                                        } else {
                                            miAutoStartApps(context);
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.btn_cancel, null).show();
                return true;
            } else {
                // Shows a notice only when the manufacturer equals oppo or vivo ignoring case;
                // other devices see nothing, yet the flag below is still stored.
                showOtherAlert(context);
                edit.putBoolean(key, true);
                edit.apply();
            }
        }
        return false;
    }

    private void showOtherAlert(Activity context) {
        String manufacturer = Build.MANUFACTURER;
        if (manufacturer.equalsIgnoreCase("oppo") || manufacturer.equalsIgnoreCase("vivo"))
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.other_protected_title)
                    .setMessage(R.string.other_message)
                    .setPositiveButton(R.string.other_ok, null).show();
    }

    /**
     * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY; an empty list
     * or any exception from the package manager counts as not callable.
     */
    private boolean isCallable(Context context, Intent intent) {
        try {
            List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            return resolveInfo.size() > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    private void huaweiProtectedApps(Context context) {
        try {
            String cmd;
            // From API 17 the command names the current user through --user and the serial from
            // getUserSerial; older releases use the plain command.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial(context);
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            // The command runs in a separate process whose outcome is neither awaited nor checked;
            // only an IOException from starting it is caught.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    private void miAutoStartApps(Activity context) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            context.startActivity(intent);
        } catch (Exception ignored) {

        }
    }

    /**
     * Finds the calling user's serial by reflection on Process.myUserHandle and
     * UserManager.getSerialNumberForUser and returns it as decimal text. An empty string comes
     * back when the user service is missing, when the serial is null or when a reflective step
     * fails.
     */
    private String getUserSerial(Context context) {
        //noinspection ResourceType
        Object userManager = context.getSystemService("user");
        if (null == userManager) return "";
        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }

    public static Drawable getDrawableThumb(Context c) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(0xFFD0D0D0);
        return getDrawableCompat(c, R.drawable.ic_theme_all_big);
    }

    /**
     * With an Activity, the vector is inflated through VectorDrawableCompat against the activity's
     * theme, so theme attributes inside it resolve. Any other context gets the plain
     * Resources.getDrawable result with no theme applied.
     */
    public static Drawable getDrawableCompat(Context c, int drawableInt) {
        // only themable in activity context
        if (c instanceof Activity) {
            Resources.Theme theme = c.getTheme();
            return VectorDrawableCompat.create(c.getResources(), drawableInt, theme);
        }
        return c.getResources().getDrawable(drawableInt);
    }

    /**
     * Lower-cases the manufacturer and matches it exactly against three names; toShowNotification
     * uses the result as its default.
     */
    public static boolean isKillableDevice() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        return manufacturer.equals("xiaomi") || manufacturer.equals("oppo") || manufacturer.equals("huawei");
    }

    public static boolean toShowNotification(Context context) {
        return PreferenceSettings.canShowNotification(context, isKillableDevice());
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(String) by reflection and returns the value
     * only when it is a String. A missing class or method, any thrown exception or a non-string
     * result all give null.
     */
    public static String get(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            Object invoke = get.invoke(c, key);
            if (invoke != null) {
                if (invoke instanceof String) {
                    return (String) invoke;
                }
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public static String getRomName() {
        String rom = "";
        try {
            // get catches its own exceptions, so rom takes whatever get returns, which is null
            // rather than the starting empty string when the lookup fails.
            rom = get("ro.build.version.emui");
        } catch (Exception ignore) {
        }
        return rom;
    }

    public static boolean isEmotionUI_23() {
        // equalsIgnoreCase with a null argument returns false, so a failed lookup falls through to
        // the Build.DISPLAY test, which matches emui2.3 anywhere in any case.
        return "EmotionUI_2.3".equalsIgnoreCase(getRomName()) ||
                Build.DISPLAY.toLowerCase().contains("emui2.3");
    }

    /**
     * Only EMUI 2.3 reaches the provider query; every other ROM reports false.
     */
    public static boolean getAutoStartStatus(Context context) {
        if (!isEmotionUI_23()) {
            return false;
        }
        boolean isEnabled = false;
        // Rows are filtered to this app's package name; a null cursor, as when no provider answers
        // the URI, gives false.
        Cursor cursor = context.getContentResolver().query(
                Uri.parse("content://com.huawei.android.batteryspriteprovider/startupallowapps"),
                null, "package_name=?", new String[]{context.getPackageName()}, null);
        if (cursor == null) {
            return isEnabled;
        }
        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first matching row is read: app_type equal to 1 means enabled, and any
                // other value means disabled. An exception while reading leaves the result false.
                isEnabled = cursor.getInt(cursor.getColumnIndex("app_type")) == 1;
                cursor.close();
            } else {
                cursor.close();
            }
        } catch (Exception ignore) {
        }
        return isEnabled;
    }

    /**
     * Registers a receiver for this app's own broadcasts, not exported: from API 33 by flag,
     * before that by a signature permission that only this app holds.
     */
    public static void registerOwnReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter, context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

}
