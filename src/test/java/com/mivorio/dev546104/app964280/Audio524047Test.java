/*
 * Drives the Audio524047 screen through the launcher. The test keeps the AudioService and
 * AudioCacheService instances that the screen binds to. next reads the started-service queue into
 * a pending list, leaves out bind intents, and hands out the oldest request for a class. run
 * passes a request to the bound AudioService.onStartCommand, or to the protected onHandleIntent of
 * a new IntentService by reflection, then idles the main looper. AsyncTasks run inline, and each
 * started screen is kept in running so tearDown can stop it before resetting the cache map,
 * DataSource state and server.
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
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.MediaServer;

/** Audio524047 started from the launcher, with its services bound and its started services run as their workers would. */
@RunWith(RobolectricTestRunner.class)
public class Audio524047Test {
    /**
     * Package prefix; AudioService bind intents carry P + "audio.action.START".
     */
    private static final String P = "com.mivorio.dev546104.app964280.";
    private Application app;
    private MediaServer server;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio524047> controller;
    private Audio524047 screen;
    /**
     * Started intents that have been read from the queue but not yet claimed, kept in order so
     * that one class's requests do not use up another's.
     */
    private final List<Intent> started = new ArrayList<>();
    /**
     * Screens started and not yet stopped by stop().
     */
    private final List<ActivityController<Audio524047>> running = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MediaServer.start(app.getString(R.string.media_server_url));
        // A 100000 ms duration, which the controls show as "1:40".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // AsyncTask work runs right away on the calling thread, so lookups end before the next
        // assert.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent bindAudio = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // The binder is a ServiceBinder whose serviceRef leads back to the service object, so the
        // test holds the same instance the screen will use.
        audio = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get().onBind(bindAudio)).serviceRef.get();
        // The binder is registered for intents matching bindAudio, the intent the screen binds
        // with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, new ComponentName(app, AudioService.class), audio.onBind(bindAudio));
        bindCache();
    }

    /** A new cache service, as a new process has, is what the screens bind. */
    private void bindCache() {
        // A bind intent with no action; next leaves out cache intents without an action for this
        // reason.
        Intent bindCache = new Intent(app, AudioCacheService.class);
        cache = (AudioCacheService) ((ServiceBinder) Robolectric.buildService(AudioCacheService.class).create().get().onBind(bindCache)).serviceRef.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test, so no screen may stay registered to it.
        for (ActivityController<Audio524047> screen : running) {
            // Pausing and stopping gives each screen the chance to unregister its receivers.
            screen.pause().stop();
        }
        audio.onDestroy();
        cache.onDestroy();
        // Sets the map registered under the cache file name back to null, as the restart test
        // does, before the next test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        DataSource.reset();
        server.stop();
    }

    /** Picks the screen in the launcher and starts the activity the launcher asks for. */
    private void start() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio524047.class);
        // A position is enough for the launcher's listener, so no row view is passed.
        list.performItemClick(null, position, position);
        controller = Robolectric.buildActivity(Audio524047.class, shadowOf(launcher).getNextStartedActivity()).setup();
        running.add(controller);
        screen = controller.get();
        // Work the screen posted while starting runs before the test goes on.
        idle();
    }

    private void stop() {
        controller.pause().stop();
        // Removed so that tearDown does not pause it a second time.
        running.remove(controller);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next request the app started for the service of that class (null when none); bind intents are left out. */
    private Intent next(Class<?> type) {
        // Moves every new started intent into started, leaving out AudioService intents with the
        // bind action and AudioCacheService intents with no action.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!(P + "audio.action.START").equals(intent.getAction())
                    && !(intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))) {
                started.add(intent);
            }
        }
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                // The removal is followed at once by return, so the iteration never goes on after
                // the list has changed.
                started.remove(intent);
                return intent;
            }
        }
        return null;
    }

    /** Runs the next request for the service on this thread, as its worker would, then delivers the broadcasts. */
    private Intent run(Class<?> type) throws Exception {
        Intent intent = next(type);
        // AudioService requests go to the one bound instance, so the screen and the asserts see
        // the same player; other services get a fresh instance for each request.
        if (type == AudioService.class) {
            audio.onStartCommand(intent, 0, 1);
        } else {
            IntentService service = (IntentService) Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
            // onHandleIntent is protected in IntentService, so it is made accessible and invoked
            // by reflection.
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        }
        idle();
        return intent;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // Scrolling lays the row out first; findViewByPosition only finds attached views.
        list().scrollToPosition(index);
        idle();
        return list().getLayoutManager().findViewByPosition(index);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.findViewById(R.id.music_controls), id);
    }

    private Menu menu() {
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Long-presses the row; the groups of the entries in the context menu it shows. */
    private List<Integer> offered(int index) {
        row(index).performLongClick();
        // The row menu is shown as a platform AlertDialog whose list adapter yields MenuItems, and
        // their group ids name the entries.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            groups.add(((MenuItem) entries.getAdapter().getItem(i)).getGroupId());
        }
        return groups;
    }

    /** Long-presses the row and picks the entry of that group from the context menu it shows. */
    private void choose(int index, int group) {
        // The list position of the first entry in that group, which is the item to click.
        int i = offered(index).indexOf(group);
        if (i < 0) {
            throw new AssertionError("row " + index + " offers no entry " + group);
        }
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
        idle();
    }

    /** Starts the screen and lets its playlist manager find no saved playlist and expand the arrays. */
    private void ready() throws Exception {
        start();
        // The first run handles LOAD; with no saved playlist, the second runs the EXPAND that
        // follows.
        run(Audio524047_PlaylistManager.class);
        run(Audio524047_PlaylistManager.class);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        // Each control sends an AudioService request, which runs at once so the asserts see the
        // new state.
        run(AudioService.class);
    }

    @Test
    public void playlistIsExpandedSavedOnStopLoadedWhileFreshAndRefreshed() throws Exception {
        start();
        assertTrue(run(Audio524047_PlaylistManager.class).getAction().endsWith("LOAD"));
        // The refresh spinner stays up from LOAD until the EXPAND result arrives.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(run(Audio524047_PlaylistManager.class).getAction().endsWith("EXPAND"));
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Night radio", text(row(4), R.id.row_title));
        stop();
        assertTrue(run(Audio524047_PlaylistManager.class).getAction().endsWith("SAVE"));

        start();
        assertTrue(run(Audio524047_PlaylistManager.class).getAction().endsWith("LOAD"));
        assertEquals("Night radio", text(row(4), R.id.row_title));
        // The playlist file was fetched once: the second start loaded the saved copy without
        // asking the server.
        assertEquals(1, server.hits("/playlists/Audio524047.m3u"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        // Refresh sends SAVE ahead of EXPAND, and the EXPAND fetches the playlist again, so the
        // count becomes 2.
        assertTrue(run(Audio524047_PlaylistManager.class).getAction().endsWith("SAVE"));
        assertTrue(run(Audio524047_PlaylistManager.class).getAction().endsWith("EXPAND"));
        assertEquals(2, server.hits("/playlists/Audio524047.m3u"));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowThePlayer() throws Exception {
        ready();
        row(1).performClick();
        run(AudioService.class);
        assertEquals("Morning", text(R.id.track_title));
        assertEquals("1:40", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Acts as a user drag to 65000 ms; the player then reports 65 seconds and the current time
        // shows 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle();
        assertEquals(65, audio.getCurrentPosition() / 1000);
        assertEquals("1:05", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        run(AudioService.class);
        assertTrue(audio.isStopped());
        // A stopped player leaves the track title empty.
        assertEquals("", text(R.id.track_title));
    }

    /** Taps the row, then Next four times: the titles played. */
    private HashSet<String> playAndSkip(int index) throws Exception {
        row(index).performClick();
        run(AudioService.class);
        // Starts with the title the tap began playing.
        HashSet<String> played = new HashSet<>(Arrays.asList(audio.getNowPlayingText()));
        for (int i = 0; i < 4; i++) {
            click(R.id.next);
            played.add(audio.getNowPlayingText());
        }
        return played;
    }

    @Test
    public void withShuffleOnNextPlaysEveryTrackOnceAlsoAfterARefreshAndOffFollowsTheList() throws Exception {
        ready();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // From the last row, Next in list order would play nothing new.
        assertEquals(5, playAndSkip(4).size());
        row(2).performClick();
        run(AudioService.class);
        assertEquals("Radio", audio.getNowPlayingText());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh during shuffle: the SAVE, then the EXPAND.
        run(Audio524047_PlaylistManager.class);
        run(Audio524047_PlaylistManager.class);
        assertEquals(5, playAndSkip(4).size());

        // A second tap turns shuffle off, so Next from row 1 moves to row 2, Radio.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        row(1).performClick();
        run(AudioService.class);
        click(R.id.next);
        assertEquals("Radio", audio.getNowPlayingText());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() throws Exception {
        ready();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // One tap on the repeat indicator gives ONE_TRACK; the menu entry then chooses ALL_TRACKS.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        stop();
        // The SAVE sent by the stop, which stores the modes along with the playlist.
        run(Audio524047_PlaylistManager.class);

        start();
        // Only LOAD is run; the checked menu entries and the service's repeat mode come from the
        // saved playlist.
        run(Audio524047_PlaylistManager.class);
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void menuSharesThePlayingTrackAndTheRowMenuItsTrack() throws Exception {
        ready();
        row(1).performClick();
        run(AudioService.class);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing the playing track gives "Listening to", its title and its URL; the row entry
        // below gives only the title.
        assertEquals("Listening to Morning " + app.getString(R.string.media_server_url) + "/tracks/morning.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
        choose(0, 4);
        assertEquals("Listening to Theme", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Any file-descriptor source maps to the key "asset", and only the artist tag is added.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        ready();
        choose(0, 6);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Theme", text(info, R.id.title_text));
        assertEquals("Mivorio Studio", text(info, R.id.artist_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndAFailedLookupSaysSo() throws Exception {
        ready();
        choose(2, 6);
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(text(info, R.id.title_text).endsWith("Sine tone, 440 Hz"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        // With the server stopped, the lookup for row 4 fails, and the failure is reported in a
        // toast.
        server.stop();
        choose(4, 6);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** The next activity the screen started for a result with that action. */
    private Intent startedForResult(String action) {
        Intent intent;
        do {
            // Skips activities that were started for other actions until one with this action
            // comes up.
            intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!action.equals(intent.getAction()));
        return intent;
    }

    /** Answers the screen's storage permission request as the platform's permission dialog does. */
    private void answerStoragePermission(int result) {
        // The permission dialog's answer comes as a RESULT_OK result carrying the requested names
        // and their grant results.
        shadowOf(screen).receiveResult(startedForResult(PackageManager.ACTION_REQUEST_PERMISSIONS), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void soundIsSetOnceSettingsAndStorageAreAllowedAndNotWhenStorageIsDenied() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Writing settings is refused at first, so choosing the entry leads through the prompt to
        // the settings screen.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ready();
        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = startedForResult(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Settings are allowed before the screen gets the result back, so it goes on to ask for
        // storage.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        // Storage was denied, so no ringtone request was sent.
        assertNull(next(SetRingtoneService.class));

        choose(0, 2);
        // Also granted in the shadow, so the screen's own permission check passes.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        run(SetRingtoneService.class);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void downloadDeleteAndDownloadAndPlayAndTheRowFollows() throws Exception {
        ready();
        String morning = app.getString(R.string.media_server_url) + "/tracks/morning.mp3";
        // The entry of group 12 queues a FileDownloader request; after it runs, the cache marks
        // the URL as cached and the row shows it.
        choose(1, 12);
        run(FileDownloader.class);
        assertTrue(cache.getCacheItem(morning).cached);
        assertEquals("Downloaded", text(row(1), R.id.row_state));
        // The group 19 entry clears the cached flag without any service request.
        choose(1, 19);
        assertFalse(cache.getCacheItem(morning).cached);

        // The group 11 entry queues the track and offers neither download entry while the download
        // waits; the download then runs first, and the play request after it.
        choose(1, 11);
        assertEquals("Queued", text(row(1), R.id.row_state));
        assertFalse(offered(1).contains(11) || offered(1).contains(12));
        run(FileDownloader.class);
        run(AudioService.class);
        assertTrue(cache.getCacheItem(morning).cached);
        assertEquals("Morning", text(R.id.track_title));
    }

    @Test
    public void aKeptFileThatIsGoneIsNoLongerShownDownloadedAfterAReopen() throws Exception {
        ready();
        choose(1, 12);
        run(FileDownloader.class);
        // Deletes the downloaded file without telling the cache.
        assertTrue(new File(cache.getFilePath(app.getString(R.string.media_server_url) + "/tracks/morning.mp3")).delete());
        stop();
        start();
        // The first pending manager request is the SAVE the stop sent; the second is the new
        // screen's LOAD.
        assertTrue(run(Audio524047_PlaylistManager.class).getAction().endsWith("SAVE"));
        run(Audio524047_PlaylistManager.class);
        // The file is gone, so the row state is empty and the download entry is offered again.
        assertEquals("", text(row(1), R.id.row_state));
        assertTrue(offered(1).contains(12));
    }

    @Test
    public void aDownloadRunningWhenTheProcessEndedIsDownloadedAfterTheRestart() throws Exception {
        String morning = app.getString(R.string.media_server_url) + "/tracks/morning.mp3";
        cache.selectCache("audio_cache.dat");
        // Marks a download as running, then destroys the service and runs the saver request to
        // store that state, like a process that ends.
        cache.setItemStatus(morning, CacheItem.CacheState.DOWNLOADING);
        cache.onDestroy();
        run(AudioCacheSaver.class);
        // Clears the registered map and binds a new cache service, so the state can only come back
        // from the saved file.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        bindCache();
        ready();
        // The loader restores the running download, and the FileDownloader request it leads to
        // completes it.
        run(AudioCacheLoader.class);
        run(FileDownloader.class);
        assertEquals("Downloaded", text(row(1), R.id.row_state));
    }

    @Test
    public void rowMenuPlaysPausesResetsAndStopsItsTrackAndTheRowsShowTheState() throws Exception {
        ready();
        choose(0, 14);
        run(AudioService.class);
        assertEquals("Playing", text(row(0), R.id.row_state));
        choose(0, 16);
        run(AudioService.class);
        assertEquals("Paused", text(row(0), R.id.row_state));
        // Moves to 500 ms so the reset entry below can be seen to return the position to 0.
        audio.seekTo(500);
        choose(0, 18);
        assertEquals(0, audio.getCurrentPosition());
        choose(1, 15);
        run(AudioService.class);
        // Playing row 1 stops row 0.
        assertEquals("Stopped Playing", text(row(0), R.id.row_state) + " " + text(row(1), R.id.row_state));
        choose(1, 17);
        run(AudioService.class);
        assertTrue(audio.isStopped());
        assertEquals("Stopped", text(row(1), R.id.row_state));
        // Rows that are not playing or paused offer no entry of group 17, and the stopped row
        // offers no entry of group 16 either.
        assertFalse(offered(0).contains(17) || offered(1).contains(16) || offered(1).contains(17));
    }

    @Test
    public void controlsWithoutPlaylistSayThereIsNone() throws Exception {
        start();
        // Without ready, no playlist was expanded, so Next only gets a toast.
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
