package com.zalvovo.alertable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import alertserver.AlertServer;
import alertserver.SharedServer;

/**
 * Runs a test in the app as Robolectric starts it, against the shared server replacement.
 * Singletons live in static fields, which outlast a test; they are dropped after each one.
 */
@RunWith(AlertableTestRunner.class)
public abstract class AppTestBase {
    private static final String[][] SINGLETONS = {
            {"com.zalvovo.alertable.api.ApiManager", "instance"},
            {"com.zalvovo.alertable.managers.PrefsManager", "instance"},
            {"com.zalvovo.alertable.managers.RemotePrefsManager", "instance"},
            {"com.zalvovo.alertable.managers.AlertCriteriaManager", "instance"},
            {"com.zalvovo.alertable.managers.LocationsDbManager", "instance"},
            {"com.zalvovo.alertable.managers.RemoteConfigManager", "instance"},
            {"com.zalvovo.alertable.managers.StoreReviewPromptManager", "instance"},
            {"com.vorlonsoft.android.rate.AppRate", "singleton"},
            {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
    };

    protected static AlertServer server() {
        return SharedServer.get();
    }

    /**
     * What the server keeps for this install's token; null before it heard of it.
     */
    protected static AlertServer.Device device() {
        synchronized (server()) {
            return server().devices.get(FirebaseInstanceId.getInstance().getToken());
        }
    }

    /**
     * Runs the main looper until the condition holds, while network replies arrive.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The app's bus only logs what a handler throws; here it fails the test.
     */
    @Before
    public void strictEventBus() throws Exception {
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, EventBus.builder().throwSubscriberException(true).build());
    }

    @After
    public void dropSingletons() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        server().reset();
    }
}
