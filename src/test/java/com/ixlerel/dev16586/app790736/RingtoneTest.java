/*
 * Checks the long-press choices that set a track as ringtone, notification or alarm sound. setUp
 * starts the servers, launches the player and registers a local receiver that records the short
 * action name of each reply. The tests set the modify-settings choice through the AppOps shadow
 * and answer storage permission requests through onRequestPermissionsResult. They then check the
 * system default sound URI, the media store row it points to and the copied file. Menu groups 1, 2
 * and 3 pick ringtone, notification and alarm.
 */
package com.ixlerel.dev16586.app790736;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A track set as ringtone, notification or alarm sound from the long-press menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.StartRecorder.class)
public class RingtoneTest {

    /**
     * The permission array handed back to the activity in each simulated permission result.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Host host;
    private Audioplayer_1592341547_3a0336e4ca activity;
    /**
     * Each reply's action with everything through its last dot removed, e.g. "RINGTONE_SET" or
     * "ERROR".
     */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The playlist the player loads names served tracks, so the servers must be running before
        // launch.
        Servers.start();
        host = new Host();
        // Mounted storage lets the copy reach the public folders; the refusals test switches to
        // read-only to get the other branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Ui.launch(host).get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy ".*\\." removes everything up to and including the last dot, so
                // "...SetRingtoneService.ERROR" becomes "ERROR".
                replies.add(intent.getAction().replaceFirst(".*\\.", ""));
            }
        }, filter());
    }

    private static IntentFilter filter() {
        // Matches only the service's two reply actions, so replies holds nothing else.
        final IntentFilter filter = new IntentFilter("com.ixlerel.dev16586.app790736.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.ixlerel.dev16586.app790736.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * The user's choice on the system's modify-settings screen.
     */
    private void canWriteSettings(boolean allowed) {
        // Sets the write-settings app op for this app's own uid and package; MODE_ERRORED stands
        // for the user refusing.
        shadowOf((android.app.AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /**
     * Asserts that the last permission request used the expected request code, then delivers the
     * given results. With no results the grant array is empty, as when a request is cancelled.
     * settle() lets the work started by the result finish before the test checks anything.
     */
    private void grantStorage(int requestCode, int... results) {
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        activity.onRequestPermissionsResult(requestCode, STORAGE, results);
        host.settle();
    }

    /**
     * The copy in the type's public folder, registered and set as the default.
     */
    private void assertDefault(int type, String folder) throws Exception {
        // Maps the default URI to a media store row: row id n is read from rows at index n - 1, so
        // ids must be 1-based and follow insertion order. The DATA column gives the file path.
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertNotNull(uri);
        final String path = host.mediaStore.getType(uri) != null
                ? host.mediaStore.rows.get((int) android.content.ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA)
                : null;
        // The copy must be named morning.mp3, sit in the public folder for that type, and be 50127
        // bytes long.
        final File copy = new File(Environment.getExternalStoragePublicDirectory(folder), "morning.mp3");
        assertEquals(copy.getAbsolutePath(), path);
        assertEquals(50127, copy.length());
    }

    @Test
    public void notificationSoundThroughTheSettingsAndStoragePermissionFlows() throws Exception {
        // With settings refused, picking notification (group 2) on row 0 shows a dialog. Its
        // positive button must start the modify-settings screen for a result.
        canWriteSettings(false);
        Ui.longPressPick(host, activity, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed before the result is delivered so the activity sees the new state when
        // it checks on return; storage is then answered under request code 2.
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(host.app).grantPermissions(STORAGE);
        grantStorage(2, PackageManager.PERMISSION_GRANTED);

        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        assertEquals(java.util.Collections.singletonList("RINGTONE_SET"), replies);
    }

    @Test
    public void ringtoneAndAlarmSoundWhenBothPermissionsAreThere() throws Exception {
        // With both permissions already in place no dialog or request appears, and two picks in a
        // row set both sounds.
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        Ui.longPressPick(host, activity, 0, 1);
        Ui.longPressPick(host, activity, 0, 3);

        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void refusalsShowTheirToasts() {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Row 4 is the live stream, which is refused with its own toast.
        Ui.longPressPick(host, activity, 4, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // Read-only storage counts as no external storage; neither refusal may produce a reply
        // from the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        Ui.longPressPick(host, activity, 0, 3);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void withoutTelephonyRingtonesAreNeitherOfferedNorSet() {
        canWriteSettings(true);
        // The ringtone pick on row 0 starts a storage request under code 1 while telephony is
        // still present. After the phone type becomes NONE the menu drops group 1. Answering the
        // pending request must then give the no-ringtones toast and leave no default set.
        Ui.longPressPick(host, activity, 0, 1);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(Ui.groups(Ui.contextMenu(activity, 0)).contains(1));

        shadowOf(host.app).grantPermissions(STORAGE);
        grantStorage(1, PackageManager.PERMISSION_GRANTED);
        assertEquals("This device cannot use ringtones", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aDeniedOrEmptyGrantSetsNothing() {
        canWriteSettings(true);
        // A denied result and then an empty result, both under code 2, must each leave no reply
        // and no notification default.
        Ui.longPressPick(host, activity, 0, 2);
        grantStorage(2, PackageManager.PERMISSION_DENIED);
        Ui.longPressPick(host, activity, 0, 2);
        grantStorage(2);

        assertTrue(replies.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }
}
