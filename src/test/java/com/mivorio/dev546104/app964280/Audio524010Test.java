/*
 * Tests open Audio524010 the way a user does, through the launcher list, then play the parts of
 * the app that run elsewhere by hand: each playlist manager request is handled synchronously on a
 * fresh manager service, and each start intent for AudioService is passed to the one service the
 * screen is bound to. After each step the main looper is idled so broadcasts, task results and row
 * binding land before the assertions. The media server is started in setUp before any screen
 * exists and stopped in tearDown after the screen and the playback service are gone.
 */
package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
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

/** Audio524010 opened from the launcher, its playlist manager driven as its worker thread would run it. */
@RunWith(RobolectricTestRunner.class)
public class Audio524010Test {
    /**
     * The five titles in list order, formatted as List.toString formats the list titles() builds.
     */
    private static final String TITLES = "[Bell, Morning, Radio, Evening again, Night radio]";
    private Application app;
    private MediaServer server;
    private ServiceController<AudioService> playback;
    /**
     * Null until start() runs, which tearDown checks before driving the screen down.
     */
    private ActivityController<Audio524010> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MediaServer.start(app.getString(R.string.media_server_url));
        // The screen binds the real playback service.
        playback = Robolectric.buildService(AudioService.class).create();
        // Binding AudioService yields the binder of the service built above, so the screen and the
        // test drive the same playback.get().
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                playback.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Stopped, so its receiver is gone before the next test's manager broadcasts.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        playback.destroy();
        server.stop();
    }

    private void idle() {
        // Runs everything queued on the main looper: broadcasts, task results, layout and binding.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the screen's entry in the launcher and starts the activity it asks for. */
    private Audio524010 start() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // The launcher's row for this screen is found by its place in SCREENS, which assumes that
        // row is laid out.
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio524010.class);
        list.performItemClick(list.getChildAt(position), position, position);
        // The intent the launcher started opens the screen, and setup() takes it through create,
        // start and resume.
        controller = Robolectric.buildActivity(Audio524010.class, shadowOf(launcher).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** The next intent the screen sent to the service (bindings included). */
    private Intent next(Class<?> service) {
        Intent intent;
        do {
            // Each call consumes one started or bound intent; intents for other services are
            // skipped, and null means none is left.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Runs the next request the screen sent its playlist manager; returns the request's action. */
    private String runManager() {
        Intent request = next(Audio524010_PlaylistManager.class);
        // A new manager for every request, run on the test thread in place of its worker thread;
        // the idle that follows delivers its broadcast to the screen.
        Robolectric.buildService(Audio524010_PlaylistManager.class).create().get().onHandleIntent(request);
        idle();
        // Only the suffix is returned, so an action ending in ".action.LOAD" reads "LOAD".
        return request.getAction().replace("com.mivorio.dev546104.app964280.Audio524010.PlaylistManager.action.", "");
    }

    /** First start: no saved playlist, so the arrays are expanded. */
    private Audio524010 shown() {
        Audio524010 screen = start();
        assertEquals("LOAD", runManager());
        assertEquals("EXPAND", runManager());
        return screen;
    }

    private View row(Audio524010 screen, int index) {
        // Idles first so pending binds are done; findViewByPosition gives null for a row that is
        // not laid out.
        idle();
        return screen.recyclerView.getLayoutManager().findViewByPosition(index);
    }

    private String titles(Audio524010 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.recyclerView.getAdapter().getItemCount(); i++) {
            // Reads every row's title, so all five rows must be on screen at once.
            titles.add(((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles.toString();
    }

    /** Chooses "Track info", the only entry of the row's context menu, lets the lookup finish and reads the info dialog. */
    private String trackInfo(Audio524010 screen, int index) throws Exception {
        row(screen, index).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(0);
        // Null when the choice started no lookup; get() waits for the background work, and the
        // idle below then runs its result on the main thread.
        if (screen.currentTask != null) {
            screen.currentTask.get();
        }
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.genre_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) info.findViewById(id);
            // A hidden field reads "-", so the joined text shows which fields the dialog left out.
            shown.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "-");
        }
        return String.join("|", shown);
    }

    @Test
    public void showsItsExpandedPlaylistSavesItOnStopAndLoadsItNextTime() {
        Audio524010 screen = shown();
        assertEquals(TITLES, titles(screen));
        controller.stop();
        // Stopping the screen is what sends the save request.
        assertEquals("SAVE", runManager());
        controller.destroy();

        screen = start();
        assertEquals("LOAD", runManager());
        // A saved playlist loads with no expand request behind it.
        assertNull(next(Audio524010_PlaylistManager.class));
        assertEquals(TITLES, titles(screen));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerShowing() {
        Audio524010 screen = shown();
        AudioItem before = ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(0);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // The spinner is the refresh item's expanded action view: it opens when the refresh starts
        // and closes once the manager's result arrives.
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("EXPAND", runManager());
        assertFalse(refresh.isActionViewExpanded());
        // The refresh builds new item objects, so the row's item is another instance with the same
        // titles.
        assertNotSame(before, ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(0));
        assertEquals(TITLES, titles(screen));
    }

    @Test
    public void tappedTrackPlaysThroughTheAudioServiceAndPlaybackGoesOnThroughARefresh() {
        // Every source lasts 1000 ms and prepares at once, so idling the looper for 1000 ms plays
        // a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio524010 screen = shown();
        row(screen, 1).performClick();
        // The start intent the tap sent is handed to the service by hand, with start id 1.
        playback.get().onStartCommand(next(AudioService.class), 0, 1);
        idle();
        assertTrue(playback.get().isPlaying());
        assertEquals("Morning", playback.get().getCurrentItem().title);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        assertEquals("EXPAND", runManager());
        // Morning, index 1 before the refresh, ends here; the player then moves on to Radio at
        // index 2 of the refreshed list, so playback kept its place through the new items.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Radio", playback.get().getCurrentItem().title);
        assertEquals("", mark(screen, 0));
        // Radio is a live stream, so its state reads Streaming, and as the current track its title
        // is bold; row 0 shows nothing.
        assertEquals("Streaming*", mark(screen, 2));
    }

    /** A row's state and, after a '*', whether its title is bold. */
    private String mark(Audio524010 screen, int index) {
        View row = row(screen, index);
        TextView title = (TextView) row.findViewById(R.id.row_title);
        // A null typeface counts as not bold.
        return ((TextView) row.findViewById(R.id.row_state)).getText() + (title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD ? "*" : "");
    }

    @Test
    public void whenATrackEndsOnlyTheNextTracksRowIsMarkedPlaying() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio524010 screen = shown();
        row(screen, 0).performClick();
        playback.get().onStartCommand(next(AudioService.class), 0, 1);
        idle();
        assertEquals("Playing*", mark(screen, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Morning", playback.get().getCurrentItem().title);
        // The finished track's row drops both its state and its bold title, which pass to row 1.
        assertEquals("", mark(screen, 0));
        assertEquals("Playing*", mark(screen, 1));
    }

    @Test
    public void trackInfoShowsATaggedAssetsTags() throws Exception {
        // Every asset descriptor maps to the key "asset", so the tags added under that key are
        // what the retriever reads for any packaged track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Audio524010");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Chime");
        // No year is tagged, so the year field stays hidden, as does the stream status field of a
        // packaged track.
        assertEquals("Bell|Mivorio Studio|Audio524010|Chime|-|-|Packaged with the app", trackInfo(shown(), 0));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFromItsServer() throws Exception {
        // For a live stream the title field also holds the description, the tag fields stay hidden
        // and the status lines come from the server's status page.
        assertEquals("Radio\n\nSine tone, 440 Hz|-|-|-|-|Stream is online\nListeners: 0 (0 unique)\n"
                + "Peak listeners: 0\nMaximum listeners: 32\nBitrate: 128 kbit/s|Live stream", trackInfo(shown(), 2));
    }

    @Test
    public void trackInfoFallsBackToTitleAndDescriptionForAnUnreadableStatusPage() throws Exception {
        Audio524010 screen = shown();
        // An unreadable page gives no status, so the dialog falls back to title and description
        // and the screen remembers the url.
        server.unreadableStatus = true;
        assertEquals("Radio|-|-|-|-|-|Live stream", trackInfo(screen, 2));
        // The stream is not looked up again, so a readable page makes no difference now.
        server.unreadableStatus = false;
        // The platform prepares dialog 2 at every show; Robolectric only when it creates it.
        screen.removeDialog(2);
        assertEquals("Radio|-|-|-|-|-|Live stream", trackInfo(screen, 2));
    }
}
