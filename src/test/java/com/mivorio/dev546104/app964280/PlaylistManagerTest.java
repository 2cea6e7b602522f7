/*
 * Runs the same five checks against each of the eleven playlist-manager services, one run per
 * two-digit suffix, loading each class by reflection because the test names no common type for
 * them. Requests are intents with screen-specific action names. Each request runs synchronously
 * through IntentService.onHandleIntent on a freshly built service, then the main looper is idled
 * so local broadcasts reach the receiver registered in setUp. Only the manager's static
 * current-playlist getter and setter carry state between requests: save() sets it before SAVE, and
 * later tests read it after LOAD or EXPAND.
 */
package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.MediaServer;

/** Each of the eleven playlist managers, driven through its own intents, broadcasts and static API. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key; unlike actions and broadcasts, it carries no screen name, so it
     * is the same for all eleven managers.
     */
    private static final String EXTRA = "com.mivorio.dev546104.app964280.PlaylistManager.extra.";

    /**
     * "{0}" names each run after its suffix, so a failure shows which manager broke.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        // Each suffix must match a class Audio5240<nn>_PlaylistManager, or the constructor throws
        // ClassNotFoundException before any test runs.
        for (String nn : new String[] {"10", "14", "17", "18", "21", "23", "44", "45", "46", "47", "48"}) {
            list.add(new Object[] {nn});
        }
        return list;
    }

    private final String screen;
    private final Class<?> manager;
    private final String file;
    private Context context;
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * For "17" this gives screen Audio524017, class
     * com.mivorio.dev546104.app964280.Audio524017_PlaylistManager and file
     * Audio524017_playlist.json.
     */
    public PlaylistManagerTest(String nn) throws Exception {
        screen = "Audio5240" + nn;
        manager = Class.forName("com.mivorio.dev546104.app964280." + screen + "_PlaylistManager");
        file = screen + "_playlist.json";
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // A broadcast matches only if every one of its categories is in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void saveThenLoadRoundTrips() throws Exception {
        Playlist saved = save();
        // LOAD runs on a new service instance, so what it reports depends on the file SAVE wrote.
        handle((Intent) call("createLoadIntent", context, file));
        assertBroadcast("PLAYLIST_LOADED", null);
        Playlist loaded = (Playlist) call("CurrentPlaylist");
        assertTrue(loaded.hasSameOrder(saved));
        // Index 1 is the "file" track "/tracks/morning.mp3", which checks that a track's URI
        // survives the JSON round trip.
        assertEquals(saved.getUri(1), loaded.getUri(1));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.isSamePlaylist(saved));
    }

    @Test
    public void oldFileIsStale() throws Exception {
        save();
        File json = context.getFileStreamPath(file);
        String text = new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8);
        // 2 × 86400000 ms is 172800000 ms, twice the one-day default checked below.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Only the first "timestamp":<digits> is rewritten, and the pattern expects no space after
        // the colon.
        Files.write(json.toPath(), text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + twoDaysAgo).getBytes(StandardCharsets.UTF_8));
        Intent load = (Intent) call("createLoadIntent", context, file);
        load.removeExtra(EXTRA + "MAX_AGE_MILLISECS");  // the default maximum age of one day
        handle(load);
        // Two days exceeds the one-day default, so the file is reported STALE rather than loaded.
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE");
    }

    @Test
    public void theExpandedPlaylistReachesThePlayingService() throws Exception {
        // The manager is expected to hand its expanded playlist to this running AudioService,
        // replacing the saved one set next.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.playlist = save();
        // The server listens on the port in media_server_url and serves stubs/media; it is stopped
        // in finally so a failing expansion still frees the port.
        MediaServer server = MediaServer.start(context.getString(R.string.media_server_url));
        try {
            handle(expand());
        } finally {
            server.stop();
        }
        assertBroadcast("PLAYLIST_EXPANDED", null);
        // assertSame requires the very object the manager holds, not an equal copy.
        assertSame(call("CurrentPlaylist"), service.playlist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void aCancelBeforeTheExpansionIsReportedOnce() throws Exception {
        save();
        // One instance receives both intents so the cancel and the expansion meet in the same
        // service.
        IntentService service = (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
        // The cancel goes in through onStartCommand (start id 1) before EXPAND is handled; because
        // assertBroadcast demands exactly one broadcast, the cancel must produce a single ERROR
        // and nothing else.
        service.onStartCommand(new Intent(prefix() + "action.CANCEL"), 0, 1);
        handle(service, expand());
        assertBroadcast("ERROR", "CANCELLED_EXPANDING");
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsALoadingError() throws Exception {
        // Plain text in place of JSON must give ERROR_LOADING, which the loader keeps distinct
        // from STALE.
        Files.write(context.getFileStreamPath(file).toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
        handle((Intent) call("createLoadIntent", context, file));
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING");
    }

    /** An EXPAND of the screen's own arrays that saves nothing. */
    private Intent expand() {
        // The empty FILENAME leaves nothing saved, so only the EXPANDED broadcast is expected.
        Intent intent = new Intent(prefix() + "action.EXPAND").putExtra(EXTRA + "FILENAME", "");
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Resource names come from the extra names: "FILES" gives Audio524017_track_files, and
            // "TRACK_TYPES" becomes "track_types" and then "types", giving
            // Audio524017_track_types; getIdentifier returns 0 for an absent array.
            String name = screen + "_track_" + array.toLowerCase().replace("track_", "");
            intent.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
        }
        return intent;
    }

    /** Saves a three-track playlist through the manager's SAVE action. */
    private Playlist save() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "com.mivorio.dev546104.app964280." + screen;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // One track of each type (asset, file, stream) in the same order as the titles and types
        // passed with it.
        Playlist playlist = builder.addTracks(new String[] {"a.mp3", "/tracks/morning.mp3", "/live"},
                new String[] {"A", "Morning", "Radio"}, new String[] {"", "", ""}, new String[] {"asset", "file", "stream"}).build();
        // Index 2 is the last track, so a reload that reset the index to 0 would be caught.
        playlist.setCurrentIndex(2);
        // SAVE writes whatever the static current playlist holds, so it must be set before the
        // intent runs.
        call("CurrentPlaylist", playlist);
        handle(new Intent(prefix() + "action.SAVE").putExtra(EXTRA + "FILENAME", file));
        assertBroadcast("PLAYLIST_SAVED", null);
        // Cleared so each caller's assertBroadcast counts only the broadcast of its own request.
        broadcasts.clear();
        return playlist;
    }

    private String prefix() {
        // For Audio524017 this is "com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.";
        // actions and broadcasts add "action." or "broadcast." to it.
        return "com.mivorio.dev546104.app964280." + screen + ".PlaylistManager.";
    }

    /** Runs the intent on a freshly created manager, as its worker thread would. */
    private void handle(Intent intent) throws Exception {
        // A new instance per call, so no instance state carries between requests; only static
        // state does.
        handle((IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get(), intent);
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // The method is looked up on IntentService, so invoke dispatches to the manager's
        // override; it runs on the test thread, and its exceptions arrive wrapped in
        // InvocationTargetException.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager delivers on the main looper, so broadcasts appear in the list only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcast(String name, String status) {
        // Exactly one broadcast, so a duplicate or extra report fails the test.
        assertEquals(1, broadcasts.size());
        assertEquals(prefix() + "broadcast." + name, broadcasts.get(0).getAction());
        // A null status means the broadcast carries no STATUS extra.
        assertEquals(status, broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Calls the manager's static method; "CurrentPlaylist" stands for its getter or setter of the
     * current playlist (getCurrentPlaylist or getLoadedPlaylist, and the like).
     */
    private Object call(String name, Object... args) throws Exception {
        // The first method that matches both name and argument count wins; getDeclaredMethods has
        // no fixed order, so two same-arity overloads of one name would be picked arbitrarily.
        for (Method m : manager.getDeclaredMethods()) {
            String n = m.getName();
            // With no arguments this matches getCurrentPlaylist or getLoadedPlaylist; with one,
            // setCurrentPlaylist or setLoadedPlaylist.
            boolean match = name.equals("CurrentPlaylist")
                    ? n.matches((args.length == 0 ? "get" : "set") + "(Current|Loaded)Playlist")
                    : n.equals(name);
            if (match && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // The null receiver requires the method to be static.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
