/*
 * Tests screen Audio524023 with its services run closer to how the system runs them. AudioService
 * and AudioCacheService are created from their bind intents and answer only intents equal to
 * those. FileDownloader requests run on its IntentService worker thread, and any other started
 * service is treated as an IntentService and handled synchronously by reflection. runStarted keeps
 * dispatching started intents by class and idles the main looper between them, so follow-up starts
 * also run. Tests run with the h1000dp qualifier. They cover playlist handling, playback controls,
 * modes across restarts, sharing, track info, ringtone permissions, downloads and the no-playlist
 * case.
 */
package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.MediaServer;

/** Audio524023 started from the launcher, with its services run as the system would run them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio524023Test {
    private static final String P = "com.mivorio.dev546104.app964280.";
    private Application app;
    private MediaServer server;
    /**
     * Every service controller to destroy in tearDown, including the downloader once runStarted
     * creates it.
     */
    private final List<ServiceController<? extends Service>> bound = new ArrayList<>();
    /**
     * Intents runStarted skips because they are binds. They are matched with filterEquals, so
     * extras do not matter.
     */
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Counts every dequeued intent, skipped binds included, and supplies a distinct start id for
     * each downloader start.
     */
    private int requests;
    private AudioService player;
    private AudioCacheService cache;
    /**
     * Created on the first download request and reused afterwards, so one worker thread and queue
     * serve all downloads.
     */
    private ServiceController<FileDownloader> downloader;
    private ActivityController<Audio524023> controller;
    private Audio524023 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MediaServer.start(app.getString(R.string.media_server_url));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        player = bind(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        cache = bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // The screen's receivers stay with the process-wide LocalBroadcastManager until it stops.
        controller.pause().stop().destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Clears the file-descriptor transform the track-info test installs.
        DataSource.reset();
        for (ServiceController<? extends Service> service : bound) {
            service.destroy();
        }
        server.stop();
    }

    /** The binder of a real service answers the screen's bind intent. */
    private <T extends Service> T bind(Class<T> type, Intent intent) {
        // Built with its bind intent, so onBind receives the same intent the screen will bind
        // with.
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        bound.add(service);
        bindIntents.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.get().onBind(intent));
        return service.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the downloader's worker has run every request handed to it. */
    private void drained() throws Exception {
        // Reads IntentService's private looper field. The worker's looper is not otherwise
        // reachable.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        // The worker handles messages in order, so once this posted countdown runs, every earlier
        // request has been handled.
        new Handler((Looper) looper.get(downloader.get())).post(done::countDown);
        // Fails the test if the worker has not caught up within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Runs every request started so far, and those they start in turn (binds are no requests): the
     * downloader's on its worker as on a device, waited for unless the server holds its answers, the
     * others on this thread.
     */
    private void runStarted() throws Exception {
        // Idles first so starts posted by the screen are queued before the loop reads them.
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            requests++;
            if (bindIntents.stream().anyMatch(intent::filterEquals)) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    bound.add(downloader = Robolectric.buildService(FileDownloader.class).create());
                }
                // The start id grows with each dequeued intent. The request is queued to the
                // worker thread, not run here.
                downloader.get().onStartCommand(intent, 0, requests);
                // While server.held is set, downloads block on that latch, so waiting here would
                // never return. The test releases the latch and drains later.
                if (server.held == null) {
                    drained();
                }
            } else {
                @SuppressWarnings("unchecked")
                ServiceController<? extends IntentService> worker = Robolectric.buildService(
                        (Class<? extends IntentService>) Class.forName(name), intent).create();
                // onHandleIntent is protected, so it is invoked through reflection. The worker is
                // destroyed right after its single request.
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(worker.get(), intent);
                worker.destroy();
            }
        }
    }

    /** Taps the screen's entry in the launcher and starts the screen it opens. */
    private void launch() {
        ListView list = (ListView) Robolectric.buildActivity(Activity000.class).setup().get().findViewById(android.R.id.list);
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio524023.class);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent open = shadowOf(app).getNextStartedActivity();
        // Clears the application's queue so the launcher's start is not returned by later lookups.
        shadowOf(app).clearNextStartedActivities();
        controller = Robolectric.buildActivity(Audio524023.class, open).setup();
        screen = controller.get();
        idle();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        idle();
        // Returns null for a row that has not been laid out.
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private List<String> rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            View row = row(i);
            // Rows read as "title|state". An empty state leaves a trailing bar, as in "Night|".
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.row_state)).getText());
        }
        return rows;
    }

    /** Long-presses a row and picks the entry of the given group from the context menu the platform shows. */
    private void pick(int index, int group) {
        row(index).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + group + " for row " + index);
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void playlistIsExpandedSavedRefreshedAndLoadedAgain() throws Exception {
        launch();
        runStarted();
        // After the first pump all five rows show no state. The manager's status is already SAVED
        // without any stop, and the playlist file was fetched once.
        assertEquals("[Prelude|, Night|, Radio|, Morning again|, Night radio|]", rows().toString());
        assertEquals(PlaylistStatus.SAVED, Audio524023_PlaylistManager.readStatus(screen));
        assertEquals(1, server.hits("/playlists/Audio524023.m3u"));

        MenuItem refresh = menu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        runStarted();
        // The refresh item's action view collapses only after the queued requests have run, and
        // the fetch count reaches 2.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, server.hits("/playlists/Audio524023.m3u"));

        controller.pause().stop().destroy();
        runStarted();
        launch();
        runStarted();
        assertEquals(5, rows().size());
        // Relaunching after the destroy-time requests have run loads the five saved rows with no
        // new fetch.
        assertEquals(2, server.hits("/playlists/Audio524023.m3u"));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowPlayback() throws Exception {
        launch();
        runStarted();
        row(1).performClick();
        runStarted();
        assertEquals("Night", title());
        assertTrue(player.isPlaying());
        // While the track plays, the pause button is the visible control.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runStarted();
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(1000, bar.getMax());
        // fromUser true makes the listener seek the player to 500.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        idle();
        assertEquals(500, player.getCurrentPosition());
        // The group-18 entry resets the position to 0 at once, with no pump between.
        pick(1, 18);
        assertEquals(0, player.getCurrentPosition());
        screen.findViewById(R.id.play).performClick();
        runStarted();
        assertTrue(player.isPlaying());

        screen.findViewById(R.id.next).performClick();
        runStarted();
        assertEquals("Radio", title());
        screen.findViewById(R.id.prev).performClick();
        runStarted();
        assertEquals("Night", title());

        pick(1, 16);
        runStarted();
        assertTrue(player.isPaused());
        pick(1, 17);
        runStarted();
        assertTrue(player.isStopped());
        pick(0, 14);
        runStarted();
        assertEquals("Prelude", title());
        screen.onOptionsItemSelected(menu().findItem(R.id.stop));
        runStarted();
        // The menu stop clears the title text.
        assertEquals("", title());
    }

    @Test
    public void shuffleAndRepeatComeFromIndicatorsAndMenuAndLastAcrossRestarts() throws Exception {
        launch();
        runStarted();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // Tapping the repeat indicator toasts the repeat-one text and sets ONE_TRACK on the
        // player.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        screen.onOptionsItemSelected(menu().findItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        controller.pause().stop().destroy();
        // As after a new start of the app: the player holds no playlist.
        player.setPlaylist(null);
        // The relaunch must restore both modes to the player, which at this point holds no
        // playlist.
        launch();
        runStarted();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Menu check states are refreshed by calling onPrepareOptionsMenu directly.
        screen.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareSendsTheCurrentTrackFromTheMenuAndARowsTrackFromItsContextMenu() throws Exception {
        launch();
        runStarted();
        row(1).performClick();
        runStarted();
        screen.onOptionsItemSelected(menu().findItem(R.id.share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The menu share carries the current track's title and URL under the server base.
        assertEquals("Listening to Night " + app.getString(R.string.media_server_url) + "/tracks/night.mp3",
                shared.getStringExtra(Intent.EXTRA_TEXT));
        pick(0, 4);
        // The row share for row 0 carries only the title.
        assertEquals("Listening to Prelude", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsOrStreamStatusAndReportsAFailedLookup() throws Exception {
        launch();
        runStarted();
        // Includes the offset in the key, so each packaged asset gets its own data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        AssetFileDescriptor asset = app.getAssets().openFd("Audio524023/prelude.mp3");
        // Tags are registered against the same descriptor, start offset and length that opening
        // prelude.mp3 yields.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        pick(0, 6);
        idle();
        assertEquals("Mivorio Studio", ((TextView) screen.trackInfoView.findViewById(R.id.artist_text)).getText().toString());
        // Robolectric prepares a managed dialog only when it creates it, so the shown one is removed.
        screen.removeDialog(2);

        pick(2, 6);
        idle();
        assertTrue(((TextView) screen.trackInfoView.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith(screen.getString(R.string.metadata_status_online)));

        // With the server stopped, the stream lookup fails and the failure toast is expected.
        server.stop();
        pick(2, 6);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Restarts the server so tearDown has one to stop.
        server = MediaServer.start(app.getString(R.string.media_server_url));
    }

    @Test
    public void soundIsSetAfterTheSettingsAndStoragePermissionsAndNotWhenStorageIsDenied() throws Exception {
        launch();
        runStarted();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With the settings app-op refused, the group-2 entry first shows an explanation dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(0, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button must open the write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Allowing the app-op and returning RESULT_OK makes the screen go on to request storage
        // with request code 2.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, storage.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting storage lets the screen start the ringtone service, which the pump runs.
        runStarted();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        controller.pause().stop().destroy();
        // Storage is denied for the next launch, so the group-3 entry must ask for it again.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        runStarted();
        pick(0, 3);
        screen.onRequestPermissionsResult(3, shadowOf(screen).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        runStarted();
        // A denied storage request must leave the default alarm sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void downloadsKeepDeleteAndPlayTracksAndTheRowsShowTheirState() throws Exception {
        launch();
        runStarted();
        String morning = app.getString(R.string.media_server_url) + "/tracks/morning.mp3";
        // The server holds its answers, so the first download still runs when its row cancels it.
        server.held = new CountDownLatch(1);
        // Queues downloads for rows 1 and 3. Both rows must read "Queued" before the pump.
        pick(1, 12);
        pick(3, 12);
        assertEquals("Night|Queued Morning again|Queued", rows().get(1) + " " + rows().get(3));
        // Both requests go to the worker, but the pump does not wait because server.held is set.
        runStarted();
        // Polls up to 1000 times at 10 ms, about 10 seconds, until row 1 shows "Downloading".
        for (int i = 0; i < 1000 && !rows().get(1).equals("Night|Downloading"); i++) {
            Thread.sleep(10);
        }
        // Cancels row 1's download while its server answer is still held.
        pick(1, 13);
        runStarted();
        server.held.countDown();
        // Clears the latch so later pumps wait for the worker again, then drains the remaining
        // download.
        server.held = null;
        drained();
        runStarted();
        // The cancelled download must show "Cancelled" while row 3's download completes.
        assertEquals("Night|Cancelled Morning again|Downloaded", rows().get(1) + " " + rows().get(3));

        pick(3, 19);
        runStarted();
        // Deleting row 3's download clears its state and its cache entry.
        assertEquals("Morning again|", rows().get(3));
        assertFalse(cache.isCached(morning));

        pick(1, 11);
        runStarted();
        assertEquals("Night", player.getNowPlayingText());
        // The group-11 entry on an already cancelled row must still lead to playback, and the row
        // shows "Playing".
        assertEquals("Night|Playing", rows().get(1));
    }

    @Test
    public void withoutAPlaylistStepsReportItAndPlayEndsAnotherScreensTrack() throws Exception {
        // The player gets another screen's playlist and starts playing it before this screen
        // opens.
        player.setPlaylist(new Playlist.PlaylistBuilder(P + "Audio524018", "Audio524018").addTracks(app, R.array.Audio524018_track_files,
                R.array.Audio524018_track_titles, R.array.Audio524018_track_descriptions, R.array.Audio524018_track_types).build());
        player.onStartCommand(new Intent(player.getPlayAction(), null, app, AudioService.class), 0, 1);
        // Its playlist cannot be expanded.
        server.stop();
        launch();
        screen.findViewById(R.id.next).performClick();
        // With no playlist loaded, the next button answers with the no-playlist toast.
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.play).performClick();
        runStarted();
        // Play from this screen must leave the player playing with no playlist attached.
        assertTrue(player.isPlaying() && player.getPlaylist() == null);
        // Advancing 1000 ms covers the 1000 ms duration set in setUp, after which the player must
        // be stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(player.isStopped());
    }
}
