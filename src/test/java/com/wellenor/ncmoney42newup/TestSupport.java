package com.wellenor.ncmoney42newup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

/** Shared steps of the screens' tests: the backend stand-in, the app's preferences, waiting. */
public class TestSupport {

    public static Context context() {
        return InstrumentationRegistry.getInstrumentation().getTargetContext();
    }

    /** Starts the backend stand-in on MAIN_URL's port with fresh data, and Picasso's provider. */
    public static void startBackend() throws Exception {
        BackendStub.start(BackendStub.PORT);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Stops the stand-in after each test: test classes run in different Robolectric sandboxes,
     * each with its own copy of BackendStub, and the next one binds the port again.
     */
    public static void stopBackend() {
        BackendStub.stop();
    }

    /** The preferences file every screen opens ("" + R.string.app_name). */
    public static SharedPreferences prefs() {
        // An int is concatenated here, so the file name is the resource id's digits, not the app
        // name's text; the screens must build the same name.
        return context().getSharedPreferences("" + R.string.app_name, Context.MODE_PRIVATE);
    }

    /** Runs the main looper, and the clock that delayed messages wait for, until the condition holds, 10 s at most. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        idleUntil(condition, 10_000);
    }

    /** Gives a request that should not have been sent the time to arrive anyway. */
    public static void idleFor(long millis) throws InterruptedException {
        idleUntil(() -> false, millis);
    }

    /**
     * Checks the condition after each slice and returns on timeout without failing, so callers
     * assert the condition themselves afterwards.
     */
    static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // This advances the paused looper's clock by 20 ms, so posted and delayed messages
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) return;
            // The real sleep gives threads off the main looper wall-clock time to post their
            // results back.
            Thread.sleep(20);
        }
    }

    /** Starts the activity class that the intent names, as a device resolves it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component; an implicit intent has none and this line throws.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup() takes the activity through create, start and resume, so its views and start-up
        // requests exist on return.
        return controller.setup().get();
    }

    public static <T extends Activity> T start(Class<T> type) throws ClassNotFoundException {
        return start(new Intent(context(), type));
    }

    /** The class name of the next activity that the given one started, or null. */
    public static String nextStarted(Activity activity) {
        // Each call removes the intent it returns, so a second call gives the next started
        // activity or null.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
