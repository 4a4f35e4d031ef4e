/*
 * Handles each request on the IntentService worker thread. It picks a public folder by the sound
 * type and copies the sound there from the app's assets or a URL. It then registers the copy in
 * the media store with flags for its use and sets it as the system default. Exactly one local
 * broadcast, success or error, follows each request.
 */
package com.garvevik.construction;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Copies a sound to external storage, adds it to the media store and makes it the default
 * sound of RINGTONE_TYPE (RingtoneManager's 1 ringtone, 2 notification, 4 alarm). Broadcasts
 * RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.garvevik.construction.SetRingtoneService.";

    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Only types 1 and 2 have their own folders; any other type, 4 included, goes to the
            // alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            // The file name is the uri's last segment, so "sounds/horn.mp3" gives "horn.mp3"; a
            // uri without '/' is used whole.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            // Asset items are read from the app's assets by their path under folder; others are
            // fetched from their uri as a URL. An existing file of that name is overwritten.
            try (InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder)) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one flag is true for types 1, 2 and 4; any other type stores all three as
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null insert result becomes an IOException carrying the file path, so it ends up as
            // ERROR.
            if (uri == null) {
                throw new IOException(file.getAbsolutePath());
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null" rather than failing.
            result.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, String.valueOf(e.getMessage())));
        }
        // Receivers' filters need CATEGORY_DEFAULT to match this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
