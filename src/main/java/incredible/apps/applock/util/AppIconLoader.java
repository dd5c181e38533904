/*
 * Loads app and activity icons from the PackageManager on a two-thread pool, renders them to
 * square bitmaps of 48 dp, and keeps them in a byte-bounded LRU cache keyed by package and
 * activity. displayImage tags the target view with the key and serves cache hits at once.
 * Otherwise it posts the finished bitmap back to the main thread, where it is applied only if the
 * view still carries the same tag. init must be called once before getInstance is used.
 */
package incredible.apps.applock.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App icons loaded off the UI thread into ImageViews, kept in a memory cache.
 */
public class AppIconLoader {

    private static AppIconLoader _instance;
    private final Context mContext;
    /**
     * Icon edge in pixels. At xhdpi, density 2.0 gives 96, so each cached bitmap takes 96 × 96 × 4
     * = 36864 bytes.
     */
    private final int mSize;
    private final LruCache<String, Bitmap> mCache;
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private AppIconLoader(Context context) {
        mContext = context.getApplicationContext();
        mSize = (int) (48 * mContext.getResources().getDisplayMetrics().density);
        // The cache budget is one sixteenth of the heap limit in bytes, and each entry is weighted
        // by its bitmap's byte count.
        mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static synchronized void init(Context context) {
        if (_instance == null) _instance = new AppIconLoader(context);
    }

    public static AppIconLoader getInstance() {
        // Returns null until init has been called.
        return _instance;
    }

    /**
     * The view shows the icon of the last package asked for it, even when loads finish out of
     * order.
     */
    public void displayImage(final String packageName, final String activityName, final ImageView imageView) {
        // With no activity name the key ends in "/null" through string concatenation, so
        // package-level and activity-level icons are cached apart.
        final String key = packageName + "/" + activityName;
        imageView.setTag(key);
        Bitmap cached = mCache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Clears the view while loading, so a recycled view does not keep showing the previous
        // app's icon.
        imageView.setImageDrawable(null);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = getIconBitmap(mContext.getPackageManager(), packageName, activityName, mSize);
                // A missing package yields no bitmap. Nothing is cached or posted, so the view
                // stays blank and the next call tries again.
                if (bitmap == null) return;
                mCache.put(key, bitmap);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Loads can finish out of order. The tag check drops a result whose view
                        // has since been rebound to another key.
                        if (key.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    public void clearCache() {
        mCache.evictAll();
    }

    /**
     * The activity's icon, else the package's; null when the package is not installed.
     */
    public static Bitmap getIconBitmap(PackageManager pm, String packageName, String activityName, int size) {
        Drawable drawable = null;
        if (activityName != null) {
            try {
                // Any failure of the activity lookup is ignored, so the application icon is tried
                // next.
                drawable = pm.getActivityInfo(new ComponentName(packageName, activityName), 0).loadIcon(pm);
            } catch (Exception e) {
            }
        }
        if (drawable == null) {
            try {
                drawable = pm.getApplicationInfo(packageName, 0).loadIcon(pm);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        return drawable == null ? null : toBitmap(drawable, size);
    }

    public static Bitmap getBitmapByPackageName(Context context, String packageName) {
        return getIconBitmap(context.getPackageManager(), packageName, null,
                (int) (48 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Draws the drawable stretched to a size × size ARGB_8888 bitmap, whatever its intrinsic size.
     */
    private static Bitmap toBitmap(Drawable drawable, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        return bitmap;
    }
}
