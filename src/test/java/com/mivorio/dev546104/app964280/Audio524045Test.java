/*
 * Robolectric tests of Audio524045 launched through the launcher list. AudioService and
 * AudioCacheService are each created once per test and registered as the binders the screen
 * receives. AsyncTasks run inline, so a lookup finishes inside the call that starts it. deliver()
 * then plays the system's part, passing every started-service intent to the bound instances or to
 * a fresh IntentService. Tests act through row clicks, context-menu groups, option ids and view
 * clicks, each followed by deliver(). They assert on the player, the cache, toasts, started
 * activities and the hit count of the local media server.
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
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import standin.MediaServer;

/** Audio524045 started from the launcher, with its playback and cache services bound as the system would bind them. */
@RunWith(RobolectricTestRunner.class)
public class Audio524045Test {
    /**
     * Package prefix for building action strings and the manager's preference file name.
     */
    private static final String P = "com.mivorio.dev546104.app964280.";
    private Application app;
    private String base;
    private MediaServer server;
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio524045> controller;
    private Audio524045 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = app.getString(R.string.media_server_url);
        server = MediaServer.start(base);
        // AsyncTasks execute on the calling thread, so results are posted before the next
        // main-looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every prepared source lasts 100000 ms, which the screen shows as "1:40".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The player is registered for an intent carrying the START action. Only a bind with a
        // matching intent gets this binder.
        player = bound(AudioService.class, new Intent(P + "audio.action.START", null, app, AudioService.class));
        cache = bound(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Every test calls launch(), so controller is set by now.
        controller.pause().stop().destroy();
        player.onDestroy();
        cache.onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Undoes the file-descriptor transform the track-info test installs.
        DataSource.reset();
        server.stop();
    }

    private <T extends Service> T bound(Class<T> type, Intent intent) {
        // The service gets the same intent for its creation and for onBind.
        IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        // The binder's serviceRef gives back the exact instance behind the binder. Tests can then
        // call it directly and see the same state the screen sees.
        return type.cast(((ServiceBinder) binder).serviceRef.get());
    }

    /** Opens the screen's entry of the launcher. */
    private void launch() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // performItemClick is passed a null view, so only the position decides which screen
        // starts.
        int at = Arrays.asList(Activity000.SCREENS).indexOf(Audio524045.class);
        ((ListView) launcher.findViewById(android.R.id.list)).performItemClick(null, at, at);
        controller = Robolectric.buildActivity(Audio524045.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        // Runs the requests the screen sent while starting, such as the playlist load, before any
        // test code acts.
        deliver();
    }

