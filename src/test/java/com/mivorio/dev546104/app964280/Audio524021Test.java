/*
 * Exercises screen Audio524021 from the launcher, with any bind to AudioService answered by a real
 * service and a local MediaServer at the configured URL. start() opens the screen and requires its
 * first manager request to be LOAD. shown() also requires EXPAND, which is the first-launch path.
 * Manager requests are taken off the started-service queue and handled on the test thread, and the
 * main looper is idled afterwards so results reach the screen. trackInfo reduces the info dialog
 * to a pipe-joined string of six fields, so each test compares a single value.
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
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Path;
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

/** Audio524021 opened from the launcher, its playlist manager driven as its worker thread would run it. */
@RunWith(RobolectricTestRunner.class)
public class Audio524021Test {
    /**
     * Expected row titles after the first expansion, and unchanged after reloading the saved
     * playlist or refreshing.
     */
    private static final String TITLES = "[Opening, Evening, Radio, Night again, Night radio]";
    private Application app;
    private MediaServer server;
    private ServiceController<AudioService> playback;
    private ActivityController<Audio524021> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MediaServer.start(app.getString(R.string.media_server_url));
        playback = Robolectric.buildService(AudioService.class).create();
        // Resolves any bind to the AudioService component, whatever the intent's action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                playback.get().onBind(null));
    }

    @After
    public void tearDown() {
        // Every test goes through start(), so controller is set by this point.
        controller.pause().stop().destroy();
        playback.destroy();
        server.stop();
    }

    /** Taps the screen's entry in the launcher, starts the activity it asks for and runs the manager's LOAD. */
    private Audio524021 start() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio524021.class);
        // The row's view is passed along with its position, so listeners that read the view also
        // work.
        list.performItemClick(list.getChildAt(position), position, position);
        controller = Robolectric.buildActivity(Audio524021.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // Each launch must begin with LOAD. A different first request fails the test inside this
        // helper.
        assertEquals("LOAD", runManager());
        return controller.get();
    }

    /** The next intent the screen sent to the service (bindings included), or null. */
    private Intent next(Class<?> service) {
        // Dequeues started intents until one targets the given component. Others are consumed and
        // lost. Returns null once the queue is empty.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Runs the next request the screen sent its playlist manager; returns the request's action. */
    private String runManager() {
        Intent request = next(Audio524021_PlaylistManager.class);
        // The service is built without an intent; the request reaches it only through
        // onHandleIntent on this thread.
        Robolectric.buildService(Audio524021_PlaylistManager.class).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
        // Strips everything up to the last dot, so "...PlaylistManager.action.SAVE" becomes
        // "SAVE".
        return request.getAction().replaceAll(".*\\.", "");
    }

    /** First start: no saved playlist, so the arrays are expanded. */
    private Audio524021 shown() {
        Audio524021 screen = start();
        assertEquals("EXPAND", runManager());
        return screen;
    }

    private View row(Audio524021 screen, int index) {
        // Idles first so adapter changes are laid out. findViewByPosition returns null for a row
        // that has not been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.recyclerView.getLayoutManager().findViewByPosition(index);
    }

    private String titles(Audio524021 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.recyclerView.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles.toString();
    }

    /** Chooses "Track info", the only entry of the row's context menu, lets the lookup finish and reads the info dialog. */
    private String trackInfo(Audio524021 screen, int index) throws Exception {
        row(screen, index).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The context menu must hold exactly one entry.
        assertEquals(1, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(0);
        // The lookup task may still be running. get() blocks until it finishes, so the following
        // idle delivers its result to the dialog. It is null when no lookup was started.
        if (screen.metadataTask != null) {
            screen.metadataTask.get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
            // Hidden fields read as "-", so the string also records which views the dialog shows.
            shown.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "-");
        }
        // Order is title|artist|album|year|status|description, matching the ids above.
        return String.join("|", shown);
    }

    @Test
    public void showsItsExpandedPlaylistSavesItOnStopAndLoadsItNextTime() {
        assertEquals(TITLES, titles(shown()));
        // Stopping, not destroying, must be what queues SAVE.
        controller.stop();
        assertEquals("SAVE", runManager());
        controller.destroy();

        Audio524021 screen = start();
        // After LOAD, the second start queues no further manager request, so the saved playlist is
        // used without an EXPAND.
        assertNull(next(Audio524021_PlaylistManager.class));
        assertEquals(TITLES, titles(screen));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinnerShowing() {
        Audio524021 screen = shown();
        AudioItem before = ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(0);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the EXPAND request is pending and
        // collapses once it has run.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("EXPAND", runManager());
        assertFalse(refresh.isActionViewExpanded());
        // Re-expansion puts new item objects in the adapter, even though the titles are the same.
        assertNotSame(before, ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(0));
        assertEquals(TITLES, titles(screen));
    }

    @Test
    public void tappedTrackPlaysThroughTheAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(shown(), 1).performClick();
        // The row tap's intent is handed to the bound service by hand, with start id 1.
        playback.get().onStartCommand(next(AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playback.get().isPlaying());
        assertEquals("Evening", playback.get().getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsATaggedAssetsTags() throws Exception {
        // Any file-descriptor source maps to "asset", so the tags below answer whichever asset the
        // lookup opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Audio524021");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Track 0 is packaged, so its tags are shown and the status field stays hidden.
        assertEquals("Opening|Mivorio Studio|Audio524021|2019|-|Packaged with the app", trackInfo(shown(), 0));
    }

    @Test
    public void trackInfoOfAListedAssetThatIsNotPackagedShowsTitleAndDescription() throws Exception {
        shown();
        controller.stop();
        assertEquals("SAVE", runManager());
        controller.destroy();
        Path saved = app.getFileStreamPath("Audio524021_playlist.json").toPath();
        // Rewrites the saved playlist so track 0 names a file the app does not package. The info
        // dialog then has no tags to show.
        Files.write(saved, new String(Files.readAllBytes(saved), "UTF-8").replace("opening.mp3", "gone.mp3").getBytes("UTF-8"));
        assertEquals("Opening|-|-|-|-|Packaged with the app", trackInfo(start(), 0));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusFromItsServer() throws Exception {
        // The status field lists the stream server's figures line by line, and the title field
        // carries the description.
        assertEquals("Radio\n\nSine tone, 440 Hz|-|-|-|Stream is online\nListeners: 0 (0 unique)\n"
                + "Peak listeners: 0\nMaximum listeners: 32\nBitrate: 128 kbit/s|Live stream", trackInfo(shown(), 2));
    }

    @Test
    public void trackInfoFallsBackToTitleAndDescriptionForAnUnreadableStatusPage() throws Exception {
        Audio524021 screen = shown();
        // An unreadable status page leaves only title and description, like a track without tags.
        server.unreadableStatus = true;
        assertEquals("Radio|-|-|-|-|Live stream", trackInfo(screen, 2));
        // The stream is not looked up again, so a readable page makes no difference now.
        server.unreadableStatus = false;
        // The platform prepares dialog 2 at every show; Robolectric only when it creates it.
        screen.removeDialog(2);
        assertEquals("Radio|-|-|-|-|Live stream", trackInfo(screen, 2));
    }
}
