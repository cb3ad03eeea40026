/*
 * Records one audio cache entry as downloaded on a background worker. It loads the cache map from
 * the named file, marks the given key with its path, the cached flag and the DOWNLOADED state, and
 * saves the map back. Each start intent first passes through onStartCommand on the main thread. On
 * Android O and later that method puts the service in the foreground, and it can cancel the
 * running load or save through the shared cacheTask field. The worker reports the outcome with a
 * local broadcast, SAVED, CANCELLED or ERROR, each carrying the request's extras.
 */
package com.ixlerel.dev16586.app790736;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * True while the service holds its foreground notification; onHandleIntent and onDestroy check
     * it before calling stopForeground.
     */
    private boolean foreground;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Signal for the load or save now running on the worker thread. It is set just before each
     * step and read from the main thread by onStartCommand and onDestroy, so a cancel reaches
     * whichever step is in progress.
     */
    private CancelableTask cacheTask;

    public static final String ACTION_SET_DOWNLOADED = "com.ixlerel.dev16586.app790736.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String ACTION_CANCEL = "com.ixlerel.dev16586.app790736.AudioCacheUpdater.action.CANCEL";

    public static final String BROADCAST_SAVED = "com.ixlerel.dev16586.app790736.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev16586.app790736.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev16586.app790736.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev16586.app790736.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.ixlerel.dev16586.app790736.extra.KEY";
    public static final String EXTRA_PATH = "com.ixlerel.dev16586.app790736.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. Low importance, a hidden lockscreen
        // entry and no badge, lights or vibration keep the saving notice quiet.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops a load or save that is still running when the service is torn
        // down.
        if(cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        if(foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {

            // From Android O a started service must call startForeground promptly, so every
            // non-null intent shows the saving notice before its action is read, including the
            // cancel one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                @SuppressWarnings("deprecation") Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if(action != null) {

                // The cancel is acted on here, on the main thread, because onHandleIntent runs
                // intents one at a time and would only see this one after the current job had
                // finished.
                if (action.equals(ACTION_CANCEL)) {
                    if (cacheTask != null)
                        cacheTask.cancel();
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }
        // The base class queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets any failure or cancel jump past the remaining steps to the foreground
        // cleanup at the end. Filename, key and path must each be non-null and non-empty; if any
        // is not, ERROR is broadcast.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if(filename != null && filename.length() > 0) {
                    final String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {
                        final String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0) {

                            final AudioCacheMap cacheMap = new AudioCacheMap();

                            // Each step gets its own signal, so a cancel affects only the step in
                            // progress.
                            final CancelableTask loadTask = new CancelSignal();
                            cacheTask = loadTask;
                            try {
                                // Cancel is checked after the load returns, so a cancelled load
                                // broadcasts CANCELLED and never saves a partial map. If the file
                                // does not exist yet, the FileNotFoundException catch lets the
                                // code go on with the fresh map, and the save below creates the
                                // file.
                                cacheMap.load(this, filename, loadTask);
                                if (loadTask.isCancelled()) {
                                    broadcastCancelled(intent);
                                    cacheTask = null;
                                    break handling;
                                }
                                cacheTask = null;
                            } catch(FileNotFoundException ignored) {
                                // a missing cache file is not an error
                            } catch(IOException ioe) {
                                ioe.printStackTrace();
                                broadcastError(intent);
                                cacheTask = null;
                                break handling;
                            }

                            // These three calls replace any earlier path, cached flag or state
                            // stored for this key.
                            cacheMap.setPath(key, path);
                            cacheMap.setCached(key, true);
                            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            if (filename != null && filename.length() > 0) {

                                final CancelableTask saveTask = new CancelSignal();
                                cacheTask = saveTask;
                                try {
                                    // The whole map is written back under the same filename, so
                                    // other keys loaded above are kept.
                                    cacheMap.save(this, filename, saveTask);
                                    if (saveTask.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handling;
                                    }
                                    cacheTask = null;
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                    broadcastError(intent);
                                    break handling;
                                }

                                Intent doneIntent = new Intent();
                                doneIntent.setAction(BROADCAST_SAVED);
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The request's extras are copied so receivers can tell which
                                // filename, key and path were saved.
                                if (intent != null)
                                    doneIntent.putExtras(intent.getExtras());
                                localBroadcastManager.sendBroadcast(doneIntent);

                            } else
                                broadcastError(intent);

                        } else
                            broadcastError(intent);
                    } else
                        broadcastError(intent);
                } else
                    broadcastError(intent);

            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
        // Reached after every intent, including after a jump out of the label, so the saving
        // notice is removed once the work ends.
        if(foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Sends CANCELLED with the request's extras so receivers can match it to the key they asked
     * about.
     */
    private void broadcastCancelled(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            cancelledIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Same shape as broadcastCancelled but with the ERROR action. It is also sent for missing or
     * empty extras, and the copied extras then show what was sent.
     */
    private void broadcastError(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            errorIntent.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(errorIntent);
    }

}
