/*
 * Runs on the IntentService worker thread. On Android O and later, onStartCommand goes to the
 * foreground before the base class queues the intent. onDestroy cancels any save in progress and
 * removes the notification, and each request ends in one local broadcast.
 */
package com.ixlerel.dev16586.app790736;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under a file name to that file, then
 * reports SAVED, CANCELLED or ERROR with the file name. Started in the foreground, so a save is not
 * cut short.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.ixlerel.dev16586.app790736.AudioCacheSaver.broadcast.";

    private volatile CancelableTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // AudioCacheService, which starts this service, has made the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            // The notification id is a resource id, so it stays apart from the playback
            // notification's id.
            startForeground(R.id.audio_cache_save_notification, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        final CancelableTask running = task;
        if (running != null) {
            running.cancel();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent != null ? intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME) : null;
        // The map is looked up when the request is handled, so it is whatever map is registered at
        // that moment; with none registered the result stays ERROR.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            final CancelableTask signal = new CancelSignal();
            task = signal;
            try {
                map.save(this, filename, signal);
                // Cancel is checked again after save returns, so a cancel that arrives during the
                // write reports CANCELLED even though the file may already be written.
                result = signal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            task = null;
        }
        final Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name goes back in the reply; the request's other extras are not copied.
        reply.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
