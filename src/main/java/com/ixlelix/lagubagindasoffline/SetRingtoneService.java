/*
 * Each request runs on the IntentService worker thread in this order: onHandleIntent reads the
 * extras, getDirectory maps the sound type to a folder, copyTrack copies the bytes that openTrack
 * opens, register records the copy in the media store, and the resulting uri becomes the default.
 * Whatever fails along the way leaves soundUri null, and every non-null intent ends in exactly one
 * local broadcast.
 */
package com.ixlelix.lagubagindasoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the shared storage
 * folder of that sound type, registers the copy in the media store as a sound of the type and
 * makes it the system default. Broadcasts RINGTONE_SET when done, ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
    public static final String EXTRA_AUDIO_ITEM = "com.ixlelix.lagubagindasoffline.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.ixlelix.lagubagindasoffline.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Holds one of the RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM values.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.ixlelix.lagubagindasoffline.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.ixlelix.lagubagindasoffline.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.ixlelix.lagubagindasoffline.SetRingtoneService.ERROR";

    /** The cache file whose downloads web link tracks are copied from. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra gives 0, which getDirectory maps to null, so the request skips the
        // copy and broadcasts ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory = getDirectory(type);

        Uri soundUri = null;
        // A stream item has no file to copy, so it goes straight to the ERROR broadcast.
        if (item != null && directory != null && !item.type.isStream())
        {
            try
            {
                File file = copyTrack(item, folder, directory);
                soundUri = register(file, item, type);
                // register returns null when an existing entry could not be updated or the insert
                // failed.
                if (soundUri != null)
                {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                    // The system ignores a uri it can't read, so check that it took
                    if (!soundUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type)))
                        soundUri = null;
                }
            }
            catch (IOException | RuntimeException e)
            {
                // I/O and runtime failures in any step are caught here, so they become the ERROR
                // broadcast instead of crashing the worker.
                e.printStackTrace();
                soundUri = null;
            }
        }

        // Listeners tell success from failure by the action alone; the intent carries no extras.
        Intent result = new Intent(soundUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The shared storage folder for RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM; null for another type.
     */
    private static String getDirectory(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;

            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return null;
        }
    }

    private File copyTrack(AudioItem item, String folder, String directory) throws IOException
    {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is missing; if it can't be made, nothing is copied.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Unable to create " + dir);

        String name = AudioItem.getFileName(Uri.parse(item.uri).getPath());
        if (name == null || name.length() == 0)
            throw new FileNotFoundException("No file name in " + item.uri);

        // The copy keeps the track's file name, so setting the same track again overwrites the
        // earlier copy, and register then finds and updates its existing entry.
        File target = new File(dir, name);
        // try-with-resources closes both streams even when a read or write throws midway.
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(target))
        {
            byte[] buffer = new byte[16384];
            int read;
            // read returns -1 at end of stream; a 40,000-byte file arrives as reads of 16384,
            // 16384 and 7232 bytes.
            while ((read = in.read(buffer)) > 0)
                out.write(buffer, 0, read);
        }
        return target;
    }

    /**
     * A bundled track from the assets under the playlist folder, a web link from its cached
     * download, anything else as a local file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);

        if (item.isWebLink())
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
            // A web link is only copied once it has been downloaded; otherwise
            // FileNotFoundException ends the request in ERROR.
            if (cacheMap == null || !cacheMap.isCached(item.uri))
                throw new FileNotFoundException("Not downloaded: " + item.uri);
            return new FileInputStream(cacheMap.getPath(item.uri));
        }

        String path = item.uri.toLowerCase(Locale.US).startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri;
        return new FileInputStream(path);
    }

    /**
     * Adds the copy to the media store as a sound of the type, or updates the entry the same file
     * already has; returns its content uri.
     */
    private Uri register(File file, AudioItem item, int type)
    {
        String path = file.getAbsolutePath();
        // Lower-casing makes "Song.MP3" look up "mp3"; when no extension is found or the type is
        // unknown, mimeType is null and the entry falls back to "audio/mpeg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        if (item.artist != null && item.artist.length() > 0)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three sound flags is true, matching the requested type, and IS_MUSIC
        // is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // The lookup uses the copy's absolute path, so a repeated request updates the existing row
        // instead of adding a duplicate.
        try (Cursor cursor = resolver.query(contentUri, new String[]{BaseColumns._ID}, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null))
        {
            if (cursor != null && cursor.moveToFirst())
            {
                Uri soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                // An update that changes no rows returns null, which leads to the ERROR broadcast.
                return (resolver.update(soundUri, values, null, null) > 0) ? soundUri : null;
            }
        }
        // The insert is reached only when no row has this path, or when the query returned a null
        // cursor.
        return resolver.insert(contentUri, values);
    }
}
