/*
 * Runs each request on the IntentService worker thread: it reads the track, folder and type from
 * the intent extras, calls setRingtone, and turns the outcome into one local broadcast.
 * setRingtone picks the folder from the type and creates it if needed, then copies the stream from
 * openTrack into it with copy. It then replaces any media row for that path and makes the new row
 * the default. An IOException or RuntimeException at any step skips the remaining steps, and its
 * message goes into the ERROR broadcast.
 */
package com.drarivex.rnaitsong;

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
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of that type. Tells the activity with a local RINGTONE_SET or
 * ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.drarivex.rnaitsong.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.drarivex.rnaitsong.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means TYPE_RINGTONE.
        int type = intent.getIntExtra("com.drarivex.rnaitsong.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = setRingtone(item, folder, type);
            result = new Intent("com.drarivex.rnaitsong.SetRingtoneService.RINGTONE_SET");
            result.putExtra("com.drarivex.rnaitsong.SetRingtoneService.RINGTONE_TYPE", type);
            result.putExtra("com.drarivex.rnaitsong.extra.URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent("com.drarivex.rnaitsong.SetRingtoneService.ERROR");
            result.putExtra("com.drarivex.rnaitsong.extra.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // A receiver whose filter lacks this category will not match the broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri setRingtone(final AudioItem item, final String folder, final int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs runs only when the folder is not already there; a false result then means it
        // could not be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // The copy keeps the last path segment of item.uri, so "audio/intro.mp3" becomes
        // "intro.mp3" in the chosen folder. An earlier file with that name is overwritten.
        String name = new File(item.uri).getName();
        File target = new File(dir, name);
        copy(openTrack(item, folder), target);

        String path = target.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty or null title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
        // Exactly one of the three flags is true, matching the type already checked by the switch.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A copy set earlier has the same path; its old row is replaced.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Cannot add " + path + " to the media store");
        }
        // This runs after the copy and insert, so if it throws, the file and media row stay in
        // place while the activity receives ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /**
     * Assets are read from the playlist folder, remote tracks from their downloaded copy, other
     * tracks from their file path.
     */
    private InputStream openTrack(final AudioItem item, final String folder) throws IOException {
        // Checked first, so an asset is always read from the app's assets, whatever its type.
        if (item.isAsset()) {
            // With folder "podcasts" and uri "a.mp3" the asset path is "podcasts/a.mp3"; a null or
            // empty folder uses the uri alone.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.type == AudioItem.Type.REMOTE) {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            // A track that has not been downloaded fails here rather than being fetched, and the
            // request ends with ERROR.
            if (cache == null || !cache.isCached(item.uri)) {
                throw new IOException("Not downloaded: " + item.uri);
            }
            return new FileInputStream(cache.getCachePath(item.uri));
        }
        return new FileInputStream(item.uri);
    }

    /**
     * Both streams are closed even on failure: the inner finally closes the target and the outer
     * one closes the source. The source is closed even if the target cannot be opened.
     */
    private static void copy(final InputStream in, final File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at end of stream; count bytes are written each pass, since
                // a read may fill only part of the buffer.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static String getMimeType(final String name) {
        // The extension is everything after the last dot, lower-cased: "Tone.MP3" gives "mp3". A
        // name with no dot has lastIndexOf -1, so the whole name is used.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/x-wav";
            case "ogg":
                return "audio/ogg";
            case "m4a":
            case "aac":
                return "audio/mp4";
            default:
                // Unlisted extensions map directly, for example "clip.flac" gives "audio/flac".
                return "audio/" + extension;
        }
    }
}
