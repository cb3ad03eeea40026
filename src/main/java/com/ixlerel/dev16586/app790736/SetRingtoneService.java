/*
 * Does its work on the IntentService worker thread, one intent at a time. onHandleIntent reads the
 * track, its asset folder and the sound type, and has copyTrack place the file in the public
 * directory for that type. It then adds a media-store row for the copy and sets the row's URI as
 * the system default for the type. Any IOException or RuntimeException on the way turns the reply
 * into ERROR. Both replies go through LocalBroadcastManager, so only receivers in this process get
 * them.
 */
package com.ixlerel.dev16586.app790736;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the default ringtone (1), notification sound (2) or alarm sound (4): copies it
 * into the public folder of that kind of sound, registers the copy with the media store and makes
 * it the default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev16586.app790736.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE (1); copyTrack also files any value other
        // than 2 or 4 under ringtones.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            final File copy = copyTrack(item, folder, type);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // At most one of the three flags is true, so with type 4 the row is marked as an alarm
            // only; IS_MUSIC is false for every type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
            // A null URI means the insert failed; throwing here routes it into the catch below, so
            // the default is never set without a row.
            if (uri == null) {
                throw new IOException("The media store did not take " + copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
        }
        // An intent's categories must all appear in a receiver's filter, so only filters listing
        // CATEGORY_DEFAULT get this reply.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra (item, folder and type), so a receiver can tell which request
        // the reply answers.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset comes from the playlist's folder, a remote track from its cached copy or else from
     * its URL.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to make " + dir);
        }
        // The file name is the URL's last path segment with any query or fragment cut off, e.g.
        // .../tones/bell.mp3?x=1#a gives bell.mp3; copy overwrites a file already there under that
        // name.
        final String name = item.url.substring(item.url.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
        final File copy = new File(dir, name);
        if (item.isAsset()) {
            // A non-empty folder is joined in front: folder tones and url bell.mp3 open the asset
            // tones/bell.mp3.
            copy(getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url), copy);
            return copy;
        }
        final String cached = AudioService.getCachedPath(item);
        if (cached != null) {
            copy(new FileInputStream(cached), copy);
        } else {
            HttpDownloader.download(item.url, copy, "audio/*", Collections.singleton("text/html"),
                    new HttpDownloader.DownloadListener() {
                        @Override
                        public int getBufferSize() {
                            return Integer.MAX_VALUE;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            return false;
                        }
                    });
        }
        return copy;
    }

    private static void copy(InputStream in, File to) throws IOException {
        final OutputStream out = new FileOutputStream(to);
        try {
            final byte[] buffer = new byte[8192];
            // Stops at the first read returning 0 or -1; the finally closes both streams even when
            // a read or write throws.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
