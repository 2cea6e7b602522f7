/*
 * Tests the Audio524014 screen under Robolectric against the media server and the real playback
 * service, whose binder is registered so the screen's bind reaches it. open() enters the screen
 * through the launcher list as a user would, and drive() then empties the started-service queue.
 * It hands AudioService intents to the one shared service and each other intent to a new playlist
 * manager instance, idling the main looper after each so results reach the screen. Tests then read
 * rows, the refresh item, service state and the track info dialog. tearDown destroys every screen
 * still open before stopping the server and service and resetting DataSource.
 */
package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.lang.reflect.Method;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import standin.MediaServer;

/** Audio524014 opened from the launcher, with its playlist manager, the playback service and the media server. */
@RunWith(RobolectricTestRunner.class)
public class Audio524014Test {
    /**
     * Path whose hit count on the server tells whether the .m3u entry was fetched and expanded, or
     * skipped because a saved list was loaded.
     */
    private static final String M3U = "/playlists/Audio524014.m3u";
    private Application app;
    private MediaServer server;
    private ServiceController<AudioService> audio;
    /**
     * Every screen opened; a test that destroys one itself removes it here so tearDown does not
     * destroy it a second time.
     */
    private final List<ActivityController<Audio524014>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MediaServer.start(app.getString(R.string.media_server_url));
        // Every prepared source reports a 1000 ms duration, so one second of looper time ends a
        // track; the refresh test relies on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The screen's bind reaches the real playback service.
        Intent start = new Intent("com.mivorio.dev546104.app964280.audio.action.START", null, app, AudioService.class);
        // Only created, not started: its commands arrive through drive(), and onBind must be
        // callable for the registration below.
        audio = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.get().onBind(start));
    }

    @After
    public void tearDown() {
        // A screen left running would keep its receiver on the process-wide broadcast manager.
        for (ActivityController<Audio524014> screen : screens) {
            // Runs the full lifecycle so the screen's own teardown runs.
            screen.pause().stop().destroy();
        }
        server.stop();
        audio.destroy();
        // Clears the descriptor transform and the metadata the track info tests register, so the
        // next test's retriever starts empty.
        DataSource.reset();
    }

    /** Taps the screen's entry in the launcher and starts the screen with the intent it sends. */
    private ActivityController<Audio524014> open() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // The screen's index in SCREENS is its row in the launcher list; a missing class would
        // give -1.
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio524014.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ActivityController<Audio524014> screen =
                Robolectric.buildActivity(Audio524014.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screens.add(screen);
        // Runs the services the screen started while being created, so the playlist is shown
        // before the screen is returned.
        drive();
        return screen;
    }

    /**
     * Runs the services the app started, in order: the playlist manager's intents on a fresh
     * manager, as its worker thread would, and the playback service's on the bound service.
     */
    private void drive() throws Exception {
        // Idles first so anything the screen posted, such as a startService, is queued before the
        // loop reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Intents started while another is being handled join the same queue and are run in start
        // order until none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else {
                // A fresh instance per intent, so no field state carries over from an earlier
                // request.
                IntentService manager = Robolectric.buildService(Audio524014_PlaylistManager.class).create().get();
                // onHandleIntent is protected, so it is reached by reflection and run
                // synchronously on the test thread.
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(manager, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(Audio524014 screen, int index) {
        // Idles so adapter changes are laid out; findViewByPosition returns null for a row that is
        // not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.recyclerView.getLayoutManager().findViewByPosition(index);
    }

    private List<String> titles(Audio524014 screen) {
        List<String> titles = new ArrayList<>();
        // Reads one title per adapter position, so it needs every row to be laid out.
        for (int i = 0; i < screen.recyclerView.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Picks "track info", the only entry of the row's context menu, lets the lookup finish and returns the rows the info dialog shows. */
    private String trackInfo(Audio524014 screen, int index) throws Exception {
        row(screen, index).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, entries.getAdapter().getCount());
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), entries.getAdapter().getItem(0).toString());
        entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
        // Blocks until the lookup finishes and rethrows its failure; the idle that follows
        // delivers its result to the dialog.
        if (screen.metadataTask != null) screen.metadataTask.get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Title, then five fields joined by '|', with a hidden field left empty: "Radio|||||Live
        // stream" is the title and the description with the other four fields hidden.
        StringBuilder shown = new StringBuilder(((TextView) info.findViewById(R.id.title_text)).getText());
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) info.findViewById(id);
            shown.append('|').append(text.getVisibility() == View.VISIBLE ? text.getText() : "");
        }
        return shown.toString();
    }

    @Test
    public void showsItsPlaylistExpandedSavedOnStopAndLoadedWhileFresh() throws Exception {
        ActivityController<Audio524014> first = open();
        // No saved playlist: the arrays are expanded, the .m3u entry into the two tracks it lists.
        assertEquals(Arrays.asList("Chime", "Evening", "Radio", "Night again", "Night radio"), titles(first.get()));
        // One hit: the .m3u was fetched once, for this expansion.
        assertEquals(1, server.hits(M3U));

        // Removed before the stop, so any saved list the second screen finds was written by this
        // stop.
        app.deleteFile("Audio524014_playlist.json");
        first.pause().stop().destroy();
        screens.remove(first);
        // Runs the save request the stop started.
        drive();
        ActivityController<Audio524014> second = open();
        assertEquals(Arrays.asList("Chime", "Evening", "Radio", "Night again", "Night radio"), titles(second.get()));
        // Still one hit: the second screen loaded the saved list instead of expanding the .m3u
        // again.
        assertEquals(1, server.hits(M3U));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerOnTheMenuItem() throws Exception {
        Audio524014 screen = open().get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // An expanded action view is the spinner; it collapses once the manager's answer arrives.
        assertTrue(refresh.isActionViewExpanded());
        drive();
        assertFalse(refresh.isActionViewExpanded());
        // A refresh fetches the .m3u again even though a list is already shown.
        assertEquals(2, server.hits(M3U));
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void tappedTrackPlaysThroughTheServiceAndPlaybackGoesOnThroughARefresh() throws Exception {
        Audio524014 screen = open().get();
        // Row 1 is "Evening".
        row(screen, 1).performClick();
        drive();
        AudioService service = audio.get();
        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals(Audio524014.class.getName(), service.getPlaylist().id);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        drive();
        // With 1000 ms per track, Evening ends and the service moves on to Radio, so its playlist
        // survived the refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Radio", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // The screen opens the asset itself; every descriptor it hands the retriever is this source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Metadata is keyed on the same source the transform returns, so the retriever finds it.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Audio524014");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        assertEquals("Chime|Mivorio Studio|Audio524014|2019||Packaged with the app", trackInfo(open().get(), 0));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFromItsServer() throws Exception {
        // The status page text follows the title in the title view; artist, album and year are
        // empty, and the status and description are filled.
        assertEquals("Radio\n\nSine tone, 440 Hz||||Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\n"
                + "Maximum listeners: 32\nBitrate: 128 kbit/s|Live stream", trackInfo(open().get(), 2));
    }

    @Test
    public void unreadableStatusPageGivesTitleAndDescriptionOnly() throws Exception {
        // The status page can't be parsed, so the lookup yields no status and those fields stay
        // hidden.
        server.unreadableStatus = true;
        Audio524014 screen = open().get();
        assertEquals("Radio|||||Live stream", trackInfo(screen, 2));
        // The stream is not looked up again, so a readable page makes no difference now.
        server.unreadableStatus = false;
        // The platform prepares dialog 2 at every show; Robolectric only when it creates it.
        screen.removeDialog(2);
        // Same result although the page is now readable, showing the stream's first lookup result
        // is reused.
        assertEquals("Radio|||||Live stream", trackInfo(screen, 2));
    }
}
