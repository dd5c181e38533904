package incredible.apps.applock;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Field;
import java.time.Duration;

import incredible.apps.applock.util.PreferenceSettings;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: a fresh settings store for each test, an enrolled finger and the main looper's clock. */
final class TestSupport {

    private TestSupport() {
    }

    /** PreferenceSettings keeps the first test's store in a static (init: first call wins); point it at this test's. */
    static void freshSettings(Application app) throws Exception {
        Field instance = PreferenceSettings.class.getDeclaredField("_instance");
        Field store = PreferenceSettings.class.getDeclaredField("mPreferences");
        instance.setAccessible(true);
        store.setAccessible(true);
        store.set(instance.get(null), null);
        PreferenceSettings.init(app);
    }

    /** Fingerprint hardware with one enrolled finger, and fingerprint unlock switched on. */
    static ShadowFingerprintManager enrolledFinger(Application app) {
        ShadowFingerprintManager fp = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fp.setIsHardwareDetected(true);
        fp.setDefaultFingerprints(1);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        PreferenceSettings.saveFinger(true);
        return fp;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
