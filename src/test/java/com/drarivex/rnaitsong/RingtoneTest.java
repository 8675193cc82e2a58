/*
 * Robolectric tests for setting a track as the ringtone, notification sound or alarm sound from a
 * row's context menu, plus sharing it and the checks that stop a set. setUp installs Media as the
 * media provider, grants storage, allows writing system settings, mounts storage, launches the
 * activity and records every RINGTONE_SET or ERROR local broadcast in results. pick() picks a
 * row's menu item by group and pumps, so the activity, SetRingtoneService and the broadcasts all
 * run before the assertions; defaultRow() then follows a system sound setting back to its provider
 * row.
 */
package com.drarivex.rnaitsong;

import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String SET = "com.drarivex.rnaitsong.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.drarivex.rnaitsong.SetRingtoneService.ERROR";
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host and an empty
     * results list.
     */
    private final Host host = new Host();
    private final List<Intent> results = new ArrayList<>();
    private Media media;
    private Audio555639 activity;

    /** Robolectric has no media store; this one keeps its rows in memory. */
    public static class Media extends ContentProvider {
        /**
         * Rows are keyed 1, 2, 3 in insert order; an insert returns the table URI with that id
         * appended, which is the form defaultRow parses back.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * When set, insert returns null instead of adding a row.
         */
        boolean refuse;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (refuse) return null;
            rows.put(rows.size() + 1L, values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) {
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaColumns.MIME_TYPE);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // "media" is the MediaStore authority, so the app's media inserts and lookups go to this
        // in-memory provider.
        media = Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(host.app).grantPermissions(STORAGE);
        canWrite(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.launch();
        IntentFilter f = new IntentFilter(SET);
        f.addAction(ERROR);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { results.add(i); }
        }, f);
    }

    private void canWrite(boolean allowed) {
        // Sets the system-settings write op for this app's uid and package to allowed or errored,
        // which decides whether the activity must first ask for that access.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private MenuItem item(int row, int group) {
        // Scrolling and pumping binds the row so its holder exists; the result is null when the
        // row's menu has no item in that group.
        activity.recyclerView.scrollToPosition(row);
        host.pump();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        int i = menu.findGroupIndex(group);
        return i < 0 ? null : menu.getItem(i);
    }

    private void pick(int row, int group) {
        activity.onContextItemSelected(item(row, group));
        host.pump();
    }

    /**
     * Reads the setting's stored URI and returns the provider row whose id ends that URI, or null
     * when the setting has no value.
     */
    private ContentValues defaultRow(String setting) {
        String uri = Settings.System.getString(host.app.getContentResolver(), setting);
        return uri == null ? null : media.rows.get(ContentUris.parseId(Uri.parse(uri)));
    }

    @Test
    public void setsEachDefaultSound() throws Exception {
        // The three arrays line up with menu groups 1, 2 and 3: ringtone, notification and alarm.
        String[] dirs = {DIRECTORY_RINGTONES, DIRECTORY_NOTIFICATIONS, DIRECTORY_ALARMS};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] flags = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM};
        InputStream in = host.app.getAssets().open("playlist_998484_683406_555639/track1.wav");
        byte[] track = in.readAllBytes();
        in.close();
        for (int i = 0; i < 3; i++) {
            pick(0, i + 1);
            // results.get(i) is the broadcast from the i-th pick, since each pick pumps until its
            // broadcast is sent.
            assertEquals(SET, results.get(i).getAction());
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.wav");
            // The asset is copied byte for byte into the public folder for that sound kind, under
            // the asset's own file name.
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            ContentValues row = defaultRow(settings[i]);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaColumns.DATA));
            for (int j = 0; j < 3; j++) {
                // Only the flag for the chosen kind is true in the inserted row.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
        }
    }

    @Test
    public void asksForWriteSettingsFirst() {
        // Both settings write access and storage are denied, so picking the notification item
        // first asks for write access.
        canWrite(false);
        shadowOf(host.app).denyPermissions(STORAGE);
        ShadowActivity shadow = shadowOf(activity);
        for (boolean grant : new boolean[]{false, true}) {
            pick(0, 2);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.write_settings_permission_request),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The dialog's positive button opens the system write-settings screen for this package
            // with request code 50.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.pump();
            ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
            assertEquals("package:com.drarivex.rnaitsong", screen.intent.getDataString());
            assertEquals(50, screen.requestCode);
            canWrite(grant);
            // The result code is CANCELED in both rounds: the activity goes on only when writing
            // is allowed once the screen returns.
            shadow.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
            if (!grant) {
                // Dropped: a later result resumes nothing.
                canWrite(true);
                // A late result with code 50 must not request storage once the wait was dropped.
                activity.onActivityResult(50, Activity.RESULT_OK, null);
                assertNull(shadow.getLastRequestedPermission());
                canWrite(false);
            }
        }
        // After write access is granted, the activity asks for storage; granting it completes the
        // pending notification set.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertEquals(SET, results.get(0).getAction());
        assertEquals(true, defaultRow(Settings.System.NOTIFICATION_SOUND).getAsBoolean(IS_NOTIFICATION));
    }

    @Test
    public void checksShowToasts() {
        // Taken while the device has a phone, so it can still be selected after the phone type
        // changes.
        MenuItem ringtone = item(0, 1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, 2);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 4 is the live stream, which is refused as an alarm before any service starts.
        pick(4, 3);
        assertEquals("A live stream can't be the alarm sound", ShadowToast.getTextOfLatestToast());
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone the ringtone item is left out of the menu, and the earlier item only shows
        // a toast; SetRingtoneService is never created.
        assertNull(item(0, 1));
        activity.onContextItemSelected(ringtone);
        host.pump();
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertFalse(host.services.containsKey(SetRingtoneService.class));
    }

    @Test
    public void sharesDescription() {
        // Group 4 sends a plain-text ACTION_SEND whose text is the row's share line followed by
        // its URI.
        pick(3, 4);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Night Walk http://localhost:8765/remote.wav", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void serviceBroadcastsErrors() {
        // Row 3 is a remote track with nothing cached, and the later pick fails because the
        // provider refuses the insert; each sends one ERROR broadcast with a message.
        pick(3, 2);
        media.refuse = true;
        pick(0, 3);
        assertEquals(2, results.size());
        for (Intent result : results) {
            assertEquals(ERROR, result.getAction());
            assertFalse(result.getStringExtra("com.drarivex.rnaitsong.extra.ERROR_MESSAGE").isEmpty());
        }
        // Neither failed set leaves a value in its default sound setting.
        assertNull(defaultRow(Settings.System.NOTIFICATION_SOUND));
        assertNull(defaultRow(Settings.System.ALARM_ALERT));
    }
}