    /** Runs the requests started for the services, as the system would, until none is left. */
    private void deliver() {
        // Posted work may start services, so it runs before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The loop ends only when the queue is empty. Intents started while handling one are
        // picked up in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // The screen's bind (no action) is no request.
                if (intent.getAction() != null) {
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                try {
                    IntentService worker = (IntentService) Robolectric.buildService(
                            Class.forName(name).asSubclass(IntentService.class), intent).create().get();
                    // onHandleIntent is protected, so it is called through reflection on a new
                    // worker for each request.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(worker, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            // Results posted back by a request reach the screen before the next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View row(int index) {
        shadowOf(Looper.getMainLooper()).idle();
        return screen.recyclerView.getLayoutManager().findViewByPosition(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Long-presses a row, selects the entry of the given group in the context menu it opens and runs what follows. */
    private void pick(int index, int group) {
        row(index).performLongClick();
        // The context menu the long press opened is read from the window's field, since the screen
        // keeps no reference to it.
        Menu menu = ReflectionHelpers.getField(screen.getWindow(), "mContextMenu");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // The first item whose group matches is selected. Group ids are checked only by
                // their effect in each test.
                screen.onContextItemSelected(menu.getItem(i));
                deliver();
                return;
            }
        }
        // Fails loudly when a row's menu has no entry in that group, instead of selecting nothing.
        throw new AssertionError("row " + index + " offers no entry " + group);
    }

    private void menu(int id) {
        // The menu item carries only its id, which is all onOptionsItemSelected is given.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        deliver();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowThePlayer() {
        launch();
        row(1).performClick();
        deliver();
        assertEquals("Evening", player.getCurrentItem().title);
        assertEquals("Evening", text(screen.getWindow().getDecorView(), R.id.track_title));
        // 100000 ms from the media info provider is 1 minute 40 seconds.
        assertEquals("1:40", text(screen.getWindow().getDecorView(), R.id.time_total));

        click(R.id.pause);
        assertTrue(player.isPaused());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user-made change to 61000 seeks the player. Displayed, 61000 ms is "1:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        deliver();
        assertEquals(61000, player.getCurrentPosition());
        assertEquals("1:01", text(screen.getWindow().getDecorView(), R.id.time_current));
        click(R.id.next);
        // Next moves from row 1 to row 2.
        assertEquals("Radio", text(screen.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening", player.getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(player.isStopped());
        // Stopping clears the title shown in the controls.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStops() {
        launch();
        pick(0, 14);
        assertEquals("Jingle", player.getCurrentItem().title);
        pick(0, 16);
        assertTrue(player.isPaused());
        // Seeks to 5000 so that group 18 can be seen returning the position to 0.
        player.seekTo(5000);
        pick(0, 18);
        assertEquals(0, player.getCurrentPosition());
        pick(0, 17);
        assertTrue(player.isStopped());
    }

    @Test
    public void playlistAndModesAreKeptAcrossRestartsAndRefreshExpandsAgain() {
        launch();
        // The first launch fetches the playlist once from the server.
        assertEquals(1, server.hits("/playlists/Audio524045.m3u"));
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        controller.pause().stop().destroy();
        // The intent is peeked, not taken, so SAVE stays queued and the next launch's deliver runs
        // it first.
        assertEquals(P + "Audio524045.PlaylistManager.action.SAVE", shadowOf(app).peekNextStartedService().getAction());
        launch();
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        // Five rows with no new hit show the second launch restored the saved playlist instead of
        // fetching it.
        assertEquals(1, server.hits("/playlists/Audio524045.m3u"));
        Menu options = shadowOf(screen).getOptionsMenu();
        // Called directly so the checked state is set from the player's current modes.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        screen.onOptionsItemSelected(options.findItem(R.id.refresh));
        deliver();
        // Refresh fetches the playlist again: a second hit.
        assertEquals(2, server.hits("/playlists/Audio524045.m3u"));
    }

    @Test
    public void sharesTheCurrentTrackFromTheMenuAndARowFromItsMenu() {
        launch();
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The options-menu share names the current track, which is the first row after launch.
        assertEquals(app.getString(R.string.listening_to, "Jingle"), shared.getStringExtra(Intent.EXTRA_TEXT));

        pick(1, 4);
        // The row's share names that row, and its text adds the track's URL after the title.
        assertEquals(app.getString(R.string.listening_to, "Evening " + base + "/tracks/evening.mp3"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetsTagsAndTheStreamsStatus() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        launch();
        pick(0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Jingle", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Mivorio Studio", text(info.getWindow().getDecorView(), R.id.artist_text));

        // Robolectric prepares a managed dialog only when it creates it
        screen.removeDialog(2);
        pick(2, 6);
        info = ShadowDialog.getLatestDialog();
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text)
                .startsWith(app.getString(R.string.metadata_status_online)));
    }

    @Test
    public void failedLookupEndsInAToast() {
        launch();
        // With the server stopped, the status lookup for the stream row fails.
        server.stop();
        pick(2, 6);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A failed lookup leaves no track-info dialog marked as showing.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void downloadDeleteAndDownloadAndPlayARemoteTrack() {
        launch();
        String url = base + "/tracks/evening.mp3";
        pick(1, 12);
        CacheItem item = cache.getCacheItem(url);
        File file = new File(cache.getFilePath(item.fileName));
        // Downloading records the item as cached and writes its file under the cache's path.
        assertTrue(item.cached && file.exists());

        pick(1, 19);
        // Group 19 clears the cached flag and deletes the file.
        assertFalse(item.cached || file.exists());

        pick(1, 11);
        assertTrue(cache.isCached(url));
        assertEquals("Evening", player.getCurrentItem().title);
        // Group 11 caches the track and also plays it, and the row shows its state.
        assertEquals("Playing", text(row(1), R.id.row_state));
    }

    @Test
    public void soundNeedsWriteSettingsAndStoragePermissionsAndADenialSetsNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access starts out denied for this app, so the screen must ask for it
        // first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch();
        pick(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is granted before the result comes back, so the screen goes on to request storage
        // permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // With storage denied, no service is started and so no sound is set.
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, 3);
        // With both permissions held, the same entry sets the default alarm sound.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noPlaylistWhileTheManagerIsStillLoading() {
        // The manager's saved status says a load is still running, so the screen must not show a
        // playlist.
        app.getSharedPreferences(P + "Audio524045.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        launch();
        assertNull(screen.recyclerView.getAdapter());
        click(R.id.next);
        // Without a playlist, Next only shows an error toast.
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
