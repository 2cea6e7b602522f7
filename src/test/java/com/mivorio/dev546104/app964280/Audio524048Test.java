/*
 * Runs the Audio524048 screen under Robolectric the way a user reaches it: by tapping its entry in
 * the launcher list, while the real AudioService and AudioCacheService are created up front and
 * handed to the screen's binds. A local media server answers the playlist, track and stream
 * requests at the app's configured URL. Nothing runs the services the screen starts, so drive()
 * drains the started-service queue after each user action and feeds each intent to the matching
 * service on the test thread. Each assertion therefore sees the state after the follow-up work has
 * settled. tearDown clears the static cache registration and stops the server so one test cannot
 * affect the next.
 */
package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.MediaServer;

/** Audio524048 started from the launcher, with the real player and cache services bound as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio524048Test {
    /**
     * Package prefix of the app's action, extra and preference names, so the test builds them the
     * same way the app does.
     */
    private static final String P = "com.mivorio.dev546104.app964280.";
    private Application app;
    private String base;
    private MediaServer server;
    private AudioService player;
    private AudioCacheService cache;
    private Audio524048 screen;
    /**
     * Every activity and service controller built here is recorded so tearDown can end each one,
     * even when an assertion fails midway.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = app.getString(R.string.media_server_url);
        server = MediaServer.start(base);
        // Every track lasts two minutes; the tasks run on the thread that starts them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The bind intent carries the start action and the service class; the screen gets this
        // binder back only when it binds with a matching intent.
        player = (AudioService) bindable(AudioService.class,
                new Intent(P + "audio.action.START", null, app, AudioService.class));
        cache = (AudioCacheService) bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> activity : activities) {
            // Activities go down before the services, so their pause, stop and destroy callbacks
            // still find the services alive.
            activity.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // The cache map registration is static, so clearing it here keeps one test's records out
        // of the next.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server.stop();
    }

    /** Builds the real service and hands its binder to whoever binds with the screen's intent. */
    private Object bindable(Class<? extends android.app.Service> type, Intent bind) {
        // create() runs onCreate; onBind is then called by hand, and the shadow application is
        // told to return that binder to a matching bindService call.
        ServiceController<?> controller = Robolectric.buildService(type, bind).create();
        services.add(controller);
        android.os.IBinder binder = controller.get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, type), binder);
        // The service is taken from the binder's reference, the same instance the screen reaches,
        // so the test can both drive and inspect it.
        return ((ServiceBinder) binder).serviceRef.get();
    }

    private <T extends Activity> T started(ActivityController<T> activity) {
        activities.add(activity);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before it is returned.
        return activity.setup().get();
    }

    /** Taps the screen's entry in the launcher and starts the screen it opens. */
    private void launch() throws Exception {
        Activity000 launcher = started(Robolectric.buildActivity(Activity000.class));
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // The list position comes from Activity000.SCREENS, which holds only if the launcher lists
        // its screens in that array's order.
        int index = java.util.Arrays.asList(Activity000.SCREENS).indexOf(Audio524048.class);
        // The click makes the launcher start the screen; that started intent is then used to build
        // the real screen, so the screen receives whatever the launcher put in it.
        list.performItemClick(null, index, index);
        screen = started(Robolectric.buildActivity(Audio524048.class, shadowOf(launcher).getNextStartedActivity()));
        drive();
    }

    /** Hands the services the screen started (or bound: no action) their intents, and runs the main thread. */
    private void drive() throws Exception {
        // Idling first lets the screen's pending main-thread work, such as service connections,
        // run and queue any services it starts.
        ShadowLooper.idleMainLooper();
        // Handling one intent may start further services or post broadcasts, so the looper is
        // idled after each one, and the loop ends only when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            // Matching is by class name; an intent for a class not listed below is taken off the
            // queue and dropped.
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                // A fresh downloader is built for each request and runs it on this thread, so the
                // file is fetched before drive returns; onDestroy then ends it as its worker
                // would.
                FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
                downloader.onHandleIntent(intent);
                downloader.onDestroy();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio524048_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio524048_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Idling lets the RecyclerView finish a pending layout; findViewByPosition returns null
        // for a row not laid out, which makes the callers fail.
        ShadowLooper.idleMainLooper();
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private String rowText(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        drive();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        drive();
    }

    /** Long-presses the row and picks the entry of that group (the action) from the context menu it shows. */
    private void rowMenu(int group, int index) throws Exception {
        row(index).performLongClick();
        // The context menu appears as a framework AlertDialog whose list items are the MenuItems,
        // so the action is found by group id rather than by position.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getGroupId() == group) {
                entries.performItemClick(null, i, i);
                drive();
                return;
            }
        }
        // Reaching here means the row offered no entry of that group.
        throw new AssertionError("row " + index + " offers no entry " + group);
    }

    private String sharedText() {
        // Reading the next started activity also consumes it, so each call needs a fresh share
        // first.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowPlayback() throws Exception {
        launch();
        // Row 1 holds Evening; drive() then delivers the play request to the service.
        row(1).performClick();
        drive();
        assertEquals("Evening", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", rowText(1, R.id.row_state));
        // The media info provider makes every track 120000 ms long, shown as 2:00.
        assertEquals("2:00", text(R.id.time_total));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag: 61000 ms puts the player at 61
        // s, shown as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        drive();
        assertEquals(61, player.getCurrentPosition() / 1000);
        assertEquals("1:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        // Next moves from row 1 to row 2, titled Radio, and prev returns to Evening.
        click(R.id.next);
        assertEquals("Radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening", text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void playlistAndModesAreKeptAcrossRestartsAndRefreshExpandsAgain() throws Exception {
        launch();
        assertEquals(1, server.hits("/playlists/Audio524048.m3u"));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        // Only the screen is destroyed, and it leaves the list so tearDown does not destroy it
        // twice; the launcher stays.
        activities.remove(activities.size() - 1).pause().stop().destroy();
        // peek leaves the save request queued, so the next launch's drive() delivers it to the
        // playlist manager.
        assertEquals(P + "Audio524048.PlaylistManager.action.SAVE", shadowOf(app).peekNextStartedService().getAction());
        launch();
        // Five rows while the hit count stays at one show the playlist came from the saved state,
        // not a second fetch.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(1, server.hits("/playlists/Audio524048.m3u"));
        Menu options = shadowOf(screen).getOptionsMenu();
        // Calling onPrepareOptionsMenu by hand updates the checked states in the menu the shadow
        // holds.
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        // Refresh fetches the playlist file again, so the count rises to two.
        screen.onOptionsItemSelected(options.findItem(R.id.refresh));
        drive();
        assertEquals(2, server.hits("/playlists/Audio524048.m3u"));
    }

    @Test
    public void menuSharesTheCurrentTrackAndTheRowMenuItsTrack() throws Exception {
        launch();
        menu(R.id.share);
        // Before anything plays, the menu shares the first track's title, Tune.
        assertEquals("Listening to Tune", sharedText());
        // Group 4 on row 1 shares that row's title followed by its full URL on the media server.
        rowMenu(4, 1);
        assertEquals("Listening to Evening " + base + "/tracks/evening.mp3", sharedText());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Each asset file descriptor the retriever gets is mapped to the key "asset", so the
        // metadata registered under that key is what the dialog shows.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        launch();
        rowMenu(6, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tune", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Mivorio Studio", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void trackInfoShowsTheStatusOfALiveStreamAndAFailedLookupAToast() throws Exception {
        launch();
        // Row 2 is the live stream, whose status comes from the running server.
        rowMenu(6, 2);
        String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith("Stream is online"));
        // With the server stopped, the same lookup fails and only a toast appears.
        server.stop();
        rowMenu(6, 2);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuPlaysPausesResetsAndStopsATrack() throws Exception {
        launch();
        // Groups 14, 16, 18 and 17 play, pause, reset and stop row 0, each checked against the
        // player.
        rowMenu(14, 0);
        assertEquals("Tune", text(R.id.track_title));
        // Seeking to 30 s first lets the reset show as a drop of the position to 0.
        player.seekTo(30000);
        rowMenu(16, 0);
        assertTrue(player.isPaused());
        rowMenu(18, 0);
        assertEquals(0, player.getCurrentPosition());
        rowMenu(17, 0);
        assertTrue(player.isStopped());
    }

    @Test
    public void rowMenuDownloadsDeletesThenDownloadsAndPlaysARemoteTrack() throws Exception {
        launch();
        String url = base + "/tracks/evening.mp3";
        // Group 12 downloads row 1's track through drive(); group 19 then deletes it, and group 11
        // downloads it again and plays it.
        rowMenu(12, 1);
        assertTrue(cache.isCached(url));
        assertEquals("Downloaded", rowText(1, R.id.row_state));
        rowMenu(19, 1);
        assertFalse(cache.isCached(url));
        rowMenu(11, 1);
        assertTrue(cache.isCached(url));
        assertTrue(player.isPlaying());
        assertEquals("Evening", text(R.id.track_title));
    }

    @Test
    public void cacheSyncClearsARecordWhoseFileIsGone() throws Exception {
        String url = base + "/tracks/evening.mp3";
        // The record is marked downloaded before launch although no file was ever fetched for it.
        cache.selectCache("audio_cache.dat");
        cache.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);
        launch();
        // At launch the record is checked against the cache's files, so it falls back to NONE and
        // the row shows no state.
        assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem(url).state);
        assertEquals("", rowText(1, R.id.row_state));
    }

    @Test
    public void soundIsSetAfterTheSettingsAndStorageGrants() throws Exception {
        // Storage is reported mounted so the flow does not end at the storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // WRITE_SETTINGS starts out refused, so the dialog's positive button sends the user to the
        // system settings screen.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        launch();
        rowMenu(2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, returning from settings makes the screen ask for storage with
        // request code 2; granting it lets the notification sound be set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        drive();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void deniedStorageLeavesTheSoundUnset() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        rowMenu(3, 0);
        // Here the row's action asks for storage with request code 3 at once.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // A denied answer ends the flow, so no alarm sound is set.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        drive();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutAPlaylistTheControlsSaySo() throws Exception {
        // The manager is still loading, so the playlist is left to its broadcast.
        app.getSharedPreferences(P + "Audio524048.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        launch();
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }
}
