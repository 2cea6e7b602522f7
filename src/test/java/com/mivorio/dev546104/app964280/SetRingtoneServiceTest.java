package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sets Audio524018's tracks as the device's sounds through the intent its setSoundAs sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev546104.app964280.SetRingtoneService.";
    private Application app;
    private Playlist playlist;
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "com.mivorio.dev546104.app964280.Audio524018";
        playlist = builder.addTracks(app, R.array.Audio524018_track_files, R.array.Audio524018_track_titles,
                R.array.Audio524018_track_descriptions, R.array.Audio524018_track_types).build();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    /** Starts the service as the screen does and runs the started intent; returns the reply's action. */
    private String setAs(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
        return replies.get(replies.size() - 1).getAction();
    }

    /** The default sound of the type as a ringtone picker finds it: its entry's name, folder, flag and bytes. */
    private String defaultSound(int type, String flag) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.TITLE, flag}, null, null, null);
        assertTrue(cursor.moveToFirst());
        String entry = new File(cursor.getString(0), cursor.getString(1)) + " " + cursor.getString(2) + " " + cursor.getInt(3);
        cursor.close();
        InputStream in = app.getContentResolver().openInputStream(uri);
        byte[] bytes = new byte[100000];
        int count = in.read(bytes);
        in.close();
        return entry + " " + Arrays.hashCode(Arrays.copyOf(bytes, count));
    }

    @Test
    public void setsTheAssetAsRingtoneNotificationAndAlarmSound() throws Exception {
        int asset = Arrays.hashCode(Files.readAllBytes(new File("src/main/assets/Audio524018/welcome.mp3").toPath()));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        for (int i = 0; i < types.length; i++) {
            assertEquals(P + "RINGTONE_SET", setAs(playlist.getItem(0), types[i]));
            assertEquals(folders[i] + "/welcome.mp3 Welcome 1 " + asset, defaultSound(types[i], flags[i]));
        }
    }

    @Test
    public void copiesADownloadedTrackFromTheCacheAndReportsAnUnreadableOne() throws Exception {
        // The cache service keeps the download of the remote track; no media server runs.
        AudioItem remote = playlist.getItem(1);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        AudioCacheMap.directory = app.getFilesDir().getPath();
        cache.setFilePath(remote.uri, "1f2e_morning.mp3");
        cache.setFlag(remote.uri, true);
        Files.write(new File(app.getFilesDir(), "1f2e_morning.mp3").toPath(), new byte[] {1, 2, 3});
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        try {
            assertEquals(P + "RINGTONE_SET", setAs(remote, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            AudioCacheService.registerCacheMap("audio_cache.dat", null);
        }
        assertEquals("Notifications/morning.mp3 Morning 1 " + Arrays.hashCode(new byte[] {1, 2, 3}),
                defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION));

        AudioItem missing = new AudioItem("missing.mp3", "Missing", "", AudioItem.TrackType.ASSET);
        assertEquals(P + "ERROR", setAs(missing, RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set Missing as the alarm sound",
                replies.get(replies.size() - 1).getStringExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE"));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
