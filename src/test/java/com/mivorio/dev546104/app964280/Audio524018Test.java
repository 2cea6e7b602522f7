/*
 * Drives screen Audio524018 end to end under Robolectric. setUp starts a local MediaServer at the
 * app's configured URL and makes AsyncTask work run inline. It also gives every played source a
 * 1000 ms duration and makes bindService return real AudioService and AudioCacheService binders.
 * Each test opens the screen through launch, then empties the started-service queue by hand:
 * manage runs playlist-manager requests, command passes playback commands to the bound
 * AudioService, and download runs the FileDownloader. select works the long-press menus by group
 * id. tearDown destroys all opened activities and both services, resets the static cache map and
 * stops the server.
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
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.MediaServer;

/** Runs the jobs of screen Audio524018 from the launcher, with the playback and cache services bound as the app binds them. */
@RunWith(RobolectricTestRunner.class)
public class Audio524018Test {
    /**
     * Package prefix for the action strings the code compares against (the binding START and the
     * manager's SAVE) and for the manager's shared-preferences name.
     */
    private static final String P = "com.mivorio.dev546104.app964280.";
    private Application app;
    private MediaServer server;
    private String base;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio524018> controller;
    /**
     * Holds both the launcher and screen controllers so tearDown can pause, stop and destroy them.
     * A test that destroys one itself removes it first, so it is not destroyed twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private Audio524018 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = app.getString(R.string.media_server_url);
        server = MediaServer.start(base);
        // AsyncTask bodies then run synchronously on the calling thread, so idling the main looper
        // is enough to deliver their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Duration 1000 with no preparation delay for any source; this is where the seekbar
        // maximum of 1000 asserted later comes from.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Only an intent equal to this START intent resolves to the AudioService binder. started()
        // skips that action so the bind is never mistaken for a command.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> activity : opened) {
            activity.pause().stop().destroy();
        }
        // These services were created without keeping their controllers, so they are destroyed by
        // calling onDestroy directly.
        audio.onDestroy();
        cache.onDestroy();
        // The cache map is registered statically under this file name, so it is reset here rather
        // than left for the next test in the same process.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server.stop();
    }

    /** Opens the screen as a tap on its launcher entry does. */
    private void launch() {
        ActivityController<Activity000> launcherController = Robolectric.buildActivity(Activity000.class).setup();
        Activity launcher = launcherController.get();
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        // Taps the row at the screen class's index in SCREENS. This relies on the launcher listing
        // its rows in SCREENS order.
        shadowOf(list).performItemClick(Arrays.asList(Activity000.SCREENS).indexOf(Audio524018.class));
        // The screen is built from the launcher's own started intent, so any action or extras the
        // launcher sets reach it.
        controller = Robolectric.buildActivity(Audio524018.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        opened.add(launcherController);
        opened.add(controller);
        // Idling first lets the screen queue its start-up requests. manage then runs the manager's
        // LOAD and whatever follows from it.
        idle();
        manage();
    }

    /** Runs the screen's requests to its playlist manager, and those they lead to, as its worker would; the last action run. */
    private String manage() {
        // Stays null when the screen started no manager request.
        String action = null;
        // Each pass takes one manager intent, handles it, then idles so the replies and any
        // follow-up requests are queued before the next check. A LOAD that leads to an EXPAND
        // therefore runs both.
        for (Intent intent; (intent = started(Audio524018_PlaylistManager.class)) != null; idle()) {
            // onHandleIntent is called on the test thread instead of on the IntentService worker,
            // so the request has finished when this returns.
            Robolectric.buildService(Audio524018_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            action = intent.getAction();
        }
        return action;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // A fixed 480x800 measure and layout makes the RecyclerView bind its visible holders.
        // Without it, findViewHolderForAdapterPosition finds nothing.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        // The index must fall inside the rows that fit in 800 pixels. Otherwise no holder exists
        // and itemView throws.
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String title() {
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    private void canWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package to MODE_ALLOWED or
        // MODE_ERRORED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Long-presses the row and picks the entry of that group (the action) from the context menu it shows. */
    private void select(int group, int index) {
        row(index).performLongClick();
        // The context menu appears as a framework AlertDialog whose list adapter yields MenuItems,
        // so entries can be matched by group id.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (((MenuItem) entries.getAdapter().getItem(i)).getGroupId() == group) {
                // The first entry in the group is picked. The view may be null because the click
                // listener needs only the position.
                entries.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("row " + index + " offers no entry " + group);
    }

    /** The next service start the screen asked for of that class (others and the binding START are skipped), null if none. */
    private static Intent started(Class<?> type) {
        // getNextStartedService removes each intent it returns. Starts of other classes met on the
        // way are dropped, so looking for one class discards any earlier starts of others.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName()) && !(P + "audio.action.START").equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Hands the screen's next command to the bound playback service. */
    private void command() {
        // Every command is delivered with flags 0 and start id 1. The intent is whatever the
        // screen last queued for AudioService.
        audio.onStartCommand(started(AudioService.class), 0, 1);
        idle();
    }

    private void download() {
        Intent intent = started(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private String shared() {
        // Returns the EXTRA_TEXT of the next activity intent the screen started, which is how the
        // share tests read the shared text.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private Dialog infoDialog(int index) {
        // The dialog shown by the group-6 entry is read after idling, so the inline lookup and its
        // posted result have finished.
        select(6, index);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsItsArraysAndPlaysSeeksPausesSkipsAndStops() {
        launch();
        // The adapter holds five items once launch has run the manager's requests.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning", text(row(1), R.id.row_title));
        row(1).performClick();
        // The row tap only queues a command; the title changes only after command() hands it to
        // the service.
        command();
        assertEquals("Morning", title());
        click(R.id.pause);
        command();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());
        // fromUser true makes the listener treat this as a drag, so the service position becomes
        // 400.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        idle();
        assertEquals(400, audio.getCurrentPosition());
        click(R.id.next);
        command();
        assertEquals("Radio", title());
        click(R.id.prev);
        command();
        assertEquals("Morning", title());
        shadowOf(screen).clickMenuItem(R.id.stop);
        command();
        assertTrue(audio.isStopped());
        // After a stop, play starts the current track again, so "Morning" plays rather than the
        // first row.
        click(R.id.play);
        command();
        assertEquals("Morning", audio.getNowPlayingText());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void withoutPlaylistSkippingSaysSo() {
        // A load that never finished leaves the manager's status at LOADING: the screen then waits for it.
        app.getSharedPreferences(P + "Audio524018.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        launch();
        // While the status is LOADING, the screen leaves the list without an adapter, and the next
        // button answers with the no-playlist toast.
        assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
        click(R.id.next);
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistAndModesAreKeptAcrossRestartsAndRefreshExpandsAgain() {
        launch();
        // One fetch of the playlist file on the first launch.
        assertEquals(1, server.hits("/playlists/Audio524018.m3u"));
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        opened.remove(controller);
        controller.pause().stop().destroy();
        // Destroying the screen queues the manager's SAVE, and SAVE is the last action manage
        // runs.
        assertEquals(P + "Audio524018.PlaylistManager.action.SAVE", manage());

        launch();
        assertEquals("Evening again", text(row(3), R.id.row_title));
        // The second launch uses the saved playlist: row 3 reads "Evening again" and the hit count
        // stays at 1.
        assertEquals(1, server.hits("/playlists/Audio524018.m3u"));
        // A fresh MenuBuilder passed through create and prepare exposes the checked state of the
        // shuffle and repeat items.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        manage();
        // A refresh fetches the playlist again, so the hit count reaches 2.
        assertEquals(2, server.hits("/playlists/Audio524018.m3u"));
    }

    @Test
    public void sharesTheCurrentTrackAndARowsTrack() {
        launch();
        shadowOf(screen).clickMenuItem(R.id.share);
        // The menu share uses the current item's title, which here is "Welcome".
        assertEquals(app.getString(R.string.listening_to, "Welcome"), shared());
        select(4, 1);
        // A row's share text carries the title and the track URL under the server base.
        assertEquals(app.getString(R.string.listening_to, "Morning " + base + "/tracks/morning.mp3"), shared());
    }

    @Test
    public void trackInfoShowsTagsAndStreamStatusOrSaysItFailed() {
        // Every file-descriptor source maps to the key "asset", so the metadata added for "asset"
        // answers any asset read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Studio");
        // Row 1 plays this URL, so its info lookup throws and the screen shows the failure toast
        // checked at the end.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/tracks/morning.mp3"),
                new IllegalArgumentException());
        launch();
        assertEquals("Mivorio Studio", text(infoDialog(0).getWindow().getDecorView(), R.id.artist_text));
        // Robolectric prepares a managed dialog only when it creates it; the platform does at every show.
        screen.removeDialog(2);
        // Row 2's info dialog must report the stream as online, shown as the start of its status
        // text.
        String status = text(infoDialog(2).getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        infoDialog(1);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsANotificationSound() {
        // Mounted storage, the settings app-op allowed and the storage permission granted together
        // let the group-2 entry start SetRingtoneService without any prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        select(2, 0);
        Intent intent = started(SetRingtoneService.class);
        // The ringtone service runs on the test thread, so the default notification sound is set
        // when this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void deniedPermissionsSetNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        launch();
        // Writing settings refused on the system screen
        select(2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Cancelling that screen must not lead to a ringtone start.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Storage refused
        canWriteSettings(true);
        // With settings writable, the group-3 entry must go on to ask for WRITE_EXTERNAL_STORAGE
        // as the first requested permission.
        select(3, 0);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        screen.onRequestPermissionsResult(3, asked, new int[] {PackageManager.PERMISSION_DENIED});
        // started() removes intents as it searches, so null here means the denied request queued
        // no SetRingtoneService start.
        assertNull(started(SetRingtoneService.class));
    }

    @Test
    public void downloadsDeletesDownloadsThenPlays() {
        String url = base + "/tracks/morning.mp3";
        launch();
        select(12, 1);
        download();
        // The group-12 entry queues a download, and running the downloader must leave the track's
        // URL cached.
        assertTrue(cache.isCached(url));
        select(19, 1);
        // The group-19 entry removes the cached file with no service run in between.
        assertFalse(cache.isCached(url));

        select(11, 1);
        download();
        assertTrue(cache.isCached(url));
        // The group-11 entry queues a download and also a play command, which command() delivers
        // after the download.
        command();
        assertEquals("Morning", title());
    }

    @Test
    public void rowMenuPlaysPausesResetsAndStopsAndTheRowsFollow() {
        launch();
        select(14, 0);
        command();
        // Row states follow playback: "Playing" after the group-14 command, then "Paused" after
        // group 16.
        assertEquals("Playing", text(row(0), R.id.row_state));
        select(16, 0);
        command();
        assertEquals("Paused", text(row(0), R.id.row_state));
        // The seek goes straight to the service. The group-18 entry then resets the position to 0
        // with no command step.
        audio.seekTo(500);
        select(18, 0);
        assertEquals(0, audio.getCurrentPosition());
        select(17, 0);
        command();
        // The group-17 entry's command leaves the service stopped.
        assertTrue(audio.isStopped());
    }
}
