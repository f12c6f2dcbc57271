package com.lanviro.britneyspearsbestmusicoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The tests' HTTP server on 127.0.0.1, a recorder of local broadcasts, and a bounded wait. */
final class TestSupport {

    static final class Server implements AutoCloseable {
        final HttpServer http;
        /** A body served with a pause counts paused down after its first part, then waits for resume. */
        final CountDownLatch paused = new CountDownLatch(1);
        final CountDownLatch resume = new CountDownLatch(1);
        int requests;

        Server() throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.setExecutor(Executors.newFixedThreadPool(2));
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        String serve(String path, int status, String type, byte[] body, int pauseAfter) {
            http.createContext(path, exchange -> {
                requests++;
                exchange.getResponseHeaders().add("Content-Type", type);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    int first = pauseAfter > 0 ? pauseAfter : body.length;
                    out.write(body, 0, first);
                    out.flush();
                    if (first < body.length) {
                        paused.countDown();
                        resume.await(10, TimeUnit.SECONDS);
                        out.write(body, first, body.length - first);
                    }
                } catch (InterruptedException | IOException e) {
                    exchange.close();
                }
            });
            return url(path);
        }

        @Override
        public void close() {
            resume.countDown();
            http.stop(0);
        }
    }

    /**
     * The support library's LocalBroadcastManager outlives Robolectric's application: a test starts
     * with a new one, so that no receiver of an earlier test's services gets its broadcasts.
     */
    private static void freshBroadcastManager() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            Field context = LocalBroadcastManager.class.getDeclaredField("mAppContext");
            context.setAccessible(true);
            Object manager = instance.get(null);
            if (manager != null && context.get(manager) != RuntimeEnvironment.getApplication()) {
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the local broadcasts of the given actions, in order. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            freshBroadcastManager();
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String action : actions) {
                filter.addAction(action);
            }
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        Intent last(String action) {
            Intent found = null;
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found = intent;
                }
            }
            return found;
        }

        boolean has(String action) {
            return last(action) != null;
        }
    }

    /** Runs the loopers until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent services started last, by class, while runStartedServices runs them. */
    static final Map<Class<?>, IntentServiceController<?>> running = new ConcurrentHashMap<>();
    /** The other services, one each while an application lasts; they can be bound. */
    private static final Map<Class<?>, Service> services = new ConcurrentHashMap<>();
    private static Application servicesApp;

    /** The application's one instance of a service, created as the system would for a start or bind. */
    @SuppressWarnings("unchecked")
    static synchronized <T extends Service> T service(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesApp) {
            services.clear();
            servicesApp = app;
            freshBroadcastManager();
        }
        return (T) services.computeIfAbsent(cls, c -> {
            Service service = Robolectric.buildService((Class<? extends Service>) c).create().get();
            Intent bind = new Intent(app, c);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, c), service.onBind(bind));
            return service;
        });
    }

    /** Stands for the system: runs each service that the app has started, in order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runStartedServices() throws ClassNotFoundException {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class cls = Class.forName(next.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                IntentServiceController<?> controller = Robolectric.buildIntentService(cls, next).create();
                running.put(cls, controller);
                controller.startCommand(0, 1);
            } else if (next.getAction() != null) {
                // Robolectric lists a bind among the started services; it has no action.
                service(cls).onStartCommand(next, 0, 1);
            }
            waitFor(() -> true);
        }
    }

    private TestSupport() {
    }
}
