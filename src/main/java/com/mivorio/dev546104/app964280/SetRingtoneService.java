/*
 * Works as one request per intent: onHandleIntent picks the folder, MediaStore flag and label for
 * the sound type, fills the new entry's columns, then opens the track with open(), inserts the
 * entry and hands both streams to copy() before making the entry the default. The track is opened
 * before the entry is inserted, so a track that cannot be read fails before any MediaStore entry
 * is added. Exactly one broadcast goes out per intent, success or error, and every failure on the
 * way is turned into that error broadcast.
 */
package com.mivorio.dev546104.app964280;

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
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track (AUDIO_ITEM) as the default sound of RINGTONE_TYPE, a RingtoneManager type. The
 * track is read from the assets (AUDIO_FOLDER + "/" + uri), from its kept file in the screens'
 * download cache "audio_cache.dat", or else from its url, and copied into the shared Ringtones,
 * Notifications or Alarms folder through a new MediaStore entry flagged for its type, which
 * becomes the default. Broadcasts (local, category DEFAULT) RINGTONE_SET, or ERROR with
 * extra.ERROR_MESSAGE when the track cannot be read, copied or set.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * An asset is read from folder plus its uri; otherwise getSource decides: when it hands back
     * the uri unchanged, the track is read from its url, and any other value is taken as the path
     * of a kept local file.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder + "/" + item.uri);
        }
        String source = AudioCacheMap.getSource(item.uri);
        return source.equals(item.uri) ? new URL(item.uri).openStream() : new FileInputStream(source);
    }

    /**
     * Takes ownership of both streams and closes them even when a read or write throws, so callers
     * must not close them again.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_FOLDER");
        // Any type other than notification or alarm keeps the ringtone folder, flag and label set
        // just below.
        int type = intent.getIntExtra("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        int typeName = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            typeName = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            typeName = R.string.alarm_sound;
        }
        // Starts as the success intent; the catch replaces it with the error intent.
        Intent resultIntent = new Intent("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET");
        try {
            // The entry is named after the uri's last path segment, so a uri "sounds/bell.mp3"
            // gives the name "bell.mp3".
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(flag, true);
            // From Android Q the MediaStore places the file by its relative folder; before that
            // the entry names its full path in the public folder, which mkdirs creates when
            // missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            }
            InputStream in = open(item, folder);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A failed insert closes the already opened stream itself, since copy() is never
            // reached, and ends in the error broadcast.
            if (uri == null) {
                in.close();
                throw new IOException("Not added to the MediaStore: " + item.uri);
            }
            copy(in, getContentResolver().openOutputStream(uri));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException ex) {
            ex.printStackTrace();
            resultIntent = new Intent("com.mivorio.dev546104.app964280.SetRingtoneService.ERROR");
            resultIntent.putExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_set_sound, item.title, getString(typeName)));
        }
        // Both result intents carry this category, so a receiver filtering on DEFAULT gets either.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
