/*
 * Runs Android's service machinery under Robolectric for the app's tests. The constructor resets
 * static app state, registers the media-store provider, gives every media source a fixed length,
 * sends AsyncTask work to a cached thread pool, and registers bindings for AudioService and
 * AudioCacheService. StartRecorder queues each startService intent in STARTED. settle,
 * deliverStarted and run drain that queue through deliver, which calls onStartCommand on the
 * single cached instance of the service. Services are built on first use and kept by class name
 * until stopSelfStopped destroys an IntentService that stopped itself. Build a Host before
 * launching screens, and call settle after any action that starts services or posts work.
 */
package com.ixlerel.dev16586.app790736;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Does Android's part under Robolectric and no more: creates the services that the app starts or
 * binds, hands them their intents and their binders to the connections, lets background work end
 * and runs the main looper. Every data source plays for DURATION. Test classes name StartRecorder
 * in their shadows.
 */
final class Host {

    /**
     * Robolectric lists bound intents among the started ones; this keeps the started ones apart.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class StartRecorder extends ShadowContextImpl {

        /**
         * Static, so it outlives each Host; freshProcess clears it whenever a Host is built. As a
         * concurrent queue it accepts adds from any thread while the test thread polls.
         */
        static final Queue<Intent> STARTED = new ConcurrentLinkedQueue<>();

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            // The super call only records the intent in Robolectric. The service receives the
            // intent when Host polls it from STARTED and passes it to deliver.
            STARTED.add(service);
            return super.startService(service);
        }
    }

    /**
     * Milliseconds; 30000 is shown on screen as 0:30.
     */
    static final int DURATION = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per class name. After stopSelfStopped removes an entry, the next
     * service() call builds a new instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The newest start id handed to each instance; stopSelfStopped compares it with the id the
     * service passed to stopSelf.
     */
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /**
     * Futures of AsyncTask work; settle takes each one and waits on it, so a failure in background
     * work fails the test.
     */
    private final LinkedBlockingQueue<Future<?>> tasks = new LinkedBlockingQueue<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * One counter shared by all services and raised before each delivery, so the first id handed
     * out is 1.
     */
    private int startId;

    /**
     * The device's media store: keeps what is inserted and serves each entry's file.
     */
    public static class MediaStoreProvider extends android.content.ContentProvider {

        /**
         * The entry with id n sits at index n - 1.
         */
        final java.util.List<android.content.ContentValues> rows = new java.util.ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert returns uri/1, the second
            // uri/2.
            return android.content.ContentUris.withAppendedId(uri, rows.size());
        }

        private android.content.ContentValues row(android.net.Uri uri) {
            // Turns id 1 into index 0. An id that was never inserted makes list.get throw.
            return rows.get((int) android.content.ContentUris.parseId(uri) - 1);
        }

        @Override
        public String getType(android.net.Uri uri) {
            return row(uri).getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the path stored under DATA read-only; a missing file makes open throw
            // FileNotFoundException.
            return android.os.ParcelFileDescriptor.open(new java.io.File(row(uri).getAsString(
                    android.provider.MediaStore.MediaColumns.DATA)), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
                String[] selectionArgs) {
            return 0;
        }
    }

    final MediaStoreProvider mediaStore;

    Host() {
        // Runs first, so static state is reset before bindable builds and creates any service.
        freshProcess();
        // Registering under MediaStore.AUTHORITY sends the app's media-store inserts and file
        // opens to this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        // Every data source reports DURATION as its length, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // AsyncTask work runs on real threads; its futures are queued so settle can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(command -> tasks.add(executor.submit(command)));
        // Each intent used for binding is registered on its own. Its binder comes from onBind of
        // the same cached instance that deliver later starts.
        bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bindable(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    /**
     * Each test runs as a new process would: Robolectric keeps the sandbox's classes, so the
     * static state of the app and the support library is set back.
     */
    private static void freshProcess() {
        StartRecorder.STARTED.clear();
        CachePrefs.cacheEnabled = true;
        CachePrefs.dropQueued = true;
        // Dropping the LocalBroadcastManager singleton stops receivers from an earlier test from
        // hearing this test's broadcasts.
        setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "cacheMaps", null);
        setStatic(Audioplayer_1592341547_3a0336e4ca_PlaylistManager.class, "currentPlaylist", null);
        setStatic(Audioplayer_1592341544_8d50910b41_PlaylistManager.class, "currentPlaylist", null);
        setStatic(Audioplayer_1592341541_d319015bab_PlaylistManager.class, "currentPlaylist", null);
        setStatic(Audioplayer_1592341539_2bb27fa5ad_PlaylistManager.class, "loadedPlaylist", null);
    }

    /**
     * Looks only at fields declared by the given class, and sets them on no instance, so each
     * field must be static. A missing field ends the Host constructor with an
     * IllegalStateException.
     */
    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            final java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bindable(Intent intent) {
        // onBind runs once, here at registration; every later bind with an equal intent receives
        // that same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // The cast holds because the instance was built from the class named type.getName().
        return (S) service(type.getName());
    }

    private Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // create() runs the service's onCreate once. Tests, deliveries and bindings then
                // share this instance.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /**
     * Runs until no intent waits, no background work runs and the main looper has nothing due.
     */
    void settle() {
        final Looper main = Looper.getMainLooper();
        // Each round idles the main looper and then either delivers one waiting intent or does the
        // background pass. The cap of 10000 rounds ends work that keeps rescheduling itself.
        for (int round = 0; round < 10000; round++) {
            shadowOf(main).idle();
            final Intent next = StartRecorder.STARTED.poll();
            if (next != null) {
                // Starts a new round without joining tasks, so all waiting intents go out before
                // background work is awaited.
                deliver(next);
                continue;
            }
            boolean worked = false;
            // worked becomes true after each task taken. task.get blocks until the task ends and
            // rethrows its failure wrapped in ExecutionException.
            for (Future<?> task; (task = tasks.poll()) != null; worked = true) {
                try {
                    task.get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers of other live threads, such as an IntentService's worker, are idled too.
                // Loopers whose thread has ended are skipped.
                if (looper != main && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // false here means a service that called stopSelf(3) while start id 4 was pending is
            // kept. It is destroyed only once its stop id reaches its last start id.
            stopSelfStopped(false);
            // Returns only after a round in which no task ran, the main looper had nothing due and
            // no intent waited.
            if (!worked && shadowOf(main).isIdle() && StartRecorder.STARTED.isEmpty()) {
                return;
            }
        }
        throw new IllegalStateException("the app does not settle");
    }

    /**
     * Hands the waiting intents to their services and runs the main looper, while background work
     * goes on.
     */
    void deliverStarted() {
        // Unlike settle, this never waits on tasks or other loopers, so background work can still
        // be running when it returns.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = StartRecorder.STARTED.poll()) != null; ) {
            deliver(next);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the given time pass on the main looper, settling on the way.
     */
    void run(long millis) {
        // Moves in steps of 100 ms and settles before each step. For 30500 ms that is 305 steps; a
        // value that is not a multiple of 100 rounds up, so 150 ms passes as 200 ms.
        for (long step = 0; step < millis; step += 100) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        settle();
    }

    private void deliver(Intent intent) {
        final Service service = service(intent.getComponent().getClassName());
        // The id is recorded before onStartCommand, so a stopSelf call made during the delivery is
        // compared with this newest id.
        lastStartIds.put(service, ++startId);
        service.onStartCommand(intent, 0, startId);
        // true means any IntentService now marked as stopped by itself is destroyed at once,
        // whatever its stop id.
        stopSelfStopped(true);
    }

    /**
     * An intent service that stopped itself, after its last intent or at once, is destroyed.
     */
    private void stopSelfStopped(boolean atOnce) {
        // Iterates over a copy because the loop removes entries from services. A service that was
        // never delivered anything defaults to 0, so any stopSelf id destroys it.
        for (Map.Entry<String, Service> entry : new HashMap<>(services).entrySet()) {
            final Service service = entry.getValue();
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                    && (atOnce || shadowOf(service).getStopSelfId() >= lastStartIds.getOrDefault(service, 0))) {
                services.remove(entry.getKey());
                service.onDestroy();
            }
        }
    }
}
