/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and sound type from the extras. setSound copies the audio into the public folder for that
 * type, registers it with MediaStore and makes it the default. The source is either the app's
 * asset under the given folder or the audio cache's file, which cachedPath requires to exist.
 * Every outcome, including a missing item, ends in a single local broadcast of either RINGTONE_SET
 * or ERROR.
 */
package com.cyreren.mehrab;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item (an asset of AUDIO_FOLDER, or the cached file of a remote item) to the shared
 * Ringtones, Notifications or Alarms folder, registers the copy with MediaStore and makes it the
 * default sound of RINGTONE_TYPE. Answers RINGTONE_SET or ERROR on the local broadcast manager.
 * Live streams, missing storage and phoneless ringtones are refused before it is started.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.cyreren.mehrab.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.cyreren.mehrab.SetRingtoneService.AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, which also selects the Ringtones folder
        // below.
        int type = intent.getIntExtra("com.cyreren.mehrab.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR so that a null item, a refused insert or any thrown exception all end in
        // the error broadcast; only a returned uri switches it.
        String action = "com.cyreren.mehrab.SetRingtoneService.ERROR";
        if (item != null) {
            try {
                Uri uri = setSound(item, folder, type);
                if (uri != null) {
                    action = "com.cyreren.mehrab.SetRingtoneService.RINGTONE_SET";
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeExceptions are caught as well, so each request still sends exactly one
                // broadcast.
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION goes to Notifications, TYPE_ALARM to Alarms, and any other type, e.g.
        // TYPE_ALL, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        String name = AudioCacheService.fileNameOf(item.url);
        // The MIME type comes from the name's extension; an unknown extension gives null, and
        // audio/ogg is stored instead.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/ogg");
        // For the three known types exactly one flag is true; any other type leaves all three
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        // The source is opened before the MediaStore row is inserted, so a missing asset or cached
        // file fails before any row exists.
        try (InputStream input = item.isAsset()
                ? getAssets().open(item.getAssetPath(folder))
                : new FileInputStream(cachedPath(item))) {
            boolean named = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            if (named) {
                // Since Android 10 MediaStore places the file (an app may not set DATA), and the
                // copy is written through the new row
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // Before Q the copy is written to the path stored in DATA, so its public folder is
                // created first.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                // MediaStore refused the row, so nothing was copied and onHandleIntent broadcasts
                // ERROR.
                return null;
            }
            try (OutputStream output = named
                    ? getContentResolver().openOutputStream(uri) : new FileOutputStream(target)) {
                // Copies in 8 KB chunks until read returns -1, and the output is closed before the
                // uri becomes the default.
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, n);
                }
            }
            // Reached only after the copy has finished, so the default sound is set to a complete
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return uri;
        }
    }

    /**
     * Turns a missing cached copy into an IOException, which onHandleIntent reports as ERROR.
     */
    private static String cachedPath(AudioItem item) throws IOException {
        String path = AudioCacheService.getCachedCopy(item);
        if (path == null) {
            throw new IOException("No cached copy of " + item.url);
        }
        return path;
    }
}
