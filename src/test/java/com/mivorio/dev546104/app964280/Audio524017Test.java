/*
 * Tests the Audio524017 screen with its playlist manager, playback service and cache service under
 * Robolectric. AsyncTasks run inline, and every track reports a 180000 ms duration. start() opens
 * the screen from the launcher and can run the manager until the list shows. run(type) then takes
 * the next started intent for one service and discards intents for other services queued before
 * it. It hands the intent to the shared AudioService or AudioCacheService, or to a new
 * IntentService built for that request and destroyed afterward. Tests drive rows, controls, the
 * toolbar menu and each row's own context menu. They check rows, dialogs, toasts, started
 * activities and service state.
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
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.MediaServer;

/** Audio524017 started from the launcher, with its playlist manager, playback and cache services run as the platform would. */
@RunWith(RobolectricTestRunner.class)
public class Audio524017Test {
    /**
     * Prefix of the app's action strings, used for the playback START intent and to check the
     * manager's LOAD action.
     */
    private static final String P = "com.mivorio.dev546104.app964280.";
    private Application app;
    private MediaServer server;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio524017> controller;
    /**
     * Every controller opened, including ones a test only stopped, so tearDown can destroy each.
     */
    private final List<ActivityController<Audio524017>> started = new ArrayList<>();
    /**
     * The current screen; start() and recreate replace it, so the helpers act on the newest one.
     */
    private Audio524017 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MediaServer.start(app.getString(R.string.media_server_url));
        // AsyncTasks run synchronously on the calling thread, so a lookup has finished when the
        // call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // 180000 ms is 3:00, the total shown for a track, and three minutes of looper time ends
        // one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Only created; started commands reach these instances through run().
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable(new Intent(P + "audio.action.START", null, app, AudioService.class), audio.get());
        bindable(new Intent(app, AudioCacheService.class), cache.get());
    }

    @After
    public void tearDown() {
        for (ActivityController<Audio524017> c : started) {
            c.pause().stop().destroy();
        }
        server.stop();
        audio.destroy();
        cache.destroy();
        // Replaces the map registered under the cache file name with null, so the next test's
        // cache service does not see this test's map.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private void bindable(Intent intent, Service service) {
        // The service's own binder is registered for the intent, so a bind with an equal intent
        // connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen from its launcher entry; with deliver, its playlist manager answers until the list is shown. */
    private void start(boolean deliver) throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio524017.class);
        // No row view is passed: the launcher's handler gets only the position.
        list.performItemClick(null, position, position);
        controller = Robolectric.buildActivity(Audio524017.class, shadowOf(launcher).getNextStartedActivity()).setup();
        started.add(controller);
        screen = controller.get();
        // Lets the screen queue its LOAD request before the manager is run.
        idle();
        if (deliver) {
            run(Audio524017_PlaylistManager.class);  // LOAD: nothing saved yet, or a fresh saved list
            // An adapter that is missing or empty after LOAD means nothing fresh was saved, so a
            // second request is waiting.
            if (screen.recyclerView.getAdapter() == null || screen.recyclerView.getAdapter().getItemCount() == 0) {
                run(Audio524017_PlaylistManager.class);  // EXPAND
            }
        }
    }

    private Intent nextStarted(Class<?> type) {
        // Intents for other services ahead of the match are consumed and dropped. For a queue of
        // [AudioService START, manager SAVE], asking for the manager drops START and returns SAVE.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** Hands the next request started for the service to it, as the platform would, and delivers what follows. */
    private Intent run(Class<? extends Service> type) throws Exception {
        Intent intent = nextStarted(type);
        if (type == AudioService.class) {
            // Every delivery uses start id 1.
            audio.get().onStartCommand(intent, 0, 1);
        } else if (type == AudioCacheService.class) {
            cache.get().onStartCommand(intent, 0, 1);
        } else {
            // A new instance per request, built with its intent and destroyed afterward, so no
            // field state carries from one request to the next.
            ServiceController<? extends Service> worker = Robolectric.buildService(type, intent).create();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(worker.get(), intent);
            worker.destroy();
        }
        // Delivers what the service posted back to the screen before the caller checks it.
        idle();
        return intent;
    }

    private View row(int index) {
        RecyclerView recycler = screen.recyclerView;
        // Measures and lays out a 480 by 1600 pixel list so rows are attached; a row beyond that
        // height comes back null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private String rows() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < screen.recyclerView.getAdapter().getItemCount(); i++) {
            View row = row(i);
            String state = ((TextView) row.findViewById(R.id.row_state)).getText().toString();
            // Title plus state when one is shown, e.g. "Night Playing".
            shown.add(((TextView) row.findViewById(R.id.row_title)).getText() + (state.isEmpty() ? "" : " " + state));
        }
        // List.toString gives the "[Intro, Night, ...]" form the tests compare.
        return shown.toString();
    }

    private MenuItem option(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Selects the row's context-menu entry of the group, through the menu the row builds. */
    private void contextAction(int index, int group) {
        // Builds the menu the row registers and selects its first entry of the group directly,
        // without showing a context menu dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + group + " for row " + index);
    }

    @Test
    public void playlistIsExpandedRefreshedWithSpinnerSavedOnStopAndLoadedWhenFresh() throws Exception {
        start(true);
        assertEquals("[Intro, Night, Radio, Morning again, Night radio]", rows());
        MenuItem refresh = option(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        run(Audio524017_PlaylistManager.class);
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));

        // Stopping makes the screen send a save request, which the next line runs.
        controller.stop();
        run(Audio524017_PlaylistManager.class);
        assertTrue(app.getFileStreamPath("Audio524017_playlist.json").exists());
        start(false);
        // After reopening, the first manager request is LOAD, and it alone fills the list, with no
        // EXPAND.
        Intent load = run(Audio524017_PlaylistManager.class);
        assertEquals(P + "Audio524017.PlaylistManager.action.LOAD", load.getAction());
        assertEquals("[Intro, Night, Radio, Morning again, Night radio]", rows());
    }

    /** Left while a track plays and reopened after the next one began: when that one ends, the track after it plays. */
    @Test
    public void afterAReopenTheTrackAfterThePlayingOneFollows() throws Exception {
        start(true);
        row(0).performClick();
        run(AudioService.class);
        controller.stop();
        run(Audio524017_PlaylistManager.class);  // SAVE, Intro current
        // Three minutes ends Intro, so the service moves on to Night while no screen is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("Night", audio.get().getCurrentItem().title);
        start(true);
        // The saved list still names Intro, yet the next track to end is Night and Radio follows,
        // so the reopened screen did not send playback back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertEquals("Radio", audio.get().getCurrentItem().title);
    }

    /** Opened to play a track that the user then stops: turning the device plays nothing. */
    @Test
    public void anAutoplayedTrackIsNotPlayedAgainWhenTheScreenIsRecreated() throws Exception {
        // Opened directly with the AutoPlayTrack extra for row 1, without the launcher.
        controller = Robolectric.buildActivity(Audio524017.class,
                new Intent(app, Audio524017.class).putExtra("AutoPlayTrack", 1)).setup();
        started.add(controller);
        screen = controller.get();
        idle();
        run(Audio524017_PlaylistManager.class);  // LOAD, nothing saved
        run(Audio524017_PlaylistManager.class);  // EXPAND
        run(AudioService.class);
        assertEquals("Night", text(R.id.track_title));
        screen.onOptionsItemSelected(option(R.id.stop));
        run(AudioService.class);
        controller.recreate();
        screen = controller.get();
        run(Audio524017_PlaylistManager.class);  // SAVE
        run(Audio524017_PlaylistManager.class);  // LOAD
        // Only playback requests are delivered; manager intents left in the queue are dropped.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.get().onStartCommand(next, 0, 1);
            }
        }
        // Still stopped: the recreated screen did not start the track again.
        assertTrue(audio.get().isStopped());
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        idle();
    }

    @Test
    public void tappedRowPlaysAndControlsAndSeekBarFollowPlayback() throws Exception {
        start(true);
        row(1).performClick();
        run(AudioService.class);
        assertEquals("Night", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 60000 ms, which should move the service to 60 s and
        // show 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        idle();
        // Integer division drops the milliseconds.
        assertEquals(60, audio.get().getCurrentPosition() / 1000);
        assertEquals("1:00", text(R.id.time_current));

        click(R.id.pause);
        run(AudioService.class);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        run(AudioService.class);
        assertEquals("Radio", text(R.id.track_title));
        click(R.id.prev);
        run(AudioService.class);
        assertEquals("Night", text(R.id.track_title));
        screen.onOptionsItemSelected(option(R.id.stop));
        run(AudioService.class);
        assertTrue(audio.get().isStopped());
        assertEquals("", text(R.id.track_title));
        // Play after a stop starts the last chosen track, Night, again.
        click(R.id.play);
        run(AudioService.class);
        assertEquals("Night", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() throws Exception {
        start(true);
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The drawable's resource shows which repeat mode the indicator now shows.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(option(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        // The menu set repeat-all while the shuffle set from the indicator stayed.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());

        controller.pause().stop();
        start(true);
        // Rebuilds the menu so the checked state is read after the reopen.
        screen.invalidateOptionsMenu();
        idle();
        assertTrue(option(R.id.shuffle_mode_on).isChecked());
        assertTrue(option(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void menuSharesTheCurrentTrackAndContextMenuARow() throws Exception {
        start(true);
        row(1).performClick();
        run(AudioService.class);
        screen.onOptionsItemSelected(option(R.id.share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", the title and the track's server URL.
        assertEquals("Listening to Night " + app.getString(R.string.media_server_url) + "/tracks/night.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
        contextAction(0, 4);
        // For row 0 the text is the title alone, with no URL.
        assertEquals("Listening to Intro", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private String infoDialog(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsATaggedAssetsArtistAndALiveStreamsStatus() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The finally resets the transform even if an assertion fails, and before the stream
        // lookup below.
        try {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
            start(true);
            contextAction(0, 6);
            assertEquals("Intro", infoDialog(R.id.title_text));
            assertEquals("Mivorio Studio", infoDialog(R.id.artist_text));
        } finally {
            DataSource.reset();
        }
        // Robolectric prepares a managed dialog only when it creates it; the platform does at every show.
        screen.removeDialog(2);
        contextAction(2, 6);
        assertTrue(infoDialog(R.id.title_text).endsWith("Sine tone, 440 Hz"));
        assertTrue(infoDialog(R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void failedLookupsShowAToastOrTheTitleOnly() throws Exception {
        start(true);
        // The retriever throws for the Night track's URL, so its lookup fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app.getString(R.string.media_server_url)
                + "/tracks/night.mp3"), new IllegalArgumentException());
        contextAction(1, 6);
        // A failed track lookup shows a toast instead of a dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        server.unreadableStatus = true;
        contextAction(2, 6);
        assertEquals("Radio", infoDialog(R.id.title_text));
        // An unreadable status page leaves the status field hidden and the title shown.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageAndSetsTheSound() throws Exception {
        start(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The write-settings op is refused, so the screen has to ask for it before anything else.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextAction(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings;
        // Skips other activities started for a result until the write-settings screen is found.
        do {
            settings = shadowOf(screen).getNextStartedActivityForResult();
        } while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.intent.getAction()));
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The op is allowed before the result arrives, so the screen moves on to the storage
        // permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The screen starts the ringtone service only after both grants; running it sets the
        // default ringtone.
        run(SetRingtoneService.class);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void deniedStoragePermissionSetsNothing() throws Exception {
        start(true);
        contextAction(0, 3);
        // The permission request carries code 3, the code the denial below is delivered with.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // After the denial no service was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A device's retriever: the form with headers hands the source to the media server, which reads no app file. */
    @Implements(MediaMetadataRetriever.class)
    public static class DeviceRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Accepts the header form only for http sources. A lookup that passes a local file path
         * this way gets IllegalArgumentException, while http URIs keep the default behaviour and
         * the metadata added for them.
         */
        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers) {
            if (!uri.startsWith("http")) {
                throw new IllegalArgumentException(uri);
            }
            super.setDataSource(uri, headers);
        }
    }

    @Test
    @Config(shadows = DeviceRetriever.class)
    public void downloadAndPlayLeavesTheTrackCachedWithItsFilesTagsThenDelete() throws Exception {
        start(true);
        String night = app.getString(R.string.media_server_url) + "/tracks/night.mp3";
        contextAction(1, 11);
        run(FileDownloader.class);
        // Running the downloader leaves the track marked cached.
        assertTrue(cache.get().getCacheItem(night).cached);
        // With the server stopped, the info and playback below can only come from the cached file.
        server.stop();
        // The artist is keyed on the cache file's path, so seeing it proves the lookup read the
        // local copy.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(AudioCacheService.getCacheMap("audio_cache.dat")
                .getFilePath(night)), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        contextAction(1, 6);
        assertEquals("Mivorio Studio", infoDialog(R.id.artist_text));
        // Delivers the next playback request, which plays Night while the server is down.
        run(AudioService.class);
        assertEquals("Night", text(R.id.track_title));
        assertEquals("[Intro, Night Playing, Radio, Morning again, Night radio]", rows());

        contextAction(1, 19);
        // The cache entry is no longer marked cached.
        assertFalse(cache.get().getCacheItem(night).cached);
    }

    @Test
    public void contextMenuPlaysPausesResetsAndStopsARow() throws Exception {
        start(true);
        contextAction(0, 14);
        run(AudioService.class);
        assertEquals("Intro", text(R.id.track_title));
        contextAction(0, 16);
        run(AudioService.class);
        assertTrue(audio.get().isPaused());
        // Seeks in the service directly while it is paused.
        audio.get().seekTo(30000);
        contextAction(0, 18);
        // Checked without running the service, so the reset is already in effect after the menu
        // action.
        assertEquals(0, audio.get().getCurrentPosition());
        contextAction(0, 17);
        run(AudioService.class);
        assertTrue(audio.get().isStopped());
    }

    @Test
    public void upGoesToTheLauncher() throws Exception {
        start(true);
        // A home item stands for the toolbar's Up button.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutPlaylistTheControlsSayNoPlaylist() throws Exception {
        // No playlist is delivered, so the controls have nothing to play.
        start(false);
        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
