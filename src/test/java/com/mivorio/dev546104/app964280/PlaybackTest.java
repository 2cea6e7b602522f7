/*
 * Tests AudioService directly: it is built from the intent the manifest resolves, reached through
 * its binder, given a playlist and sent play actions through onStartCommand. Every track lasts one
 * second and the main looper is advanced by hand, so each completion happens at a known time. A
 * local broadcast receiver records each state change and error as a short string. The media
 * sources handed to the player are collected so a test can check which file or URL was played.
 */
package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives the playback service as the screens do: bind, hand over a playlist, send actions, follow the broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String P = "com.mivorio.dev546104.app964280.";
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Broadcasts heard, each as the action name without its prefix, followed by the state or error
     * message if one is present; for example "STATE_CHANGED Stopped".
     */
    private final List<String> heard = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring((P + "broadcast.").length());
            String extra = intent.getStringExtra(P + "extra.STATE") != null ? intent.getStringExtra(P + "extra.STATE")
                    : intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            heard.add(extra != null ? action + " " + extra : action);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track lasts one second; the sources the player is given are kept.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Bound as the screens bind, through the service the manifest declares.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        // Fails early if the manifest declares no service answering the start action.
        assertNotNull(app.getPackageManager().resolveService(start, 0));
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // One test registers a cache map under this static name, so it is cleared to keep it from
        // other tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        controller.destroy();
    }

    private Playlist playlist018() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = P + "Audio524018";
        // Three tracks: an asset, a file on the media server and the live stream; the error test
        // shows the file track resolves to the server URL plus its path.
        return builder.addTracks(new String[] {"welcome.mp3", "/tracks/morning.mp3", "/live"}, new String[] {"Welcome", "Morning", "Radio"},
                new String[] {"", "", ""}, new String[] {"asset", "file", "stream"}).build();
    }

    private void send(String action, int index) {
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        // Idling delivers the broadcasts the command posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist playlist = playlist018();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of track 1 after its 1000 ms starts track 1 again.
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track, index 2, wraps to index 0.
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF, index 0 moves to 1 after one second and to 2 after the next; index 2 has no
        // successor, so the player stops there.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, playlist.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotBePreparedReportsAnError() {
        service.setPlaylist(playlist018());
        // Preparing the Morning source throws, so the play request ends with a Stopped state
        // followed by an error naming the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getString(R.string.media_server_url) + "/tracks/morning.mp3"),
                new IOException("unreachable"));
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Morning"), heard.subList(heard.size() - 2, heard.size()));
        assertTrue(service.isStopped());
    }

    /** The play request of a finished download names a playlist the service no longer holds. */
    @Test
    public void aDownloadPlaysFromTheCacheOnceItsPlaylistIsLoaded() throws Exception {
        Playlist playlist = playlist018();
        String url = playlist.getUri(1);
        File file = new File(app.getFilesDir(), "audio_cache/morning.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        // The cache directory is a static field, pointed at where the fake download was written.
        AudioCacheMap.directory = file.getParent();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(url, file.getPath());
        cache.setFlag(url, true);
        // The map marks the track's URL as cached at that file and is registered as the cache the
        // service reads.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);

        Intent load = Audio524018_PlaylistManager.createLoadIntent(app, "Audio524018_playlist.json");
        // The service has been given no playlist, so it starts the load intent and stays stopped
        // until the playlist arrives.
        playDownloaded(playlist.id, PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        // The static callback hands over the loaded playlist, and the waiting request then plays
        // track 1.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPlaylist() == playlist && service.isPlaying());
        // The last source prepared is the cached file's path, not the server URL.
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));

        // A screen handing over its own playlist turns the waiting request off.
        service.setPlaylist(null);
        // A different request code makes a separate PendingIntent for the same load intent.
        playDownloaded(playlist.id, PendingIntent.getService(app, 2, load, PendingIntent.FLAG_IMMUTABLE));
        // Auto-play is turned off after the request, so when the playlist later loads, the service
        // keeps none.
        service.setAutoPlay(false);
        AudioService.onPlaylistLoaded(playlist018());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(service.getPlaylist());
    }

    private void playDownloaded(String playlistId, PendingIntent load) {
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", playlistId)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
    }
}
