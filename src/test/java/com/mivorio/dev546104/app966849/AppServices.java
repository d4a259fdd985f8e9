package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services for a test as Android runs them, which Robolectric leaves to the test:
 * one instance of each service class, made at its first start or bind; a bind gets its binder,
 * and started intents reach it in order while the test lets the app run (Robolectric lists the
 * binds among them; their START actions do nothing).
 */
final class AppServices {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    AppServices() {
        bindable(AudioService.class, "com.mivorio.dev546104.app966849.audio.action.START");
        bindable(AudioService.class, "com.mivorio.dev546104.app966849.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.mivorio.dev546104.app966849.AudioCache.action.START");
    }

    private void bindable(Class<? extends Service> type, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), get(type).onBind(new Intent()));
    }

    /** The running instance of the service class. */
    <T extends Service> T get(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            running.put(type, service = Robolectric.buildService(type).create().get());
        }
        return type.cast(service);
    }

    /** Hands the started intents to their services, and runs the main thread for 10 ms. */
    void run() {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                get(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(next, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
    }

    /** Lets the app run until the condition holds, 10 s at the most. */
    void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            run();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
        assertTrue("the app did not get there in 10 s", done.getAsBoolean());
    }

    /** Ends the services, as Android does when the app goes. */
    void destroy() {
        for (Service service : running.values()) {
            service.onDestroy();
        }
        running.clear();
    }
}
