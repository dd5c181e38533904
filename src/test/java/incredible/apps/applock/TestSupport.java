package incredible.apps.applock;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;

import incredible.apps.applock.util.PreferenceSettings;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: a fresh settings store for each test and the main looper's clock. */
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

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
