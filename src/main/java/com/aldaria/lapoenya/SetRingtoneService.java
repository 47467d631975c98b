/*
 * Runs as an IntentService, so requests are handled one after another on a worker thread. It opens
 * the track as an asset or by URL, copies it into the shared Alarms, Notifications or Ringtones
 * folder, records the copy in the media store, then makes that entry the default sound of the
 * requested type. Whatever the result, it ends with a local broadcast whose action is the class
 * prefix plus RINGTONE_SET or ERROR, in the default category.
 */
package com.aldaria.lapoenya;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under AUDIO_FOLDER, or a file from the net) through the media store into
 * the shared ringtone, notification or alarm folder and makes it the RINGTONE_TYPE sound.
 * Answers with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes both the extras read from the request and the actions of the reply broadcast.
     */
    private static final String PREFIX = "com.aldaria.lapoenya.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the phone ringtone is set.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification is copied into the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // Stays ERROR unless a media-store uri is obtained below, so every failure still gets a
        // reply.
        String action = "ERROR";
        try (InputStream in = item.isAsset()
                ? getAssets().open(item.assetPath(folder))
                : new URL(item.uri).openStream()) {
            // The copy is named after the last path segment of the track's uri.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // For the three known types exactly one of these flags is true, matching the folder
            // chosen above.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // API 29 and up go through the media store; earlier versions write the file directly,
            // then register its path.
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store makes the file in the shared folder and hands out its stream
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                // Creates the folder when it is missing and fails with IOException when it cannot.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("No folder " + dir);
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // The row is inserted after the copy finishes, so it points at a complete file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A null uri means the insert failed, and the reply stays ERROR.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a failing request still reaches the broadcast
            // below.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies in 8 KB chunks until the end of the stream; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
    }
}
