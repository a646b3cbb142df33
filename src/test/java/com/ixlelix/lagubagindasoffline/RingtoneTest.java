/*
 * Covers choosing a system sound from a row's context menu: the screen starts SetRingtoneService,
 * whose RINGTONE_SET and ERROR broadcasts are recorded without their prefix. LegacyMediaStore
 * stands in for the media store so the service's query, insert and update can be checked row by
 * row. runSetRingtoneService runs whatever services the screen started and tells whether the
 * ringtone service was among them. One test sets each sound type and checks the copied file, its
 * media row and the system default; the other walks refused permissions, unsupported tracks and
 * missing storage, each of which must set nothing.
 */
package com.ixlelix.lagubagindasoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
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
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Arrays;
import java.util.List;

/** Setting a track as a system sound, through the rows' context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private static final String PREFIX = "com.ixlelix.lagubagindasoffline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private LegacyMediaStore mediaStore;

    @Before
    public void setUp()
    {
        // Storage must read as mounted for a sound to be set; the refusal test removes it to check
        // that case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Strips the prefix, leaving "RINGTONE_SET" or "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        Start.hostBoundServices(RuntimeEnvironment.getApplication());
        // Registered under the media store's authority, so the app's resolver calls on media URIs
        // reach this provider.
        mediaStore = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The media store as an app targeting SDK 28 sees it (rows name their file in DATA); Robolectric's serves scoped storage only. */
    public static class LegacyMediaStore extends ContentProvider
    {
        /**
         * Row ids are 1-based: the row at index i has id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            // Returns only _ID, for each row whose DATA equals the first selection argument; the
            // projection, selection text and sort order are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID});
            for (int i = 0; i < rows.size(); i++)
                if (args[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA)))
                    cursor.addRow(new Object[]{i + 1});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // The new row's id is the list's new size, i.e. its index plus one.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args)
        {
            // Turns the 1-based id back into an index and replaces the whole row with the new
            // values.
            rows.set((int) ContentUris.parseId(uri) - 1, values);
            return 1;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }

    /** Runs the services the screen started, as the phone would; false when no SetRingtoneService was among them. */
    private boolean runSetRingtoneService()
    {
        // Every started service runs; anyMatch only reports whether one of them was a
        // SetRingtoneService.
        return Start.runStartedServices(app).stream().anyMatch(service -> service instanceof SetRingtoneService);
    }

    /** Opens the screen, which has the playlist manager expand the bundled playlist. */
    private Audio498501 open()
    {
        Audio498501 activity = Robolectric.buildActivity(Audio498501.class).setup().get();
        // Runs the services the screen started on opening before any row is chosen.
        runSetRingtoneService();
        return activity;
    }

    private void setCanWriteSettings(boolean allowed)
    {
        // Sets the app-op behind WRITE_SETTINGS; the assert checks that Settings.System.canWrite
        // follows it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(app));
    }

    /** Answers the screen's storage request as the system's permission screen does. */
    private static void answerStorageRequest(Audio498501 activity, int result)
    {
        // The screen must have asked for exactly the storage write permission.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The request arrives as a started activity, so the answer comes back as its result,
        // carrying the names and results the system would send.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, answer);
        TrackInfoTest.idle();
    }

    @Test
    public void eachTypeBecomesTheSystemDefaultOfTheCopiedTrack() throws Exception
    {
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio498501 activity = open();
        byte[] track;
        try (InputStream in = app.getAssets().open("Audio498501/playlist_935131_636870_498501/track2.mp3"))
        {
            track = in.readAllBytes();
        }

        // The four arrays are aligned: index i gives one sound type's menu item, public folder and
        // media store flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] items = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        List<Uri> defaults = new ArrayList<>();
        for (int i = 0; i < 3; i++)
        {
            // Row 1 is River Song, whose title the media row must carry.
            TrackInfoTest.choose(activity, 1, items[i]);
            assertTrue(runSetRingtoneService());
            assertEquals("RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));

            // The copy keeps the asset's file name, inside the public folder of the chosen type.
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "track2.mp3");
            assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // The system default points at the media row: EXTERNAL_CONTENT_URI followed by that
            // row's id.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + ContentUris.parseId(sound), sound.toString());
            ContentValues values = mediaStore.rows.get((int) ContentUris.parseId(sound) - 1);
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("River Song", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // Only the chosen type's flag is true; the other two are false.
            for (int f = 0; f < 3; f++)
                assertEquals(f == i, values.getAsBoolean(flags[f]));
            defaults.add(sound);
        }

        // Set again: the track's media store entry is updated, not added twice
        TrackInfoTest.choose(activity, 1, items[0]);
        assertTrue(runSetRingtoneService());
        // Setting the ringtone again finds the existing copy through DATA and updates its row, so
        // the count stays at three.
        assertEquals(3, mediaStore.rows.size());
        // Each type's copy lives in its own folder, so each got its own row and a distinct
        // default.
        assertEquals(3, new HashSet<>(defaults).size());
        assertEquals(defaults.get(0), RingtoneManager.getActualDefaultRingtoneUri(app, types[0]));
    }

    @Test
    public void deniedPermissionsAndRefusedTracksSetNothing() throws Exception
    {
        setCanWriteSettings(false);
        Audio498501 activity = open();

        // WRITE_SETTINGS: the explaining dialog, then the system screen, which comes back refused
        TrackInfoTest.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        // button1 is the dialog's positive button, which leads on to the system settings screen.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        TrackInfoTest.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The result comes back cancelled while writing settings is still not allowed, so no
        // service may start.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(runSetRingtoneService());

        // Storage: the runtime request, denied
        setCanWriteSettings(true);
        TrackInfoTest.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        answerStorageRequest(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(runSetRingtoneService());

        // A ringtone asked for while the storage request is open, on a device that has no phone
        TrackInfoTest.choose(activity, 0, R.string.audio_context_menu_ringtone);
        // The phone type changes only after the ringtone was chosen, so the check is made when the
        // storage grant arrives.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorageRequest(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertFalse(runSetRingtoneService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 4 is a live stream, which is refused with a toast naming the sound type.
        TrackInfoTest.choose(activity, 4, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoTest.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertFalse(runSetRingtoneService());
        // None of the refused cases reached the service, so no broadcast was sent.
        assertTrue(broadcasts.isEmpty());

        // A web track not downloaded can't be read: the service reports the failed step
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is a web track; unlike the refusals above, the service does start and reports
        // ERROR.
        TrackInfoTest.choose(activity, 3, R.string.audio_context_menu_alarm_sound);
        assertTrue(runSetRingtoneService());
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        // The failed attempt left no sound type with a default set.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }
}
