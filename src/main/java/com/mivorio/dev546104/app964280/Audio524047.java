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
import android.support.v7.app.AlertDialog;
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

public class Audio524047 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean verbose = true;
    /**
     * Static, so every instance of this screen asks the same checker; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();
    /**
     * True when the track resources describe a playlist that the manager service must load or
     * expand, rather than one built directly in onCreate. Kept across recreation, and it gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Receivers are registered and unregistered through this manager, so the broadcasts they get
     * come only from inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    /**
     * When true, refreshList or onServiceConnected starts track 0, provided no explicit autoplay
     * index is waiting; onCreate sets it false and both consumers clear it once it has been acted
     * on.
     */
    private boolean autoPlayPending;
    /**
     * True while the track info dialog is up. Both of its buttons clear it, it is saved in the
     * instance state, and on recreation it forces a playlist load with a max age of 0.
     */
    boolean showingTrackInfo;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is expanded to show progress while the playlist is being
     * expanded; null until the options menu exists, or when the refresh action was removed from
     * it.
     */
    private MenuItem refreshItem;
    /**
     * Records that showRefreshItem ran before the menu existed, so onCreateOptionsMenu expands the
     * refresh item as soon as it finds it. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it follows playlistExpandable.
     */
    private boolean needRefreshAction;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * -1 until onCreate resolves it; used only to name the app in the fallback share text.
     */
    int appNameId = -1;
    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and row index waiting while the user goes
     * through the write-settings screen or the storage permission prompt. -1 means nothing is
     * waiting, and every end of either flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a quick run of mode changes replaces the text shown instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint for active controls; applyToolbarTheme overwrites it at the end of onCreate and again
     * when the toolbar swatch arrives.
     */
    private int highlightColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from highlightColor by
     * applyToolbarTheme.
     */
    private int dimColor = 0xDFFFFFFF;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested marks that bindService was called, so onStart does not bind twice and onStop
     * unbinds even when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the row context menu; each must be true both for the entry to be added
     * and for its selection to act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnActionBar = true;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, so callers check
     * it for null before each use.
     */
    private AudioService audioService;
    private boolean blinkOn = false;
    /**
     * The timer drives BlinkCallback, which flips the current-time label between visible and
     * invisible to mark paused playback; blinkOn holds the phase.
     */
    private BlinkTimer blinker = new BlinkTimer(new BlinkCallback());

    /**
     * Constructed while the activity is created on the main thread, so runnables posted here run
     * on the main thread; dialog changes requested from info callbacks and from inside
     * onPrepareDialog go through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent; -1 means none. Consumed at most once, by refreshList
     * or by onServiceConnected, whichever finds both a playlist and a bound service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text written to the track title, kept even when the view is missing. It is saved in the
     * instance state and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524047_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row that is being removed,
        // are ignored before anything is played.
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The row index becomes the menu item id and the group id names the action, so
        // onContextItemSelected can recover both: 6 info, 1 ringtone, 2 notification sound, 3
        // alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry is added only for a row with an item, while the other entries depend
            // only on the feature flags.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on hardware with a phone radio; setRingtone checks
        // this again before doing anything.
        if ((ringtoneEnabled) && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio524047_activity_title);
        // The control bar lives in a ViewStub, so it must be inflated before the button lookups
        // below, or findViewById would return null for them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often; the other buttons only need their click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that changes to its items do not change its own
        // bounds, so it skips relayout of itself on each adapter change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once per instance; the -1 check keeps a set value.
        if (appNameId == -1) {
            this.appNameId = AppNameResolver.resolveId(this);
        }

        boolean needGetTrackInfo = false;
        // Every key read here must match a key written in onSaveInstanceState; "LastBad7Html"
        // holds lastBadUrl.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means an info fetch was running when the screen went away; it
            // also forces a max age of 0 on the playlist load below.
            if (pendingItem != null) needGetTrackInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text at once, before any service connects and updates it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // Read only on first creation; after recreation the intent is the same one, and reading it
        // again would autoplay a second time.
        if (startingIntent != null && savedInstanceState == null) {
            // -1 means no track to autoplay. refreshList or onServiceConnected consumes it, so a
            // recreated screen does not read it again.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        // onCreate itself never requests playing the first track.
        autoPlayPending = false;

        // Three paths: the manager is idle and the playlist is expandable, so a load starts; the
        // manager is idle and the playlist is plain, so it is built here from the arrays; or the
        // manager is already busy, so only the flags are set and progress is shown if it is
        // expanding.
        if (!Audio524047_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio524047_track_types,
                    R.array.Audio524047_track_files);
            if (playlistExpandable) {
                // Playlist can be expanded but is it time?
                needRefreshAction = true;
                // 86400000 ms is 24 h × 60 min × 60 s × 1000 ms, one day. While the info dialog is
                // showing or its fetch is pending, 0 is passed instead.
                long maxAge = (showingTrackInfo || needGetTrackInfo) ? 0L : 86400000L;
                startLoadingPlaylist(maxAge);
            } else {
                // Just load the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key and id are set in expandPlaylist; the two builders must agree, or
                // the two paths would produce playlists that differ in key and id.
                builder.key = "Audio524047/playlist_9";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Audio524047_track_files,
                        R.array.Audio524047_track_titles,
                        R.array.Audio524047_track_descriptions,
                        R.array.Audio524047_track_types);
                loadedBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                // Modes come from preferences, so a directly built playlist starts with the user's
                // last shuffle and repeat choice.
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();
                // Attaches or updates the adapter, restores the scroll position and starts a cache
                // sync for the new playlist.
                refreshList();
            }
        } else {
            // Flags are derived again only on first creation; after recreation the saved values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio524047_track_types,
                        R.array.Audio524047_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio524047_PlaylistManager.isExpanding(this)) {
                // Playlist expansion is in progress
                showRefreshItem();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded again into the same container by onDelayedAdLoad.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 asks applyToolbarTheme to read the colours from the toolbar theme attribute instead
        // of a given text colour.
        applyToolbarTheme(-1);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The local playlist is reshuffled each time SHUFFLE is chosen, even if it was already
            // shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist plist = null;
        if (audioService != null) {
            plist = audioService.getPlaylist();
        }
        // The service's copy is updated separately. It is shuffled only when there is no local
        // playlist or when its order differs from the local one, so a service playlist that
        // already has the local order keeps it.
        if (plist != null) {
            plist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !plist.hasSameOrder(playlist)) {
                    plist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Stored as the enum constant name; loadShuffleMode reads it back with valueOf, so
        // renaming a ShuffleMode constant makes a stored old name throw IllegalArgumentException.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent; the indicator button passes a message, which
        // is shown as a toast.
        if ((message == null) || (message.length() == 0)) return;
        showToast(message);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) return;

        // SHUFFLE only changes the tint and keeps whatever drawable the button has; every other
        // mode resets the drawable and dims it.
        switch (mode) {
            case SHUFFLE:
                button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView == null) return;

        // ONE_TRACK is the only mode with its own drawable; ALL_TRACKS and OFF share the plain
        // repeat icon and differ only by highlight versus dim tint.
        switch (mode) {
            case ALL_TRACKS:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;

            case OFF:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
         }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told first, then the local playlist, then the icon and the preference, so
        // all four hold the same mode when the toast appears.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message == null) || (message.length() == 0)) return;
        showToast(message);
    }

    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private SharedPreferences getPrefs() {
        // A named preferences file separate from getPreferences, which is keyed by this activity
        // and holds the list position.
        return getSharedPreferences("com.mivorio.dev546104.app964280.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns null only when there is no preferences object. With prefs
        // present, a missing key still yields OFF, so the playlist and service fallbacks are not
        // reached; a fresh install reports OFF whatever the playlist holds.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored value wins, and a missing key gives SEQUENTIAL.
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException for a stored name that no RepeatMode constant
        // has.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Defaults to the top row (index 0) when nothing has been saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example an empty list or one taller row, and that is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // The player state and current index are written next to the list index;
                    // nothing in this class reads them back.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later given each new playlist with setPlaylist, instead
        // of being replaced.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio524047));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The position is restored after the adapter has its playlist, so scrollToPosition targets
        // rows that exist.
        restoreListPosition();
        syncCache();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). Autoplay happens when the service is stopped, or paused on some
                // other playlist; a paused copy of this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The index is dropped whether or not it was played, so it applies at most once;
                // without a bound service this block is skipped and the index waits for
                // onServiceConnected.
                autoPlayTrack = -1;
            } else {
                // With no explicit index, nothing is played unless autoPlayPending asks for track
                // 0.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Example: title "Song", album "A", artist "B", year "1999" gives "Song (A, B, 1999)"; artist
     * only gives "Song (B)"; no extras gives "Song". A shareable uri is appended after a space.
     * Without a title the uri alone is used. Any text is wrapped in listening_to; an item with
     * neither title nor uri, or a null item, gives an empty result.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean useAlbum = (album != null) && (album.length() > 0);
                boolean useArtist = (artist != null) && (artist.length() > 0);
                boolean useYear = (year != null) && (year.length() > 0);

                // Further cases: year only gives "Song (1999)"; album and year give "Song (A,
                // 1999)"; artist and year give "Song (B, 1999)".
                if (useAlbum || useArtist || useYear) {
                    title += " (";
                    if (useAlbum) {
                        title += album;
                        if (useArtist) {
                            title += ", " + artist;
                        }
                        if (useYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (useArtist) {
                            title += artist;
                            if (useYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (useYear) {
                                title += year;
                            }
                       }
                    }
                    title += ")";
                }
                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final ProgressDialog progressDialog;
        // Managed dialogs: id 2 is the track info dialog and id 3 the indeterminate progress shown
        // while the info is fetched. They are built once here and filled in onPrepareDialog each
        // time they are shown.
        switch (id) {
            default:
                return super.onCreateDialog(id);

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill its text views and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Either way out of the dialog clears the flag, so a later
                                // recreation does not bring it back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch and drops pendingItem, so a
                // recreated screen does not restart it. removeDialog discards the dialog, so the
                // next showDialog(3) builds it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    /**
     * Content for the info dialog: the scroll offset and the texts for each row. They are saved
     * and restored with the instance state, so the dialog shows the same content after recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info was asked for. Set from the context menu before showDialog(3), cleared
     * when the info is shown, when the fetch is cancelled or when the screen is destroyed, and
     * saved as a parcelable so a recreated screen restarts the fetch.
     */
    AudioItem pendingItem;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is true and the inflated view exists;
                // otherwise the dialog keeps its last content.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string rather than a
                        // blank line.
                        String title = infoTitle;
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    // Each optional field has a heading, a divider line and a text. All three are
                    // shown together when the value is non-empty and hidden together otherwise, so
                    // no heading is left above a blank row.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Posted, so the saved offset is applied after layout, when the
                            // ScrollView knows its content height; scrolling earlier would be
                            // clamped to 0. The restore is done only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The fetch starts when dialog 3 is prepared, so whatever calls showDialog(3) must
                // set pendingItem first.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        // A live stream whose previous info fetch failed is not fetched again; the
                        // dialog shows its static info at once. The result listener records
                        // the stream's uri for this check.
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            // Three callbacks: the result listener with the stream info, the
                            // fallback that shows the item's static info, and the failure handler.
                            // The task is kept in currentTask so cancel and onDestroy can stop it.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio524047_ShoutcastResultListener(this, item),
                                    new Audio524047_TrackInfoFallbackRunnable(this, item), new Audio524047_TrackInfoFailedRunnable(this));
                            currentTask = task;
                            task.execute(item.uri);

                        } else {
                            showTrackInfo(item, LoadedPlaylist.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio524047_TrackInfoLoadedCallback(this, item);
                        Runnable fallback = new Audio524047_TrackInfoFallbackRunnable(this, item),
                                failure = new Audio524047_TrackInfoFailedRunnable(this);

                        // Assets are opened here on the main thread and the descriptor is handed
                        // to the task. For example, a playlist folder "music" and uri "a.mp3" open
                        // "music/a.mp3"; an empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback, fallback, failure);
                            currentTask = task;
                            try {
                                String fileName = item.uri;
                                String assetFolder = playlist.folder;
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + fileName;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                                task.execute(assetFd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, no task runs; the item's static
                                // info is shown instead, posted so it happens after
                                // onPrepareDialog returns.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, LoadedPlaylist.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither assets nor live streams are looked up by uri.
                            CacheInfoTask task = new CacheInfoTask(callback, fallback, failure);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Nothing to fetch, for example after a cancel, so the progress dialog is
                    // removed. This is posted so the removal happens after the current showDialog
                    // call finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    void showTrackInfo(final AudioItem item, final LoadedPlaylist info) {
        currentTask = null;
        pendingItem = null;
        // The task and item are cleared at once; the dialog swap is posted to the main-thread
        // handler, so it runs on the main thread whichever thread calls in. The order is: remove
        // progress, fill the fields, reset the scroll, mark the dialog as showing, show dialog 2.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, LoadedPlaylist info) {
        // Without stream info, only the item title is shown and the stream block is blank.
        if ((info == null) || (info == LoadedPlaylist.empty())) {
            infoTitle = item.title;
            infoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            // With a song title, the dialog title becomes the item title, two line separators,
            // then the song, e.g. "Radio X", a blank line, "Song Name".
            if (info.getSongTitle().length() > 0) {
                infoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                infoTitle = item.title;
            }

            // Five lines: online or offline (any non-zero streamStatus counts as online), current
            // and unique listeners, peak, maximum and bitrate, joined by the platform line
            // separator.
            String shoutcastText = "";
            shoutcastText += getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText += separator;
            shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcastText += separator;
            shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastText += separator;
            shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastText += separator;
            shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
            infoShoutcast = shoutcastText;
        }
        // Artist, album and year are cleared on both paths, so onPrepareDialog hides those rows;
        // the description comes from the item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    // The steps of showTrackInfo that the tag callback and the no-info fallback call around
    // filling the info fields.
    void clearTrackInfoTask() {
        currentTask = null;
    }

    void clearPendingItem() {
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded into the same container onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled, with interrupt, so its callbacks do not touch a
        // destroyed screen.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        // The blink would go on ticking on the main looper, holding the screen.
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    private void playTrack(int index) {
        // The local index moves first, even when nothing can play below, so the list highlights
        // the chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter; with no item or no bound service, the method stops
        // after moving the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) return;
        final AudioService thisService = audioService;
        if (thisService == null) return;

        // The service gets this playlist, a zero resume position and autoplay off before the PLAY
        // intent arrives, so it plays the chosen index from its start.
        thisService.setPlaylist(playlist);
        thisService.resumePosition = 0;
        thisService.setAutoPlay(false);
        Intent intent = new Intent(thisService.getPlayAction(),
                null, this, thisService.getClass());
        intent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", index);
        // startService keeps the service running after this screen unbinds; the index travels in
        // the TRACK_INDEX extra.
        startService(intent);
        trackTitleView = null;
        // The title view is dropped so the next update looks it up again. If not yet bound, the
        // same intent is used to bind, and onServiceConnected refreshes the UI; if bound, the UI
        // is refreshed now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, conn, BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service reference is stored before anything else, so updatePlayerUi and
            // isPlayingThisPlaylist below can see it.
            final AudioService thisService = audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (thisService != null) {
                if (isPlayingThisPlaylist()) {
                    if ((thisService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            // Without a local playlist, none of the sharing or autoplay below happens; only the
            // mode icons are updated.
            if (playlist != null && thisService != null) {
                Playlist mediaPlayerPlaylist = thisService.getPlaylist();
                if (mediaPlayerPlaylist != null && mediaPlayerPlaylist.size() != 0) {
                    // If the service already holds this same playlist, the screen adopts the
                    // service's object, so index and order changes by either side are seen by
                    // both.
                    if (playlist.isSamePlaylist(mediaPlayerPlaylist)) {
                        // Use the service's copy of this playlist
                        playlist = mediaPlayerPlaylist;
                        thisService.resumePosition = 0;
                        thisService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(mediaPlayerPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this screen's
                    // playlist. A service playing some other non-empty playlist keeps it.
                    thisService.setPlaylist(playlist);
                    thisService.resumePosition = 0;
                    thisService.setAutoPlay(false);
                }
                // An explicit index from the launching intent wins over autoPlayPending; both are
                // cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes; audioService keeps its last value and bindRequested
            // stays set.
            serviceBound = false;
        }
    };

    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        // True only when a service is bound, a local playlist exists and the service's playlist is
        // the same playlist; false when either is null.
        if (audioService != null) {
            if (playlist != null) {
                Playlist mediaPlayerPlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(mediaPlayerPlaylist)) {
                    result = true;
                }
            }
        }
        return result;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Play and pause are never both visible. Pause shows only while playing this screen's
        // playlist; playback of another playlist shows play here.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isFileCached(String fileName) {
        boolean fileCached = false;
        // False without a cache service or a file name. This checks the file on disk and is called
        // from CacheSyncTask's worker thread.
        if (audioCacheService != null) {
            if (fileName != null && fileName.length() > 0) {
                String fullPath = audioCacheService.getFilePath(fileName);
                File file = new File(fullPath);
                fileCached = file.exists();
            }
        }
        return fileCached;
    }

    /**
     * Set in cacheConn.onServiceConnected; CacheSyncTask reads it from its worker thread.
     */
    private AudioCacheService audioCacheService;

    /**
     * True only for a non-null url that differs from the last stream whose info fetch failed. A
     * null url counts as not new.
     */
    private boolean isNewUrl(String url) {
        boolean newError = false;
        if (url != null) {
            if (!url.equals(lastBadUrl)) {
                newError = true;
            }
        }
        return newError;
    }

    /**
     * The stream uri whose info fetch last failed, saved across recreation. Being volatile, a
     * write from one thread is seen by a read on another.
     */
    volatile String lastBadUrl;
    /**
     * The info fetch in progress, if any; cancelled by the progress dialog's cancel and by
     * onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * Codes 1–3 come from requestRingtonePermission, and pendingTrackIndex carries the row index.
     * The pending pair is cleared after every result, including results passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted, and it is treated as a
                // refusal.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setTrackTitle(String message) {
        // statusText is updated even when the view is missing, so saved state and the no_track
        // comparisons see the latest text.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are revisited on return to this screen.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio524047_PlaylistManager.readStatus(this);
            // An EXPANDED status triggers a fresh expansion; SAVED reloads from the file with a
            // one-day max age; any other status leaves the list as it is.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoadingPlaylist(86400000L);
            }
        }
    }


    private void startLoadingPlaylist(long maxAge) {
        // The manager service loads the JSON file; the max age is in milliseconds and goes in the
        // MAX_AGE_MILLISECS extra.
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.action.LOAD",
                null, this, Audio524047_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", "Audio524047_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio524047_PlaylistManager.class);
        // The builder gets no tracks, only key, modes and id; it is parked with the manager before
        // the EXPAND intent names the resource arrays to read.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio524047/playlist_9";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio524047_PlaylistManager.setLoadedPlaylist(builder.build());

        // The track arrays are passed by resource id, and the expanded result is saved to the same
        // JSON file that startLoadingPlaylist reads.
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID", R.array.Audio524047_track_files);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio524047_track_titles);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio524047_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio524047_track_types);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", "Audio524047_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Expands the refresh item now if the menu exists, otherwise defers it to
        // onCreateOptionsMenu.
        showRefreshItem();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionTaken = true;
        switch (item.getItemId()) {
            // The scroll position is saved before the expansion replaces the playlist; refreshList
            // restores it afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // actionTaken is false here, so the item also reaches super.onOptionsItemSelected
            // after the mode has been changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                actionTaken = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                actionTaken = false;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist, repeat selections change nothing and go to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    actionTaken = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    actionTaken = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    actionTaken = false;
                }
                break;

            case R.id.share: {
                String shareText = "";
                // The service's now-playing text is used unless it is the no_track placeholder
                // string; a remote item's uri is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item is described instead, if
                    // one is selected.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // Example: a service track whose text is no_track and that is not remote leaves
                // the text empty, so the app-name message is shared.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppNameResolver.getName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                actionTaken = false;
                break;
        }
        // Handled items return true; anything marked unhandled is passed to super.
        return actionTaken || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share action is either forced onto the toolbar with its icon, or removed
                // from the menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists; a deferred progress request is
        // honoured as soon as the item is found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // ALL_TRACKS and ONE_TRACK have their own entries; every other mode checks "off".
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on each pause, so returning to the screen or refreshing the list scrolls back to
        // the same row.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Keys mirror those read in onCreate. pendingItem is written only when set, and the scroll
        // offset only when the dialog is up; onCreate reads 0 otherwise.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void hideRefreshItem() {
        // Collapses the progress view and clears the deferred flag, so a menu created later does
        // not show progress again.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void showRefreshItem() {
        // The local variable is true only when the menu item does not exist yet; the flag then
        // defers expansion to onCreateOptionsMenu.
        boolean startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private SeekBar getSeekBar() {
        // Looked up lazily; updatePlayerUi also reassigns it and onStop sets it to null.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private void resetProgress() {
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Text reset matches the "0:00" used elsewhere for an unknown position.
        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    @Override
    public void onClick(View view) {
        // Each button acts only through the service or the local playlist; clicks arriving before
        // the service binds change nothing for play, pause and stop.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            final AudioService thisService = audioService;
            if (thisService != null) {
                thisService.setPlaylist(playlist);
                thisService.resumePosition = 0;
                Intent intent = new Intent(thisService.getPlayAction(),
                        null, this, thisService.getClass());
                // Plays the playlist's current index, or 0 without a playlist; PLAYER_TYPE is sent
                // as 0.
                intent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            final AudioService thisService = audioService;
            if (thisService != null) {
                Intent intent = new Intent(thisService.getPauseAction(), null, this, thisService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            final AudioService thisService = audioService;
            if (thisService != null) {
                Intent intent = new Intent(thisService.getStopAction(), null, this, thisService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves the track itself.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Otherwise only the local current index moves and the rows redraw; nothing starts
                // playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states, with a toast naming the new one.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An id of -1 carries no row index and goes to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            // Dialog 3 starts the fetch from onPrepareDialog, so pendingItem is set before
            // showDialog.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // If the app may already write system settings, which canWriteSettings reports
                    // as true before API 23, the flow moves straight to the storage permission;
                    // otherwise it asks for settings access first.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String shareText = describeItem(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameResolver.getName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                break;

            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. PendingIntents that differ
                        // only in extras are otherwise treated as the same one, and the later one
                        // would reuse the first one's extras.
                        int requestCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app964280.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio524047_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app964280.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio524047_PlaylistManager.createLoadIntent(this,
                                "Audio524047_playlist.json");
                        // The play intent carries a second PendingIntent that reloads this
                        // playlist's file, alongside the playlist id, the manager's action prefix
                        // and the title.
                        playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            final AudioCacheService thisCacheService = audioCacheService;
                            // A bound cache service starts the download directly with the pending
                            // play intent. Otherwise the same request goes to AudioCacheService as
                            // a DOWNLOAD intent with AUTOPLAY set.
                            if (thisCacheService != null) {
                                thisCacheService.startDownload(selectedItem.uri, false,
                                        true, pendingPlay);
                            } else {
                                intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Download only. Without a bound cache service the request is sent as an
                        // intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(selectedItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: {
                final AudioService thisService = audioService;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; any other row is ignored.
                if (thisService != null && playlist != null
                        && playlist.isSamePlaylist(thisService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    thisService.resumePosition = 0;
                    thisService.setAutoPlay(false);
                    intent = new Intent(thisService.getPauseAction(), null, this, thisService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17: {
                final AudioService thisService = audioService;
                if (thisService != null && playlist != null
                        && playlist.isSamePlaylist(thisService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    thisService.resumePosition = 0;
                    thisService.setAutoPlay(false);
                    intent = new Intent(thisService.getStopAction(), null, this, thisService.getClass());
                    startService(intent);
                }
                break;
            }

            case 18: {
                boolean changed = false;
                final AudioService thisService = audioService;
                if (thisService != null && playlist != null) {
                    // Playback position is reset to 0. The current track also seeks the player to
                    // 0; any other row only has its stored progress cleared, and only when the
                    // cache service is bound.
                    boolean isSelectedTrack = playlist.isSamePlaylist(thisService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isSelectedTrack) {
                        thisService.resumePosition = 0;
                        thisService.setAutoPlay(false);
                        thisService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        // Rows redraw only when something was reset, so the progress they show
                        // matches.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        // Delete goes through the bound service when present, otherwise through a
                        // DELETE intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private String getRingtoneLabel(int ringtoneType) {
        String ringtoneLabel = "";
        // Only the three RingtoneManager types are mapped; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneLabel = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneLabel = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneLabel;
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order and each failure shows its own toast: storage mounted, playlist
        // present, valid index, not a live stream, phone radio for the ringtone type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        final Playlist mediaPlayerPlaylist = playlist;
        if (mediaPlayerPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (mediaPlayerPlaylist.isValidIndex(index)) item = mediaPlayerPlaylist.getItem(index);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the type; it reports back
        // through the RINGTONE_SET and ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_FOLDER", mediaPlayerPlaylist.folder);
        intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private boolean hasTelephony() {
        boolean telephony = true;
        // Defaults to true when there is no TelephonyManager; only PHONE_TYPE_NONE, as on a
        // Wi-Fi-only tablet, gives false.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }
        return telephony;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 the WRITE_SETTINGS permission is granted at install, so only newer
        // releases need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    private void requestSettingsPermission(int type, int index) {
        // The pending pair is stored before the dialog opens, so onActivityResult can resume with
        // it after the settings screen returns.
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app964280"));
                        // Request code 50 matches the case in onActivityResult; the data uri names
                        // this package, so the settings screen opens on this app.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    // Any answer other than OK, and a cancel through ConfirmCancelListener, drops
                    // the pending pair.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(message, clicker, new ConfirmCancelListener());
    }

    private class ConfirmCancelListener implements DialogInterface.OnCancelListener {
        ConfirmCancelListener() {}
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clicker, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
             .setMessage(message)
             .setPositiveButton(android.R.string.ok, clicker)
             .setNegativeButton(android.R.string.cancel, clicker)
             .setOnCancelListener(onCancelListener)
             .create()
             .show();
    }

    /**
     * requestCode is the menu group (1 ringtone, 2 notification, 3 alarm). It doubles as the
     * runtime permission request code, which onRequestPermissionsResult maps back to a ringtone
     * type.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Three outcomes: already granted, so the ringtone is set now and the pair cleared;
        // refused before, so a rationale dialog comes first; otherwise the system prompt is shown
        // at once, and the pair waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String fileSavePermissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener onCancelListener = new ConfirmCancelListener();
                DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is used here; it still holds the requestCode stored
                                // above unless another flow replaced it while the rationale dialog
                                // was open.
                                ActivityCompat.requestPermissions(Audio524047.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(fileSavePermissionRequest, clicker, onCancelListener);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code straight to a RingtoneManager type, as
            // onRequestPermissionsResult does.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // The result code is not consulted; permission is queried again, because the user
                // may have toggled it on that screen before backing out.
                if (canWriteSettings()) {
                    // With write access now granted and a pair still pending, the flow continues
                    // to the storage permission step.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // super is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read fresh on each start, so a change made in the preferences applies on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect to service
        if (!serviceBound && !bindRequested) {
            // Binds with the START action and BIND_AUTO_CREATE, which creates the service if
            // needed; bindRequested stops a second bind before the connection arrives.
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev546104.app964280.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
            bindService(startIntent, conn, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return value is kept; true means a binding exists and onStop must
            // unbind it even if onServiceConnected has not run yet.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConn, BIND_AUTO_CREATE);
        }

        // Register for broadcasts
        if (audioServiceReceiver == null) {
            // Receivers are registered only when their field is null; onStop unregisters them and
            // sets the fields back to null, so each start registers each receiver once.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app964280.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app964280.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev546104.app964280.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app964280.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // Update UI
        updatePlayerUi();
    }

    private boolean cacheBound;

    private void updatePlayerUi() {
        // Looked up again because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is live only while the service plays this screen's playlist; otherwise
            // everything is reset and disabled below.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is overwritten only when no view has been found yet, no status
                    // exists, or it still reads no_track, so an error text stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String currentTimeText = "0:00";
                    int position = audioService.getCurrentPosition();
                    // -1 means the position is unknown; the bar goes to 0 and the label to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);

                    String totalTimeText = "0:00";
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTimeText);

                    // Starts the one-second progress loop; progressUpdater keeps posting itself
                    // while the service is playing.
                    if (audioService.isPlaying()) {
                        // Keep updating every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Media player just waiting to buffer
                    seekBar.setProgress(0);
                }
                // The listener reacts only to user drags. Seeking happens only while this playlist
                // plays, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Inactive state: disabled bar, play button shown, times at "0:00", title
                // no_track, blinking stopped, rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideBlinkingText();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the service is gone, when onStop has set the seek bar to null, or
            // when playback is no longer running.
            final AudioService thisService = audioService;
            if (thisService == null) return;

            if (seekBar == null) return;

            int position = thisService.getCurrentPosition();
            String positionText = "0:00";
            if (position != -1) {
                seekBar.setProgress(position);
                positionText = TimeFormatter.format(position);
            } else {
                // A -1 position is clamped by setProgress to the bar's minimum of 0, and the label
                // shows "0:00".
                seekBar.setProgress(position);
            }
            setCurrentTimeText(positionText);

            if (thisService.isPlaying()) {
                // Keep updating every second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void startBlinking() {
        // Started when paused playback of this playlist is seen, from onServiceConnected, the
        // playlist receiver or the Paused state broadcast.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void hideBlinkingText() {
        // Works only after the time view has been looked up; it stops the blink and leaves the
        // label visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private class BlinkCallback implements Runnable {
        BlinkCallback() {}

        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the label. Starting from blinkOn false, the first tick hides it
                // and the next shows it again.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving, so the list
        // and its current state survive a kill.
        if (playlistExpandable && !Audio524047_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // A running sync is cancelled before the cache service is unbound, since the task reads
        // that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConn);
            cacheBound = false;
        }
        // Unbinds whenever a bind was requested, connected or not, and clears both flags so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(conn);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // View references are dropped; the next start finds the views again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.action.SAVE",
                null, this, Audio524047_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", "Audio524047_playlist.json");
        // The intent carries only the file name, so the playlist itself is handed over through the
        // manager's static slot before the SAVE starts.
        Audio524047_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Runs once the cache service is bound, whenever the list gets a playlist, on each playback
     * state change and on each cache broadcast; a sync still running is cancelled first.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity reference is set before execute, because doInBackground reads the playlist
        // and services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk, the cache settings and
     * the service's playback state. It works on a worker thread through the activity's fields, and
     * its result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio524047 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            Playlist thisPlaylist = activity.playlist;
            AudioCacheService thisCacheService = activity.audioCacheService;
            boolean autoRemove;
            boolean enableQueue;

            // Without a playlist or a cache service nothing is checked and the result is false.
            if (thisPlaylist != null && thisCacheService != null) {
                autoRemove = CacheSettings.isEnabled();
                enableQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService
                            .getPlaylist());
                    AudioItem currentItem;
                    // When this playlist is not the one playing, items are compared with
                    // AudioItem.empty() for the current-track test.
                    if (playingThisPlaylist) {
                        AudioService thisService = activity.audioService;
                        currentItem = thisService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            // Only items with a downloaded record are reconciled.
                            if (thisCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = thisCacheService.getCacheItem(uri);
                                // A cached flag stays set only when CacheSettings.isEnabled is
                                // true and the file still exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean elgible = autoRemove;
                                    if (!elgible || !activity.isFileCached(cacheItem.fileName)) {
                                        thisCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the flag gets it when the
                                    // setting is on and the file exists; otherwise the record
                                    // returns to NONE.
                                    boolean elgible = autoRemove;
                                    if (elgible && activity.isFileCached(cacheItem.fileName)) {
                                        thisCacheService.setItemFlag(uri, true);
                                    } else {
                                        thisCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, QUEUED items that are downloadable
                                // and not live streams are handed to download.
                                if (enableQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        thisCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on any track other than
                                    // the current one of this playlist is set to STOPPED.
                                    if (!playingThisPlaylist || !isCurrentTrack) {
                                        thisCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped player leaves the record as
                            // it is.
                            if (playingThisPlaylist && isCurrentTrack) {
                                AudioService thisService = activity.audioService;
                                if (thisService.isPlaying()) {
                                    if (thisService.isStreaming()) {
                                        thisCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        thisCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (thisService.isPaused()) {
                                    thisCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the flag and DOWNLOADED checks run;
                    // continue skips counting a change when nothing was written.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (thisCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = thisCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean elgible = autoRemove;
                                    if (!elgible || !activity.isFileCached(cacheItem.fileName)) {
                                        thisCacheService.setItemFlag(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean elgible = autoRemove;
                                    if (elgible && activity.isFileCached(cacheItem.fileName)) {
                                        thisCacheService.setItemFlag(uri, true);
                                    } else {
                                        thisCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Either no playlist or no cache service
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Rows redraw only when a record changed and the task was not cancelled.
            if ((!isCancelled()) && changed && activity.recyclerView != null) {
                RecyclerView.Adapter thisAdapter = activity.recyclerView.getAdapter();
                if (thisAdapter != null) {
                    thisAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection cacheConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once bound, the service switches to the shared cache file and merges this screen's
            // own file into it before the first sync.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio524047_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset; audioCacheService keeps its last value.
            cacheBound = false;
            cacheManager = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour; the control bar then keeps its background and only the text
        // colour is applied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    private void applyToolbarTheme(int toolbarTextColor) {
        // With -1, the colour comes from the toolbar_theme attribute's icon colour; if the
        // attribute does not resolve, highlightColor keeps its previous value.
        if (toolbarTextColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, resId);
                toolbarTextColor = ThemeUtils.getIconColor(themedContext);
                highlightColor = toolbarTextColor;
            }
        } else {
            highlightColor = toolbarTextColor;
        }
        // dimColor equals highlightColor unless the theme supplies an inactive icon colour.
        dimColor = highlightColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, resId);
            dimColor = ThemeUtils.getInactiveIconColor(themedContext, highlightColor);
        }
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are painted dim here whatever their mode; updateModeIndicators tints
        // them by mode later.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app964280.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback leaves this UI alone.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; valueOf throws for a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (state) {
                    // While preparing, pause is shown early and progress resets before any
                    // position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideBlinkingText();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        hideBlinkingText();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // On stop, the title is blanked unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideBlinkingText();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Each state change reconciles the cache and redraws the rows, since rows show the
                // playback state.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app964280.extra.SEEK_POSITION",
                            0);
                    // The bar and the label move together to the position the service reports.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped and the title shows
                // something other than no_track, the new text is replaced by a blank.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev546104.app964280.broadcast.TRACK_CHANGED".equals(action)) {
            }  else if ("com.mivorio.dev546104.app964280.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.STATUS");
            // Playback states come from this screen's own sync, which redraws the rows itself and
            // would only run again on them.
            if (status != null && CacheItem.CacheState.valueOf(status).isPlayback()) {
                return;
            }
            // A cache record changed or the index was loaded: the rows show the states, and the
            // sync resumes queued downloads.
            syncCache();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context applicationContext, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new playlist is decided before the local
                // playlist is replaced: only when bound and its playlist is null or the same as
                // the current local one.
                boolean updateMediaPlayer = true;
                if (audioService == null) {
                    updateMediaPlayer = false;
                } else {
                    Playlist mediaPlayerPlaylist = audioService.getPlaylist();
                    if (mediaPlayerPlaylist != null) {
                        if (!mediaPlayerPlaylist.isSamePlaylist(playlist)) {
                            updateMediaPlayer = false;
                        }
                    }
                }
                // Stored modes replace those in the loaded playlist, so user choices win over the
                // file.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio524047_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // applyPlaylist carries the service's current track over before the list and
                    // modes refresh; the loaded list is then saved and pushed to the service.
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateMediaPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, except that nothing is saved here and the progress view
                // is hidden afterwards.
                boolean updateMediaPlayer = true;
                if (audioService == null) {
                    updateMediaPlayer = false;
                } else {
                    Playlist mediaPlayerPlaylist = audioService.getPlaylist();
                    if (mediaPlayerPlaylist != null) {
                        if (!mediaPlayerPlaylist.isSamePlaylist(playlist)) {
                            updateMediaPlayer = false;
                        }
                    }
                }
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio524047_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateMediaPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect: the progress view is hidden. valueOf
                // throws for an unknown status name.
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private void applyPlaylist(Playlist loadedPlaylist) {
        if (audioService != null) {
            if (loadedPlaylist != null) {
                Playlist mediaPlayerPlaylist = audioService.getPlaylist();
                if (mediaPlayerPlaylist != null) {
                    // The service's playlist is read and changed under the shared Playlist lock.
                    Object lock = Playlist.getLock();
                    synchronized (lock) {
                        // Callers have already set the field playlist to loadedPlaylist. If the
                        // service holds a different playlist altogether, the method returns here
                        // and the service keeps it.
                        if (!mediaPlayerPlaylist.matches(playlist)) {
                            boolean samePlaylist = mediaPlayerPlaylist.isSamePlaylist(loadedPlaylist);
                            if (!samePlaylist) return;

                            // Carry the service's current track over to the loaded playlist
                            int currentTrack = mediaPlayerPlaylist.getCurrentIndex();
                            // The service's index is kept when it is valid and points at the item
                            // the service is playing. Otherwise the playing item is searched in
                            // the loaded list, first by item, then by uri; e.g. service index 4
                            // with the playing item now at 2 in the loaded list sets index 2.
                            if (currentTrack == -1
                                    || !AudioItem.areSame(mediaPlayerPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (currentItem != null) {
                                    int itemIndex = loadedPlaylist.indexOf(currentItem);
                                    if (itemIndex == -1) {
                                        itemIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                                    }
                                    currentTrack = itemIndex;
                                } else {
                                    currentTrack = -1;
                                }
                            }
                            if (loadedPlaylist.isValidIndex(currentTrack)) loadedPlaylist.setCurrentIndex(currentTrack);
                        }
                        // The player state is copied whenever the service has a playlist, even
                        // when the lists already match.
                        loadedPlaylist.playerState = audioService.getPlaybackState();
                    }
                }

                // The service ends up holding the loaded playlist, with its resume position reset
                // to 0.
                audioService.setPlaylist(loadedPlaylist);
                audioService.resumePosition = 0;
            }
        }
    }

    private void showToast(String message) {
        // Empty messages show nothing; otherwise the single toast's text is replaced and shown
        // again.
        if ((message == null) || (message.length() == 0)) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
}
