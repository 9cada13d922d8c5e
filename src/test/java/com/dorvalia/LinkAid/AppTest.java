/*
 * Base of the Robolectric tests: it gives each test the application, a started MainActivity and
 * helpers to drain the main looper and wait for worker threads. closeDatabase runs before and
 * after every test and clears two static caches by reflection, so no state crosses from one test
 * to the next.
 */
package com.dorvalia.LinkAid;

import android.content.Context;
import android.telecom.TelecomManager;

import androidx.core.content.FileProvider;

import com.dorvalia.LinkAid.calls.ContactDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the phone's default dialer, the way the tests of each tab reach their screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static MainActivity startMain() {
        // Set before the activity is built, so the app already holds the default dialer role when
        // setup runs the activity's create and resume steps.
        shadowOf(context().getSystemService(TelecomManager.class)).setDefaultDialerPackage(context().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what startup posted to the main looper before the activity is handed out.
        idle();
        return controller.get();
    }

    /**
     * Each test gets a new app and files folder: the database singleton must not outlive it. A loader thread of the
     * test before may still open it on that test's folder after it ended, so each test also starts without it.
     */
    @Before
    @After
    public void closeDatabase() throws Exception {
        Field field = ContactDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        ContactDatabase database = (ContactDatabase) field.get(null);
        if (database != null) {
            database.close();
        }
        // Left null so the next test starts with no database instance at all.
        field.set(null, null);
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected static void idle() {
        // Runs every task due now without moving the fake clock; delayed posts stay queued.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Takes the step, then waits for the threads it started; what they posted to the paused main looper has not run yet. */
    protected static void awaitThreadsOf(Runnable step) throws InterruptedException {
        // Threads alive before the step are left alone, and each new one is joined for at most 10
        // seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        step.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(10000);
        }
    }
}
