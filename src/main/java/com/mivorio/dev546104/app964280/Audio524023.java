package com.mivorio.dev546104.app964280;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the transport buttons itself and also serves as the PlaylistAdapter's
 * track-click and context-menu listener. refreshPlaylistAdapter passes this instance to the
 * adapter in several argument positions, so row taps come back through onTrackClick and row menus
 * through onCreateTrackContextMenu.
 */
public class Audio524023
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean enabledByDefault = true;

    /**
     * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    View trackInfoView;
    /**
     * Set to true by showTrackInfo and back to false by the details dialog's OK button or cancel.
     * It is saved and restored across recreation, gates the filling of dialog 2, and blocks the
     * one-day playlist load age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Captured from the details scroll view on save, restored by a posted scrollTo in
     * onPrepareDialog, and reset to 0 whenever new details arrive.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. showTrackInfo sets artist, album and year to empty strings, so only
     * title, description and the stream lines carry content after a lookup. All six values are
     * saved and restored with the instance state.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose details are being looked up. Context menu group 6 sets it before
     * showDialog(3). onPrepareDialog starts the lookup from it, and it is cleared when the result
     * is shown, when the progress dialog is cancelled, or in onDestroy. It survives recreation as
     * a parcelable.
     */
    AudioItem pendingItem;
    /**
     * The lookup task that is running. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and set to null once a result is shown.
     */
    TrackInfoTask currentTask;
    /**
     * Compared in isDifferentFromLastBad: a live stream whose uri equals this value gets empty
     * details at once, without a network lookup. Being volatile, a write from any thread is
     * visible to the main thread that reads it.
     */
    volatile String lastBadUrl;
    /**
     * -1 until onCreate resolves it. It is used to name the app in the share text when a track
     * gives no label.
     */
    int appNameId = -1;
    /**
     * Static, so every instance of the screen uses one checker for isParentReachable.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. audioService
     * itself is not cleared on disconnect.
     */
    private boolean serviceBound;
    /**
     * Set as soon as a bind is asked for, so onStart and playTrack do not bind a second time while
     * the connection is still pending. onStop unbinds if either flag is set.
     */
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Chooses between loading the playlist through the playlist manager and building it directly
     * from resources. It also decides whether onStop saves the playlist and whether onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean retaining;
    private int toolbarColor;
    /**
     * The toolbar refresh item whose action view is expanded as a progress indicator. It stays
     * null when needRefresh is false or before the options menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before the menu existed.
     * onCreateOptionsMenu honours it, and hideRefreshAction clears it.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item. It is true only for an expandable playlist
     * and is saved with the instance state.
     */
    private boolean needRefresh;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means no ringtone request is waiting. Otherwise it holds 1, 2 or 3 while a permission
     * prompt is open, and it is always cleared together with pendingTrackIndex.
     */
    private int pendingRequestType = -1;
    /**
     * Index of the track waiting for permission. The permission and settings callbacks read it
     * before clearing it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Local broadcast bus for all four receivers. Registration in onStart and unregistration in
     * onStop keep them paired.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the cache service connects. It can still be null after cacheBound becomes true in
     * onStart, which is why the cache calls check this field rather than the flag.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The most recently started sync, which onStop cancels.
     */
    private CacheSyncTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so consecutive shuffle and repeat changes update a single
     * message rather than queuing several.
     */
    private Toast toast = null;
    /**
     * Colour for active controls. applyToolbarColors replaces this default with the toolbar
     * theme's icon colour or the colour it is given.
     */
    private int normalColor = 0xDFFFFFFF;
    /**
     * Colour for the shuffle and repeat icons in their off states. applyToolbarColors derives it
     * from normalColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Flips on every blink tick, so the current-time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean timeBlinkOn = false;
    private int rotation = -1;

    /**
     * Returns "audio_event": the word is lower-cased and then suffixed.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index passed in the launching intent, -1 for none. It is read only on a fresh launch
     * and reset to -1 once onServiceConnected or refreshPlaylistAdapter has acted on it, so it
     * plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Looked up again in refreshPlaybackUi and set to null in onStop, so code running after onStop
     * sees null until the next refresh.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;

    /**
     * These four flags gate the matching context menu entries and also their handlers in
     * onContextItemSelected.
     */
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareActionEnabled = true;

    /**
     * Read from the binder in onServiceConnected and set to null in onDestroy. Almost every
     * control path checks it first, because clicks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;

    /**
     * Created while the activity is constructed, so it posts to the main looper. Dialog work from
     * lookup results goes through it.
     */
    private final Handler handler = new Handler();

    private TextView currentTimeText;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing and is
     * saved and restored as StatusText.
     */
    private String statusText;
    private TextView totalTimeText;
    private TextView titleText;
    private AudioCacheManager cacheManager;
    private Playlist playlist;

    /**
     * Each tick toggles the visibility of the current-time text. It starts when playback of this
     * playlist pauses and stops through resetTimeBlink or onDestroy.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily by setCurrentTimeText, so a tick that comes before that
            // lookup does nothing.
            if (currentTimeText != null) {
                if (timeBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Updates the seekbar while the track is playing.
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing, so pausing or
        // stopping ends the loop after one more pass. A position of -1 shows "0:00".
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    final boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binding to AudioService is the point where this screen's playlist and the service's playlist
     * are reconciled and any pending autoplay is carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is always a ServiceBinder that holds a reference to the service. The null
            // checks below allow for that reference being empty.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceRef.get();

            serviceBound = true;

            // The controls are redrawn first so that the seek bar, times and title reflect the
            // service before playlists are compared.
            refreshPlaybackUi();

            // A service that is paused on this screen's playlist makes the time text blink, as the
            // Paused broadcast would.
            if (audioService != null) {
                final boolean usePlaylist = isPlayingThisPlaylist();
                if (usePlaylist) {
                    final AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }

            // If the service has no playlist, or an empty one, it takes this screen's playlist
            // without autoplay. If it already runs the same playlist, the screen adopts the
            // service's object, so both share one current index and order, and the adapter is
            // pointed at it. A service on another playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                            if (a != null) {
                                a.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // Carries out an autoplay that was requested before the service connected.
                    // Setting it to -1 keeps refreshPlaylistAdapter from playing it a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    } else {
                        if (playFirstPending) {
                            playTrack(0);
                            playFirstPending = false;
                        }
                    }
                }
            }

            // The icons are set from the saved preferences, which take priority over the modes of
            // the playlist and the service.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared, so audioService still holds its last value.
            serviceBound = false;
        }

    };

    /**
     * The cache service supplies the per-track cache state that the rows display.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder sb = (ServiceBinder)service;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before mergeAndDelete receives this screen's own
            // file name. A sync then redraws the rows from the selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio524023_cache.dat");
            syncCacheStates();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // cacheService keeps its old value here. The sync task and the menu handlers test that
            // field, not cacheManager.
            cacheManager = null;
        }

    };

    // type is the request code: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setRingtoneWithPermission(final int type, final int index) {

        // The track and type are stored before any prompt, because the rationale dialog and
        // onRequestPermissionsResult find the request only through these fields.
        pendingRequestType = type;
        pendingTrackIndex = index;

        final int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a dialog explains the request first. OK then asks
            // for the permission with pendingRequestType as request code; Cancel, back or outside
            // touch drops the request.
            final boolean explanationNeeded = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (explanationNeeded) {
                final DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch(i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio524023.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, positive, cancel);
            } else {
                // Without a rationale the permission is requested at once. The request code is the
                // type (1, 2 or 3), which onRequestPermissionsResult maps back to a
                // RingtoneManager type.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // With storage permission already held, the type is mapped straight to a
            // RingtoneManager constant. A type other than 1 to 3 does nothing, but the pending
            // fields are still cleared.
            switch(type) {
                case 1:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index with
     * an item, the track not a live stream, and telephony present when the type is ringtone. Each
     * failing check shows a toast and stops. Otherwise SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAs(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // A device whose phone type is NONE cannot take a ringtone. Notification and
                    // alarm sounds still go ahead on such a device.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent i = new Intent(
                            this,
                            SetRingtoneService.class
                    );
                    i.putExtra(
                            "com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_ITEM",
                            item
                    );
                    i.putExtra(
                            "com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder
                    );
                    i.putExtra(
                            "com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_TYPE",
                            type
                    );
                    startService(i);
                } else {
                    Toast.makeText(
                            Audio524023.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show()
                            ;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this)
                    ;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Opens the system write-settings screen for this package after a confirmation dialog. The
     * request stays in the pending fields until onActivityResult picks it up, or until Cancel
     * clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingTrackIndex = index;
        final DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app964280"));
                        // the result comes back in onActivityResult with request code 50
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, positive, cancel);
    }

    /**
     * resultCode is not used. The grant is judged by calling canWriteSettings again, and on
     * success the request continues through setRingtoneWithPermission, which may still ask for
     * storage permission. Setting a ringtone can therefore take two grants in a row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        // the index of the item in the playlist.
        final int index = pendingTrackIndex;

        switch (requestCode) {
            case 1: {
                if (
                        (grantResults.length > 0) &&
                                (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (
                        (grantResults.length > 0) &&
                                (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (
                        (grantResults.length > 0) &&
                                (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                ) {
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Request codes other than 1 to 3 go to super. The pending fields are cleared for them
            // too.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // reset the pending properties
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Nothing plays unless the adapter yields an item for the index and audioService is set. The
     * screen's playlist is handed to the service without autoplay, and then a play intent carries
     * the index.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            // The current index moves even when nothing is played afterwards, so the list's cursor
            // can change while the service keeps its track.
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (a != null) {
            item = (AudioItem)a.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", index);
                startService(i);
                // Setting titleText to null makes refreshPlaybackUi's condition (titleText ==
                // null) true, so the now-playing text is written even when statusText already
                // holds an earlier title.
                titleText = null;
                // audioService can still be set while unbound, after a disconnect. Rebinding then
                // redraws the controls through onServiceConnected instead of doing it here.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524023_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material"
        );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio524023_activity_title);
        boolean restoringTrackInfo = false;
        // The music controls are inflated from a stub. With NO_ID, the inflated root keeps the id
        // its own layout gives it.
        final ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            final View audioControlsView = musicControlsView.inflate();
            if (audioControlsView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        // Every button registered here is dispatched by id in onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on the adapter's contents, so changes to the
        // rows need not resize it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNameResolver.resolveId(this);
        }

        // Only restoringTrackInfo is forced on when a track-info fetch was under way. The field
        // keeps the saved value, and both feed the autoExpand check below.
        if (savedInstanceState != null) {
            // The saved flag and the restoringTrackInfo local start out equal.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored through setTrackTitle, so statusText and the view agree.
            // refreshPlaybackUi then overwrites it only when it is null or equals no_track.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no autoplay. The track is played once the service and the playlist are both
            // available, so a recreated screen does not read it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, whether fresh or restored.
        playFirstPending = false;

        // If the manager is already loading or expanding, no new request is sent. Its result
        // arrives as a broadcast to PlaylistManagerReceiver.
        final boolean wasExpanding = Audio524023_PlaylistManager.isLoadingOrExpanding(this);
        if (!wasExpanding) {
            // Whether the list must be expanded is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio524023_track_types,
                    R.array.Audio524023_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                final boolean autoExpand = (!showingTrackInfo && !restoringTrackInfo);
                // 24 * 3600 * 1000 = 86,400,000 ms, one day. It is used when neither the details
                // dialog is showing nor a lookup is being restored; otherwise the age is 0. The
                // value reaches the manager as MAX_AGE_MILLISECS.
                final long maxAge = autoExpand ? (24 * 3600 * 1000) : 0;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with the
                // saved shuffle and repeat modes. Its id is this class's full name, so every build
                // of this screen's list carries the same id.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio524023/playlist_5";
                final Playlist.PlaylistBuilder loaded = builder.addTracks(this,
                        R.array.Audio524023_track_files,
                        R.array.Audio524023_track_titles,
                        R.array.Audio524023_track_descriptions,
                        R.array.Audio524023_track_types
                );
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loaded.shuffleMode = shuffleMode;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                loaded.repeatMode = repeatMode;
                loaded.id = getClass().getName();
                final Playlist playlist = loaded.build();
                this.playlist = playlist;
                refreshPlaylistAdapter();
            }
        } else {
            // During a restore, the saved PlaylistIsExpandable value is kept. Only a fresh launch
            // works it out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio524023_track_types,
                        R.array.Audio524023_track_files
                );
                needRefresh = playlistExpandable;
            }
            // The refresh progress shows only while the manager is expanding, not while it is just
            // loading.
            if (Audio524023_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    private void refreshPlaybackUi() {

        // The seek bar is looked up on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are enabled only when the service runs this screen's playlist.
            // Otherwise they are reset to a disabled seek bar, zero times and no_track, and
            // blinking stops.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    final int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is rewritten only when the view has to be looked up again, no
                    // title has been set, or the title shows no_track. A restored title or an
                    // error message set by the receiver is kept.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00" as the total time.
                    final int total = audioService.getDuration();
                    setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");

                    final boolean playing = audioService.isPlaying();
                    // Each call while playing posts another update pass.
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(
                            final SeekBar seekBar,
                            final int progress,
                            final boolean fromUser)
                    {
                        // fromUser filters out the setProgress calls made by the updater and the
                        // receivers, so only a drag can seek. A drag on a playlist the service is
                        // not running moves only the time text.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // update the play/pause/stop icons
                final boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                // All rows are redrawn, so no row keeps a playing mark once this playlist is no
                // longer the service's.
                final RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The view is found once and kept. Without it, the call does nothing.
     */
    private void setTotalTimeText(final String total) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(total);
        }
    }

    private void setCurrentTimeText(final String current) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(current);
        }
    }

    /**
     * Stopping the blinker can leave the text in its invisible phase, so the text is made visible
     * again. Without a looked-up view, nothing stops.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeText != null) {
                timeBlinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, and
     * onContextItemSelected reads both back. An invalid index gives an empty menu. A valid index
     * with a null item gets the generic header and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                final AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (hasTelephony()) {
                        // The ringtone entry is left out on devices without telephony, matching
                        // the refusal in setTrackAs.
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Telephony counts as present unless the manager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as present.
     */
    private boolean hasTelephony() {
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            final int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index that onCreateTrackContextMenu stored. An id of -1 goes
        // straight to super.
        final int index = item.getItemId();
        if (index != -1) {
            final int group = item.getGroupId();
            switch (group) {
                // track info
                case 6:
                {
                    if (playlist != null) {
                        final AudioItem t = playlist.getItem(index);
                        if (t != null) {
                            pendingItem = t;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Groups 1 to 3 first need write-settings access. Without it, the write-settings
                // dialog runs first, and onActivityResult resumes the same type and index
                // afterwards.
                case 1:
                {
                    if (ringtoneMenuEnabled) {
                        final boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                }
                break;
                case 2:
                {
                    if (notificationMenuEnabled) {
                        final boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                }
                break;
                case 3:
                {
                    if (alarmMenuEnabled) {
                        final boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                }
                break;
                // Sharing uses buildTrackLabel. An empty label falls back to listening_to with the
                // app name.
                case 4:
                {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem t = playlist.getItem(index);
                            if (t != null) {
                                String label = buildTrackLabel(t);
                                final boolean isEmpty = label.length() == 0;
                                if (isEmpty) {
                                    final String name = AppNameResolver.getName(this, appNameId);
                                    label = getString(R.string.listening_to, name);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                // Groups 11 to 19 act through the audio service and the cache service. The group
                // id chooses the action below.
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                {
                    boolean reassessCache = false;
                    switch(group) {
                        // playlist
                        case 14:
                        case 15:
                        {
                            playTrack(index);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        break;
                        // audio service
                        case 16:
                        {
                            if (audioService != null) {
                                if (playlist != null) {
                                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                                    if (isCurrentTrack) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoPlay(false);
                                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(pauseIntent);
                                    }
                                }
                            }
                        }
                        break;
                        // Stop follows the same rule as pause: only the service's current track on
                        // this playlist is affected.
                        case 17:
                        {
                            if (audioService != null) {
                                if (playlist != null) {
                                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                                    if (isCurrentTrack) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoPlay(false);
                                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(stopIntent);
                                    }
                                }
                            }
                        }
                        break;
                        // For the current track, playback seeks back to 0 and the stored progress
                        // resets. For any other track only the stored progress resets, and only
                        // when the cache service is bound. For example, with track 2 playing,
                        // choosing track 5 just resets track 5's progress.
                        case 18:
                        {
                            if (audioService != null) {
                                if (playlist != null) {
                                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                                    if(isCurrentTrack) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if(cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(index), 0);
                                        }
                                        reassessCache = true;
                                    } else {
                                        if(cacheService != null) {
                                            cacheService.setItemProgress(playlist.getUri(index), 0);
                                            reassessCache = true;
                                        }
                                    }
                                    if (reassessCache) {
                                        final RecyclerView.Adapter a = recyclerView.getAdapter();
                                        if (a != null) {
                                            a.notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // audio cache service
                        case 11:
                        {
                            if (playlist != null) {
                                final AudioItem t = playlist.getItem(index);
                                if (t != null) {
                                    if (t.isDownloadable()) {
                                        if (!t.type.isLiveStream()) {
                                            // Two distinct codes from RequestCodes.next() keep the
                                            // play and load PendingIntents apart. With flag 0, an
                                            // existing PendingIntent that matches would be reused
                                            // with its old extras, and extras alone do not tell
                                            // two PendingIntents apart.
                                            final int requestCode = RequestCodes.next();
                                            final Playlist current = playlist;
                                            final String title = t.title;
                                            final Intent playIntent = new Intent(
                                                    "com.mivorio.dev546104.app964280.audio.action.PLAY",
                                                    null,
                                                    this,
                                                    AudioService.class
                                            );
                                            playIntent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", index);
                                            playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
                                            if (current != null) {
                                                playIntent.putExtra(
                                                        "com.mivorio.dev546104.app964280.extra.PLAYLIST_ID",
                                                        current.id
                                                );
                                            }
                                            playIntent.putExtra(
                                                    "com.mivorio.dev546104.app964280.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio524023_PlaylistManager.getPrefix()
                                            );
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.mivorio.dev546104.app964280.extra.TITLE", title);
                                            }
                                            final Intent loadIntent = Audio524023_PlaylistManager.createLoadIntent(
                                                    this,
                                                    "Audio524023_playlist.json"
                                            );
                                            playIntent.putExtra(
                                                    "com.mivorio.dev546104.app964280.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                                            );
                                            final PendingIntent piPlay = PendingIntent.getService(
                                                    this,
                                                    requestCode,
                                                    playIntent,
                                                    0
                                            );
                                            if (piPlay != null) {
                                                // With the cache service bound the call goes direct.
                                                // Otherwise a DOWNLOAD intent with the uri, autoplay
                                                // true and the same PendingIntent starts the
                                                // service.
                                                if (cacheService != null) {
                                                    cacheService.startDownload(t.uri, false, true, piPlay);
                                                } else {
                                                    final Intent i = new Intent(
                                                            "com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD",
                                                            null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                                    i.putExtra(
                                                            "com.mivorio.dev546104.app964280.extra.FROM_URI",
                                                            t.uri
                                                    );
                                                    i.putExtra(
                                                            "com.mivorio.dev546104.app964280.extra.AUTOPLAY",
                                                            true
                                                    );
                                                    i.putExtra(
                                                            "com.mivorio.dev546104.app964280.extra.AUTOPLAY_INTENT",
                                                            piPlay
                                                    );
                                                    startService(i);
                                                }
                                                getAnalyticsEventName();
                                                getActivityTitleForAnalytics();
                                            } else {
                                                Toast.makeText(
                                                        Audio524023.this,
                                                        R.string.error_unable_to_start_audio_service,
                                                        Toast.LENGTH_LONG
                                                ).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // A plain download with autoplay false. It goes through a DOWNLOAD intent
                        // when the service is not bound.
                        case 12:
                        {
                            if (playlist != null) {
                                final AudioItem t = playlist.getItem(index);
                                if (t != null) {
                                    if (t.isDownloadable()) {
                                        if (!t.type.isLiveStream()) {
                                            if (cacheService != null) {
                                                cacheService.download(t.uri);
                                            } else {
                                                final Intent i = new Intent(
                                                        "com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                                i.putExtra(
                                                        "com.mivorio.dev546104.app964280.extra.FROM_URI",
                                                        t.uri
                                                );
                                                i.putExtra(
                                                        "com.mivorio.dev546104.app964280.extra.AUTOPLAY",
                                                        false
                                                );
                                                startService(i);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                        // Cancelling goes only through a bound cache service, so without one this
                        // choice does nothing.
                        case 13:
                        {
                            if (playlist != null) {
                                final AudioItem t = playlist.getItem(index);
                                if (t != null) {
                                    if (cacheService != null) {
                                        cacheService.cancelDownload(t.uri);
                                    }
                                }
                            }
                        }
                        break;
                        // Deletion uses a DELETE intent when the cache service is not bound.
                        case 19:
                        {
                            if (playlist != null) {
                                final AudioItem t = playlist.getItem(index);
                                if (t != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteCachedFile(t.uri);
                                    } else {
                                        final Intent i = new Intent(
                                                "com.mivorio.dev546104.app964280.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        i.putExtra(
                                                "com.mivorio.dev546104.app964280.extra.FROM_URI",
                                                t.uri
                                        );
                                        startService(i);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group is reported as handled, even when its checks stopped it from
            // doing anything.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. The list scroll
     * is then restored and a cache sync started before any autoplay. Nothing runs when the
     * RecyclerView does not exist yet.
     */
    private void refreshPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio524023));
        } else {
            final PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        syncCacheStates();

        boolean canPlay = ((playlist != null) && (audioService != null));
        if (canPlay) {
            // A pending autoplay starts only when the service is stopped, or paused on another
            // playlist, so playback that is already running is not interrupted. For example,
            // autoPlayTrack 4 with the service paused on this playlist plays nothing, yet it is
            // still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && (!isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && (!isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstPending = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, and restoreListPosition reads it back.
        saveListPosition();
        retaining = false;
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own file, separate from the shared file used for the
        // shuffle and repeat modes.
        SharedPreferences recyclerState = getPreferences(Context.MODE_PRIVATE);
        if (recyclerState != null) {
            final int index = recyclerState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. When no row is fully visible, 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences recyclerState = getPreferences(Context.MODE_PRIVATE);
            if (recyclerState != null) {
                final SharedPreferences.Editor editor = recyclerState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * One preferences file holds the shuffle and repeat choices, which getShuffleMode and
     * getRepeatMode treat as taking priority over the playlist and the service.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app964280.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF, so the result is non-null whenever prefs exist. A stored
            // name that matches no constant makes valueOf throw IllegalArgumentException.
            String repeatModeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeText);
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Read the repeat mode from preferences.
        Playlist.RepeatMode result = readSavedRepeatMode();
        // Because the saved value is non-null whenever prefs exist, these fallbacks apply only
        // when getPrefs returns null.
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * The OFF state is drawn in inactiveColor, the colour from applyToolbarColors. The
     * other modes use normalColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {

        final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int background = normalColor;
            // ONE_TRACK gets the repeat-one drawable. ALL_TRACKS and OFF share the repeat drawable
            // and differ in colour only.
            switch(mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(colorPrimary);
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    background = inactiveColor;
                    break;
            }
            // The filter set last decides what shows: normalColor for the active modes and
            // inactiveColor for OFF.
            iv.setColorFilter(background, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service and the screen's playlist, then to the icon and the saved
     * preferences. A null or empty toast text shows nothing, which is how the menu items choose
     * silence.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void showToast(final String s) {
        // Null or empty text shows nothing.
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The shuffle mode is stored under PLAYLIST_MODE. A missing key reads as SEQUENTIAL,
            // and an unknown name makes valueOf throw.
            String shuffleModeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Read the shuffle mode from preferences.
        Playlist.ShuffleMode result = readSavedShuffleMode();
        // Reached only when getPrefs returns null, as in getRepeatMode.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders the list. Switching to SEQUENTIAL just changes
            // the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled again only when hasSameOrder reports that it
                // differs from this screen's list, so a list both sides share is not shuffled
                // twice.
                final boolean isSamePlaylist = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!isSamePlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save it as the user selected preference.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is stored even without a view, because it is the value that gets saved and
        // restored.
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {

        // Pause shows only when the service is playing this screen's playlist. While it plays
        // another playlist, play stays visible.
        final boolean isPlayingThisPlaylist = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with player type 0 is used only to bind, and the bind result is not
        // checked. bindRequested blocks a second bind until onStop.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent i = new Intent(
                        "com.mivorio.dev546104.app964280.audio.action.START",
                        null,
                        this,
                        AudioService.class
                );
                i.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it can be true before
            // onServiceConnected has set cacheService.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop sets the fields back to
        // null, so every start registers each receiver once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app964280.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app964280.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app964280.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Refresh the ui to show current status.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio524023_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that is requested but not yet connected is also unbound, so the pending
        // connection is released.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Both views are looked up again after the next start.
        titleText = null;
        seekBar = null;

        // Collapses the refresh progress and drops any pending request to show it.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the lookup keeps a late result from opening dialogs on a destroyed screen.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        // The blink would go on ticking on the main looper, holding the screen.
        timeBlinker.stop();
        // The remaining references to the service are dropped before the activity finishes.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key written here is read back in onCreate. The scroll offset is written only while
        // the details dialog shows, so otherwise onCreate falls back to 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retaining is set here and cleared in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by the button id it receives. Back
        // or an outside touch reaches the cancel listener instead.
        final android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        final android.support.v7.app.AlertDialog d = b.create();
        d.show();
    }

    /**
     * Runs a CacheSyncTask, so the rows show the current states.
     */
    private void syncCacheStates() {
        // AsyncTask.execute runs tasks one after another on a single background thread, so syncs
        // queue rather than overlap. The field keeps only the newest one.
        cacheTask = (CacheSyncTask) new CacheSyncTask().execute();
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on a background thread and reads the activity's fields as they stand. It returns
         * Boolean true when any record changed, and false when the playlist or the cache service
         * is missing.
         */
        @Override
        protected Object doInBackground(final Object[] params) {

            boolean needsAdapterUpdate = false;

            if ((playlist != null) && (cacheService != null)) {

                // With caching disabled, every record flagged as cached fails the check below and
                // loses its flag.
                boolean canCache = CacheSettings.isEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service runs another playlist, each item is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ?
                        audioService.getCurrentItem() :
                        AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // items.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String sourceUrl = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // Only tracks the cache reports as downloaded get their file checked.
                            if (cacheService.isDownloaded(sourceUrl)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(sourceUrl);
                                // A flagged record keeps its flag only if caching is on, the file
                                // name is non-empty and the file exists. For example, a record
                                // with an empty file name loses the flag.
                                if (cacheItem.cached) {
                                    boolean isReallyCached =
                                            (canCache) &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            ((new File(cacheService.getFilePath(cacheItem.fileName))).exists())
                                            ;
                                    if (!isReallyCached) {
                                        needsAdapterUpdate = true;
                                        cacheService.setItemFlag(sourceUrl, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    needsAdapterUpdate = true;
                                    boolean isReallyCached =
                                            (canCache) &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            ((new File(cacheService.getFilePath(cacheItem.fileName))).exists())
                                            ;
                                    if (isReallyCached) {
                                        cacheService.setItemFlag(sourceUrl, true);
                                    } else {
                                        cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued tracks are started again, except
                                // live streams and tracks that cannot be downloaded.
                                if ((autoCache) && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!isCurrentPlaylist) || (!isCurrentTrack)) {
                                        needsAdapterUpdate = true;
                                        cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // This sits outside the downloaded check, so a track that was never
                            // downloaded still gets STREAMING, PLAYING or PAUSED from the service.
                            if (isCurrentPlaylist) {
                                if (isCurrentTrack) {
                                    if (audioService.isPlaying()) {
                                        needsAdapterUpdate = true;
                                        if (audioService.isStreaming()) {
                                            cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.PLAYING);
                                        }
                                    } else if (audioService.isPaused()) {
                                        needsAdapterUpdate = true;
                                        cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.PAUSED);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the file checks run. No playback marks change and
                    // no queued download resumes.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String sourceUrl = item.uri;
                            if (cacheService.isDownloaded(sourceUrl)) {
                                final CacheItem cacheItem = cacheService.getCacheItem(sourceUrl);
                                if (cacheItem.cached) {
                                    boolean isReallyCached =
                                            (canCache) &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            ((new File(cacheService.getFilePath(cacheItem.fileName))).exists())
                                            ;
                                    if (!isReallyCached) {
                                        needsAdapterUpdate = true;
                                        cacheService.setItemFlag(sourceUrl, false);
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    needsAdapterUpdate = true;
                                    boolean isReallyCached =
                                            (canCache) &&
                                            (cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            ((new File(cacheService.getFilePath(cacheItem.fileName))).exists())
                                            ;
                                    if (isReallyCached) {
                                        cacheService.setItemFlag(sourceUrl, true);
                                    } else {
                                        cacheService.setItemStatus(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return needsAdapterUpdate;
        }

        @Override
        protected void onPostExecute(final Object result) {
            final Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && (recyclerView != null)) {
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is shown in the toolbar at all times, with the share icon.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable list. A progress request that came
        // before the menu existed is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu sub;

        // The checked shuffle entry follows the saved preference: SEQUENTIAL checks off, and
        // anything else checks on.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            sub = item.getSubMenu();
            if (sub != null) {
                int resId;
                // OFF, ALL_TRACKS and ONE_TRACK each check their own entry. The default case also
                // checks off.
                switch(getRepeatMode())
                {
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }
                item = sub.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Also drops a pending request to show the progress, so a menu created later does not expand
     * the item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void showRefreshAction()
    {
        // When the menu is not ready yet, the request is remembered in startProgressPending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // the menu isn't ready yet; show the progress once it is
            startProgressPending = true;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the lookup and
            // removes the dialog, so the next showDialog(3) builds a fresh one. The cancel does
            // nothing when no task is set.
            case 3:
                ProgressDialog pdialog = new ProgressDialog(Audio524023.this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    Audio524023.this.removeDialog(3);
                                }
                            }
                        }
                );
                break;
            // Dialog 2 is built once around trackInfoView. OK or cancel clears showingTrackInfo,
            // the flag onPrepareDialog checks before filling the view.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Audio524023.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        ;
                dialog = b.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * A null url never counts as different. For example, with lastBadUrl null, "x" gives true and
     * null gives false.
     */
    private boolean isDifferentFromLastBad(final String sourceUrl) {
        boolean result = sourceUrl != null && !sourceUrl.equals(lastBadUrl);
        return result;
    }

    /**
     * For id 3, the fetch that matches the item is started. A live stream whose uri equals
     * lastBadUrl gets empty info at once. Every task reports through the listener to
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 3:
                if (pendingItem != null) {
                    final AudioItem t = pendingItem;
                    final TrackInfoCallback listener = new TrackInfoLoadedCallback(this, t);
                    // Each lookup task gets a result listener, a fallback that shows the item's
                    // own details, and a failure runnable.
                    final Runnable fallback = new ShowTrackInfoRunnable(this, t), failure = new TrackInfoFailedRunnable(this);
                    // A live stream goes to ShoutcastInfoTask, whose listener handles stream
                    // results. Other items go through the listener built above.
                    if (t.type.isLiveStream()) {
                        if (!isDifferentFromLastBad(t.uri)) {
                            showTrackInfo(t, LoadedPlaylist.empty());
                        } else {
                            pendingItem = t;

                            final ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new ShoutcastResultListener(this, t), fallback, failure);
                            currentTask = streamTask;
                            streamTask.execute(t.uri);
                        }
                    } else {
                        pendingItem = t;
                        // Assets are opened under the playlist folder. For example, folder "audio"
                        // with uri "a.mp3" opens "audio/a.mp3", and a null or empty folder opens
                        // "a.mp3".
                        if (t.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener, fallback, failure);
                            currentTask = assetTask;
                            try {
                                String sourceUrl = t.uri;
                                final String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder))) {
                                    sourceUrl = folder + "/" + sourceUrl;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor. The catch then shows empty details instead.
                                final AssetFileDescriptor trackFile = this.getAssets().openFd(sourceUrl);
                                assetTask.execute(trackFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                // Posted, so it runs after this preparation has returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(t, LoadedPlaylist.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other uri is looked up by CacheInfoTask.
                            final CacheInfoTask cacheInfoTask = new CacheInfoTask(listener, fallback, failure);
                            currentTask = cacheInfoTask;
                            cacheInfoTask.execute(t.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so dialog 3 is removed
                    // on the next turn of the looper rather than left spinning.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                return;
            case 2:
                // Each section's heading, line and text show only when its value is non-empty;
                // otherwise all three are hidden. The title falls back to track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            final boolean hasTitle = (trackInfoTitle != null) && (trackInfoTitle.length() > 0);
                            final String defaultTitle = getString(R.string.track_has_no_title);
                            tv.setText(hasTitle ? trackInfoTitle : defaultTitle);
                        }
                        View label = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        label = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        label = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        label = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        label = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // Description is the last section, so returning here when there is
                                // no scroll view skips nothing else.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView == null) {
                                    return;
                                }
                                // Posted, so the scroll applies after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Only the three RingtoneManager constants are accepted, and any other value throws. Its
     * callers pass the type that setTrackAs received.
     */
    private String getRingtoneTypeName(final int type) {
        int resId = -1;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        final String result = getString(resId);
        return result;
    }

    /**
     * The playlist reaches the manager through its static setCurrentPlaylist. The intent carries
     * only the file name.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent(
                "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.action.SAVE",
                null,
                this,
                Audio524023_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME",
                "Audio524023_playlist.json"
        );
        Audio524023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a playlist with no tracks, carrying this screen's name, id and saved modes, and hands
     * it to the manager with the resource ids of the four track arrays. With SAVE_AFTER_EXPANDING
     * the manager saves the result, and completion arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio524023_PlaylistManager.class
        );
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio524023/playlist_5";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        builder.repeatMode = repeatMode;
        builder.id = getClass().getName();
        final Playlist playlist = builder.build();
        Audio524023_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio524023_track_files
        );
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio524023_track_titles
        );
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio524023_track_descriptions
        );
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio524023_track_types
        );
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME",
                "Audio524023_playlist.json"
        );
        expandIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(expandIntent);
        // Progress shows in the toolbar until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    /**
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The latter makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent loadIntent = new Intent(
                "com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.action.LOAD",
                null,
                this,
                Audio524023_PlaylistManager.class
        );
        loadIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME",
                "Audio524023_playlist.json"
        );
        loadIntent.putExtra(
                "com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(loadIntent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because it compares against
                // the old list. A service with no playlist counts as running this one.
                boolean isRunningThisPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))
                        ;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio524023_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The loaded list takes the saved repeat and shuffle modes before it is synced
                    // with the service and shown.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is saved again after loading, now with the current modes.
                    savePlaylist();
                    if (isRunningThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    // Mirrors onServiceConnected: a service paused on this playlist makes the time
                    // text blink.
                    if (audioService != null) {
                        final boolean usePlaylist = isPlayingThisPlaylist();
                        if (usePlaylist) {
                            final AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built again by expanding the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isRunningThisPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))
                        ;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist p = Audio524023_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isRunningThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Progress is hidden even when the manager had no playlist to give.
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app964280.Audio524023.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusValue = intent.getStringExtra(
                        "com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS"
                );
                if (statusValue != null) {
                    // Only ERROR_EXPANDING changes anything here, and it hides the progress. A
                    // status string that matches no constant makes valueOf throw.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands target to the service. When the service runs a playlist, target first takes the
     * service's current track and player state. If the service runs a different playlist, the
     * method returns without touching the service.
     */
    private void syncPlaylists(final Playlist target) {
        if ((audioService != null) && (target != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLock();
                // This compares against the playlist field, which the callers have just set to
                // target.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(target)) {
                        return;
                    }
                    // keep the track the service is on selected in the new playlist
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1, or its item there is not the track the
                    // service is on, the track is searched for in target, first as the same item
                    // and then by uri. For example, a track at index 3 for the service whose uri
                    // sits at index 5 in target makes index 5 current.
                    if ((currentTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = target.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = target.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A track that cannot be found leaves target's current index as it was.
                    if (target.isValidIndex(currentTrack)) {
                        target.setCurrentIndex(currentTrack);
                    }
                }
                target.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(target);
            audioService.resumePosition = 0;
        }
    }

    /**
     * True when the service runs the same playlist, whatever its state, so a stopped service on
     * this playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                isPlayingThisPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist()
                );
            }
        }
        return isPlayingThisPlaylist;
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                // Play restarts the screen's current index, or 0 when there is no playlist, after
                // handing the playlist to the service.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", trackIndex);
                    i.putExtra(
                            "com.mivorio.dev546104.app964280.extra.PLAYER_TYPE",
                            0
                    );
                    startService(i);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service runs this playlist, the service skips. Otherwise only the
                // screen's cursor moves and the rows are redrawn.
                final boolean playing = isPlayingThisPlaylist();
                if (playing) {
                    final Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                final boolean playing = isPlayingThisPlaylist();
                if (playing) {
                    final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and toasts the new state.
                final Playlist.ShuffleMode preference = getShuffleMode();
                if (preference == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode preference = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch(preference) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL is drawn in inactiveColor and SHUFFLE in normalColor. SHUFFLE keeps the drawable
     * the button already has.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int background = normalColor;
            switch(mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    background = inactiveColor;
                    break;
                case SHUFFLE:
                    background = normalColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    background = inactiveColor;
                    break;
            }
            // The filter applies in every case, so the colour follows the mode even when the
            // drawable stays the same.
            iv.setColorFilter(background, PorterDuff.Mode.SRC_IN);
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The LOADED broadcast may carry no status, which skips the playback check.
            final String status = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.STATUS");
            // Playback states come from this screen's own sync, which redraws the rows itself and
            // would only run again on them.
            if (status != null && CacheItem.CacheState.valueOf(status).isPlayback()) {
                return;
            }
            // A cache record changed or the index was loaded: the rows show the states, and the
            // sync resumes queued downloads.
            syncCacheStates();
            final RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored while the service runs another playlist, so this screen's
            // controls show only its own playback.
            final boolean playing = isPlayingThisPlaylist();
            if (playing) {
                if ("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra(
                            "com.mivorio.dev546104.app964280.extra.STATE"
                    );
                    intent.getIntExtra(
                            "com.mivorio.dev546104.app964280.extra.PLAYER_TYPE",
                            0
                    );
                    // The STATE extra must be present and name a constant, or valueOf throws.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // While preparing, the title and pause button show and the times reset,
                        // before any position exists.
                        case Preparing: {
                            final boolean hasService = (audioService != null);
                            if (hasService) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            resetTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // A full refresh sets the duration and restarts the position updates.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            resetTimeBlink();
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetTimeBlink();
                            // When the service stops, a shown title is blanked, but a no_track
                            // title stays as it is.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    // After any state change the rows' cache states are synced and redrawn.
                    syncCacheStates();
                    final RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra(
                                "com.mivorio.dev546104.app964280.extra.SEEK_POSITION",
                                0
                        );
                        seekBar.setProgress(position);
                        final String positionText = TimeFormatter.format(position);
                        setCurrentTimeText(positionText);
                    }
                } else if ("com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra(
                            "com.mivorio.dev546104.app964280.extra.NOW_PLAYING_TEXT"
                    );
                    // Empty text shows no_track. A non-empty text while the service is stopped and
                    // a title is shown blanks that title, matching the Stopped case above.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev546104.app964280.broadcast.ERROR".equals(action)) {
                    final String msg = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE");
                    // An error message replaces the title, and refreshPlaybackUi keeps it until
                    // the title is set again.
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A web
     * link then appends a space and the uri. Without a title the uri alone is used. Any text is
     * wrapped in the listening_to format; with none the result is empty.
     */
    private String buildTrackLabel(final AudioItem track) {
        String meta = "";
        if (track != null) {
            String artist;
            String album;
            String year;
            boolean addParentheses = false;
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                artist = track.artist;
                album = track.album;
                year = track.year;
                // one, two, or three: artist, album, and year
                boolean isArtistAvailable = false;
                boolean isAlbumAvailable = false;
                boolean isYearAvailable = false;
                if ((artist != null) && (artist.length() > 0)) {
                    isArtistAvailable = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    isAlbumAvailable = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    isYearAvailable = true;
                }
                addParentheses = isArtistAvailable || isAlbumAvailable || isYearAvailable;
                if (addParentheses) {
                    title = title + " (";
                    if (isArtistAvailable) {
                        title = title + artist;
                        if (isAlbumAvailable) {
                            title = title + ", " + album;
                        }
                        if (isYearAvailable) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (isAlbumAvailable) {
                            title = title + album;
                            if (isYearAvailable) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (isYearAvailable) {
                                title = title + year;
                            }
                        }
                    }
                    title = title + ")";
                }

                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + track.uri;
                }

                meta = title;
            } else {
                title = track.uri;
                if ((title != null) && (title.length() > 0)) {
                    meta = track.uri;
                }
            }
        }
        // Only a non-empty label is wrapped, so the callers can test for an empty string and
        // substitute the app name.
        meta = meta.length() > 0 ? getString(R.string.listening_to, meta) : "";
        return meta;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists. Otherwise they fall through
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Reported as not handled, so super also sees the shuffle entries after the mode
                // has changed.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.share:
            {
                String label = "";
                // While the service has a track, the label comes from its now-playing text, minus
                // no_track, with the uri added for a remote track. Otherwise the label comes from
                // the screen's current item through buildTrackLabel.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    boolean hasTitle = (title != null) && (title.length() > 0);
                    hasTitle = hasTitle && (!title.equals(getString(R.string.no_track)));
                    if (hasTitle) {
                        label = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.isRemote()) {
                        if (label.length() > 0) {
                            label = label + ' ';
                        }
                        label = label + currentTrack.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        label = buildTrackLabel(currentTrack);
                    }
                }
                final boolean isEmpty = label.length() == 0;
                if (isEmpty) {
                    final String name = AppNameResolver.getName(this, appNameId);
                    label = getString(R.string.listening_to, name);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, and
                // refreshPlaylistAdapter restores it once PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            handled = true;
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * -1 means the colours come from the toolbar theme. Without that theme attribute, normalColor
     * keeps its previous value. inactiveColor is the icon colour derived from normalColor,
     * and it is used for the shuffle and repeat "off" states.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            // let's find a toolbar color ourselves
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
                normalColor = textColor;
            }
        } else {
            normalColor = textColor;
        }
        // Without the toolbar theme, inactiveColor equals normalColor, so the off states look the
        // same as the active ones.
        inactiveColor = normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour. updateShuffleIcon and updateRepeatIcon
        // recolour them once the modes are known.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalColor);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts. A read-only mount fails this check.
        final String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, an EXPANDED status expands again, and a SAVED status reloads
        // with a one-day age of 86,400,000 ms. Any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus existingStatus = Audio524023_PlaylistManager.readStatus(this);
            boolean needExpand = (existingStatus == PlaylistStatus.EXPANDED);
            if (needExpand) {
                expandPlaylist();
            } else {
                if (existingStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 3600 * 1000);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        // A swatch of -1 leaves the controls' background as it is. The text colour then goes to
        // applyToolbarColors, where -1 means it is taken from the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad loads into the same layout that onCreate used.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev546104.app964280.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * The lookup is over, so its task is let go.
     */
    void clearTrackInfoTask() {
        currentTask = null;
    }

    /**
     * The new info opens at its top, not at the scroll offset of the info shown before.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * No item waits for its info any more, so a later prepare of dialog 3 starts no lookup.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * May be called from a lookup task's callback. The pending fields are cleared at once, and the
     * dialog work is posted to the main looper: the progress dialog closes and the details dialog
     * opens.
     */
    void showTrackInfo(final AudioItem item, final LoadedPlaylist result) {
        pendingItem = null;
        currentTask = null;
        if (handler != null) {
            final LoadedPlaylist playlist = result;
            handler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(3);

                    String shoutcastInfo = "";
                    // A result that is LoadedPlaylist.empty() itself, as used for the last bad
                    // stream or an asset that failed to open, shows only the item's title.
                    if ((playlist != null) && (playlist != LoadedPlaylist.empty())) {
                        final String lineSep = System.getProperty("line.separator");
                        // A song title is added below the item title after two line separators.
                        // For example, "Radio" and "Tune" give "Radio", a blank line, then "Tune".
                        if (playlist.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title +
                                            lineSep +
                                            lineSep +
                                            playlist.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero streamStatus reads as online. The listener, peak, maximum and
                        // bitrate lines follow, each on its own line.
                        final String online =
                                (playlist.streamStatus != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)
                                        ;
                        shoutcastInfo = shoutcastInfo + online + lineSep;

                        final String currentListeners =
                                getString(
                                        R.string.metadata_current_listeners,
                                        playlist.currentListeners,
                                        playlist.uniqueListeners
                                );
                        shoutcastInfo = shoutcastInfo + currentListeners + lineSep;

                        final String peakListeners =
                                getString(
                                        R.string.metadata_peak_listeners,
                                        playlist.peakListeners
                                );
                        shoutcastInfo = shoutcastInfo + peakListeners + lineSep;

                        final String maxListeners =
                                getString(
                                        R.string.metadata_max_listeners,
                                        playlist.maxListeners
                                );
                        shoutcastInfo = shoutcastInfo + maxListeners + lineSep;

                        final String bitRate =
                                getString(
                                        R.string.metadata_bitrate,
                                        playlist.bitrate
                                );
                        shoutcastInfo = shoutcastInfo + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Only title, stream lines and description carry content. The artist, album
                    // and year sections stay hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog(2), because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);

                }
            });
        }
    }

}
