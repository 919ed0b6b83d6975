/*
 * Robolectric base class for the service tests. Each test gets the Application, records every
 * local broadcast for the actions it listens to, and can start a service as Android would and then
 * drain the loopers. A typical test calls listen in setup, triggers work, calls run, runNext or
 * settle, and then inspects received through last. After each test, LocalBroadcastManager's static
 * instance is cleared, so receivers from one test never see the next test's broadcasts.
 */
package com.brabevik.sholawatnabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric as the host: services run as Android runs them, local broadcasts recorded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    Application app;
    /**
     * One list serves every listen call, in arrival order. Tests clear it to start counting
     * afresh.
     */
    final List<Intent> received = new ArrayList<>();

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void forgetLocalBroadcastManager() throws Exception {
        // its one instance, with every receiver registered, would outlive the test
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // mInstance is a private static field, so it is made accessible and then set with a null
        // target.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // The filter carries CATEGORY_DEFAULT, so broadcasts carrying that category still match;
        // an intent with a category missing from the filter would be rejected.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The last broadcast received with this action, or null. */
    Intent last(String action) {
        // The loop keeps overwriting found, so the latest match wins.
        Intent found = null;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** Starts the service that the intent names, as Android would, and waits until it is done. */
    @SuppressWarnings("unchecked")
    <T extends Service> T run(Intent intent) throws Exception {
        // The class is looked up from the intent's component, so the intent must be explicit.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Runs onCreate and then onStartCommand with flags 0 and startId 1 on the test thread, and
        // hands back the service instance.
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        settle();
        return service;
    }

    /** Runs the service started next, which must be one of type. */
    <T extends Service> T runNext(Class<T> type) throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return run(intent);
    }

    /** Waits for the services' worker threads, then delivers what they posted to the main thread. */
    void settle() {
        // Worker loopers are idled first so that whatever they post to the main looper is queued
        // before the main looper is idled.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds; when it passes, the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // received fills only as the main looper delivers broadcasts, so each poll idles it;
            // otherwise the condition could never become true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
