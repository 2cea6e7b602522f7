/*
 * Drives one audio playlist screen: it builds the track list from resource arrays or takes it from
 * the playlist manager service, shows it in a RecyclerView, and mirrors the bound AudioService
 * through a seek bar, time labels, play/pause buttons and shuffle/repeat indicators. onStart binds
 * the audio and cache services and registers four local broadcast receivers, and onStop undoes
 * each of these and saves an expandable playlist. The playlist, audioService and cacheService
 * fields are shared by the click handlers, the receivers and CacheSyncTask. Context-menu actions
 * set a track as a ringtone, notification or alarm sound once permissions are granted, share it,
 * cache it or show its info dialog.
 */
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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the player-strip buttons and as both the row-click and the
 * context-menu listener handed to PlaylistAdapter, so taps and long-press menus on rows come back
 * to onTrackClick, onCreateTrackContextMenu and onContextItemSelected here.
 */
public class Audio524018 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the fixed key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Set only by onToolbarSwatchReady when a non-white swatch arrives, and then used as the
     * background of the player controls.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string to decide
     * whether service text may replace the title.
     */
    private String statusText;

    /**
     * Taken from the binder in audioConnection and cleared in onDestroy; nearly every player
     * action checks it for null first.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until disconnect or onStop. serviceBindRequested is set as soon
     * as bindService is called, so onStart and playTrackAt do not bind a second time while the
     * connection is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioReceiver;

    /**
     * cacheBound holds the return value of bindService, so it turns true once the bind is
     * accepted, before onServiceConnected has filled cacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each receiver is null while unregistered. onStart creates and registers one only when it is
     * null, and onStop unregisters and nulls it, which keeps registrations paired.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Texts and scroll offset of the track-info dialog. fillTrackInfo writes them,
     * onPrepareDialog(2) displays them, and they are saved and restored across recreation so a
     * reopened dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;

    /**
     * pendingItem is the row whose info is being fetched for the progress dialog and is saved
     * under "GettingTrackInfo". pendingTask is that fetch, cancelled from the progress dialog or
     * onDestroy. lastBadUrl is volatile, so a write made on any thread is seen by the isNewUrl
     * check on the main thread.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe an expandable playlist. The list then comes from the
     * playlist manager, the refresh item stays in the menu, and onStop and onRestart save or
     * reload it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the refresh menu entry, kept only while refreshPending is true.
     * progressPending records a request for refresh progress made before that entry existed, so
     * onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean refreshPending;

    /**
     * True while the info dialog should show its content. onPrepareDialog fills the view only when
     * it is set, and onCreate uses it to ask for a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the rows. onServiceConnected may replace it with the service's own object,
     * and PlaylistManagerReceiver replaces it with the manager's result.
     */
    private Playlist playlist;

    private AudioCacheManager cacheManager;


    // Transient UI controls
    private SeekBar seekBar;
    /**
     * Views are looked up lazily by their setters and kept. onStop drops trackTitleView and
     * seekBar so they are looked up again after the screen restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * -1 until onCreate resolves it; it names the app in the fallback share text.
     */
    int appNameId = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the row that a permission flow is
     * working for. -1 means no flow is running, and every path that ends a flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text already showing.
     */
    private Toast toast = null;
    /**
     * ARGB white with partial alpha until applyThemeColors replaces both colours from the toolbar
     * swatch or theme.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * All five are true here and gate the ringtone, notification, alarm and share context entries
     * and the share action in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blink tick to alternate the visibility of the current-time label.
     */
    private boolean blinkVisible = false;

    /**
     * A Handler built without a looper binds to the thread that constructs the activity, the main
     * thread, so the runnables posted to it touch dialogs and views safely from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index taken from the "AutoPlayTrack" intent extra on a fresh start; -1 means no request.
     * It is consumed once by refreshPlaylistView or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    private String getNowPlayingText(AudioItem item) {
        // Builds "Title (album, artist, year)", skipping empty parts; for example "Song (Album,
        // Artist, 1999)", or "Song (Artist)". Streams add a space and the uri. An untitled item
        // uses its uri alone. Any text is wrapped in the listening_to string; with none the result
        // is empty.
        String text = "";

        if (item != null) {
            String title = item.title;

            // Only a non-empty title gets the bracketed details; a null or empty title skips to
            // the uri fallback below.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets a row as ringtone (1), notification (2) or alarm (3) sound once WRITE_EXTERNAL_STORAGE
     * is held. With the permission it calls setSoundAs at once; without it, it asks, after an
     * explanation dialog when the system asks for one, and onRequestPermissionsResult finishes the
     * work using the stored row.
     */
    private void requestStorageThenSetSound(final int requestCode, final int trackIndex) {
        // Stored before anything else because the dialog callbacks and onRequestPermissionsResult
        // run later and read the pair to know what to finish.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation appears when the system reports a rationale is due, typically
                // after an earlier refusal. OK requests the permission; Cancel, any other button
                // or dismissing the dialog clears the pending pair so no stale request survives.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio524018.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type. For example, code 2 with row 5 sets
            // row 5 as the notification sound; an unknown code sets nothing but still clears the
            // pair.
            switch (requestCode) {
                case 1:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The flow ends here, so the pending pair returns to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAgeMillis passed
     * as the MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFromService(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.action.LOAD", null,
                this, Audio524018_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", "Audio524018_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and any stream metadata. Real metadata appends the song
     * title to the item title and builds a status block with one fact per line. Null, or the
     * object returned by LoadedPlaylist.empty(), gives just the item title and an empty block.
     * Artist, album and year are always cleared, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, LoadedPlaylist loadedPlaylist) {
        if (loadedPlaylist != null && loadedPlaylist != LoadedPlaylist.empty()) {
            String newline = System.getProperty("line.separator");

            String description = loadedPlaylist.getSongTitle();

            // For example, item title "Radio" and song "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = description.length() > 0 ? item.title + newline + newline + description :
                    item.title;

            // A nonzero streamStatus reads as online and zero as offline. The listener counts,
            // peak, maximum and bitrate follow on separate lines.
            trackInfoShoutcast = getString(loadedPlaylist.streamStatus != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, loadedPlaylist.currentListeners,
                            loadedPlaylist.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, loadedPlaylist.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, loadedPlaylist.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, loadedPlaylist.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Drops the reference to the info task without cancelling it.
     */
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the requested item, so onSaveInstanceState stops saving it and a recreated screen
     * does not fetch again.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * Finishes a track-info fetch. The fetch state is cleared at once, while the dialog work is
     * posted to the main-thread handler: the progress dialog is removed, the fields are filled,
     * the scroll is reset to the top, and the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final LoadedPlaylist loadedPlaylist) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed dialog rather than only hiding it, so the
                    // next showDialog(3) builds it again through onCreateDialog.
                    removeDialog(3);

                    fillTrackInfo(item, loadedPlaylist);

                    trackInfoScrollY = 0;

                    // Set before showDialog(2) because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the accent colour while shuffling and with the inactive colour
     * otherwise. The SEQUENTIAL and default branches also reset the icon; the SHUFFLE branch keeps
     * the current one.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            int tintColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's copy, redraws the
     * indicator, and stores the mode under PLAYLIST_MODE so later getShuffleMode calls return it.
     * A null or empty toast applies the mode silently, as the options-menu items do.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Entering SHUFFLE reorders the local list right away; switching back only changes the
            // mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service copy is brought into shuffle through shuffle only when there is no
            // local playlist or its order differs from the local one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode read already sees the
                // new name.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Picks the repeat icon and tint: OFF shows the plain icon in the inactive colour, ONE_TRACK
     * the repeat-one icon in the accent colour, and ALL_TRACKS the plain icon in the accent
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            int tintColor;

            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first and then on the local playlist, redraws the indicator,
     * and stores the enum name under REPEAT_MODE, which loadSavedRepeatMode turns back into the
     * enum with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers a dialog closed without pressing either button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this playlist, so playback of another screen's playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean ready = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (ready) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (ready) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the activity explicitly and is called by CacheSyncTask from doInBackground, off the
     * main thread. It is true only when the cache service is bound, the name is non-empty, and the
     * file at the path the service gives exists.
     */
    private static boolean isFileCachedNow(Audio524018 activity, String filename) {
        return activity.cacheService != null && filename != null && filename.length() > 0 &&
                new File(activity.cacheService.getFilePath(filename)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadUrl; while lastBadUrl is null, every
     * non-null url counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Asks for permission to change system settings. OK opens the system screen for this package
     * with request code 50, and onActivityResult then continues with the storage step if access
     * was granted. Cancel or dismissing clears the pending pair.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the permission
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev546104.app964280"));

                                startActivityForResult(settingsIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's position and
     * playback state. Callers have already stored the new list in playlist, so the match below
     * compares the service list with the new one.
     */
    private void setPlaylistIfNeeded(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.getLock();

                // When the service list already matches, the index step is skipped. Otherwise a
                // service running a different playlist is left alone by returning here.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is trusted only while it still points at the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by uri; a track moved from row 2 to row 5 yields
                    // 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range keeps the new list's own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state so the new list's playerState matches what
                // the service is doing.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached even when the service has no playlist yet, so a freshly loaded list always
            // becomes the service's list. resumePosition is reset to 0 every time the playlist is
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared Toast is created once and its text
     * is replaced, so a quick second message updates the one already on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives accentColor from the toolbar swatch, or from the toolbar theme's icon colour when
     * the swatch is white, and inactiveColor from the theme's inactive icon colour for that
     * accent. A theme attribute that resolves to 0 leaves the earlier values. The transport
     * buttons, title and time labels take the accent, and the two mode indicators take the
     * inactive colour.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor != Color.WHITE) {
            accentColor = swatchColor;
        } else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
        }

        // Starts equal to the accent, so without a toolbar theme both colours stay the same.
        inactiveColor = accentColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, themeId), accentColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Validates before handing off to SetRingtoneService: storage must be mounted, a playlist must
     * exist, the row must be valid, the item must not be a live stream, and a ringtone needs a
     * telephony device. Each failed check shows a long toast instead. On success the item, the
     * playlist folder and the RingtoneManager type travel in the intent.
     */
    private void setSoundAs(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony cannot take a ringtone but can still take
                        // notification and alarm sounds.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use and keeps it; the text is dropped if the layout has no such
     * view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Plays one row. It marks the row current, gives the service this playlist with resume
     * position 0 and auto-play off, and sends the play action with TRACK_INDEX. An unbound service
     * is also bound, and onServiceConnected then redraws the controls; a bound one gets
     * updateControls now. Nothing happens without an adapter item at that row or a service.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", position);
                startService(intent);

                // Cleared so updateControls, finding no cached title view, replaces the title with
                // the service's now-playing text.
                trackTitleView = null;

                // startService keeps the service running on its own, and the bind adds the
                // connection callbacks that fill audioService.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Always yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label text. Any other value throws
     * IllegalArgumentException, so callers pass only the alarm, notification and ringtone types.
     */
    private String getSoundTypeLabel(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so the title survives recreation and
     * the no_track comparisons elsewhere stay correct.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it afterwards. A playlist built without tracks, but with the same key, id and current
     * modes, is published as the manager's current playlist first. The refresh action shows
     * progress until a PLAYLIST_EXPANDED broadcast or an expand error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio524018_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio524018/playlist_3";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Playlist pendingPlaylist = builder.build();

        // Published before startService so the manager already holds it when the service handles
        // the intent.
        Audio524018_PlaylistManager.setCurrentPlaylist(pendingPlaylist);

        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID", R.array.Audio524018_track_files);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio524018_track_titles);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio524018_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio524018_track_types);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", "Audio524018_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as click
     * and menu listener, and later calls swap the playlist into it. It then restores the saved
     * scroll row, starts a cache sync, and handles any auto-play request once the service is
     * bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio524018));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();
        syncCache();

        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack wins over autoPlayPending. Either way the request is
            // consumed here, even when the service state means playback was not started.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean equal = playlist.isSamePlaylist(servicePlaylist);

                // The && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !equal). Auto-play starts when the service is stopped, or when it is paused on
                // some other playlist. A paused session on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !equal)
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;

                // A pending start without a row plays from row 0, under the same service-state
                // rule as above.
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean equal = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || audioService.isPaused() && !equal)
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * On connect it takes the service from the binder, redraws the controls, and starts the blink
     * if this playlist is paused. It then reconciles the playlists, runs any pending auto-play,
     * and redraws the mode indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The null checks below also cover a service reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, gets this screen's playlist with
                // position 0 and auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // After this assignment the screen and the service hold the same playlist
                        // object, so a change made through either is seen by both, and the adapter
                        // is switched to it.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play is handled here as well because refreshPlaylistView may have run
                // before the service was bound, when it skips the request. Unlike there, the
                // service state is not checked.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Selects "audio_cache.dat" as the cache file, passes this screen's "Audio524018_cache.dat" to
     * mergeAndDelete, and then starts a sync so the rows reflect the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio524018_cache.dat");

            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With cacheBound false, the next onStart binds the cache service again.
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Starts a new CacheSyncTask in place of a running one.
     */
    private void syncCache() {
        // cancel(true) may interrupt doInBackground. The loops stop at their next isCancelled
        // check, and a cancelled task gets onCancelled instead of onPostExecute, so its rows are
        // not redrawn.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);

        cacheSyncTask = new CacheSyncTask();
        // The task reads playlist, audioService and cacheService through this field from its
        // background thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Toggles the current-time label between visible and invisible on each tick, which makes it
     * blink while paused. startBlink and resetBlink start and stop it, and resetBlink leaves the
     * label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later only while the service is playing, so it stops by itself after a pause or stop. A
     * position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Zeroes the bar and the current-time label when playback stops, looking the bar up first if
     * onStop dropped it.
     */
    private void resetSeekBarNow() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Redraws both indicators from the effective modes, which prefer the saved preferences to the
     * playlist and service values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Brings the player strip in line with the service. When the service is on this playlist it
     * enables seeking, sets the bar's maximum to the duration, fills title and times, schedules
     * progress updates while playing, and installs the seek listener. Otherwise it disables and
     * zeroes everything, sets the no_track title, stops the blink and redraws the rows.
     */
    private void updateControls() {
        // Looked up on every call because onStop drops the cached bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when no view is cached yet or the
                    // title is unset or no_track, so an error message shown earlier stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String text;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    // A duration of -1 is treated as unknown and shown as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. For user drags it seeks only while the
                // service is on this playlist but always updates the label; dragging to progress
                // 90000 calls seekTo(90000) and shows that time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Publishes the current playlist as the manager's current playlist and asks the manager
     * service to write it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.action.SAVE",
                null, this, Audio524018_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", "Audio524018_playlist.json");

        Audio524018_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Acts only once the time label has been looked up. The label is made visible again so a stop
     * during an invisible tick does not leave it hidden.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other tap starts that row through playTrackAt.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), and its item id carries the row position, which
     * onContextItemSelected reads back. Ringtone also needs a telephony device, and an invalid row
     * gets no entries at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524018_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the settings screen opened by requestWriteSettingsThenSet. The
     * result code is not used: access is checked again with canWriteSettings, and when granted the
     * stored request moves on to the storage step; otherwise the pending pair is cleared. The
     * superclass sees every result afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both values must still be set, since a flow ended elsewhere leaves them at
                    // -1.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player-strip buttons. Play hands this playlist to the service and plays its
     * current row; pause and stop forward the service actions; previous and next go through the
     * service only when it is on this playlist. The shuffle indicator toggles SEQUENTIAL and
     * SHUFFLE, and the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, row 0 is requested.
                    intent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist already implies a non-null service. Otherwise only the
                // local current index moves and the rows are redrawn, so the next play starts from
                // the new row.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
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
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. An item id of -1 or an
     * unknown group goes to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm first need settings-write access, where
                // canWriteSettings says it is missing, and then storage permission. Each step
                // stores the request code 1, 2 or 3 with the row.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestStorageThenSetSound(1, position);
                        else
                            requestWriteSettingsThenSet(1, position);
                    }

                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestStorageThenSetSound(2, position);
                        else
                            requestWriteSettingsThenSet(2, position);
                    }

                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestStorageThenSetSound(3, position);
                        else
                            requestWriteSettingsThenSet(3, position);
                    }

                    break;
                }
                // Shares the row's now-playing text as plain text. A row with no title and no uri
                // falls back to the listening_to text with the app name.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppNameResolver.getName(this, appNameId));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }

                    break;
                }
                // Queues a download of a downloadable, non-live row: directly through the bound
                // cache service, or with a DOWNLOAD intent and AUTOPLAY false when the service is
                // not bound.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Downloads a downloadable, non-live row together with a PendingIntent for the
                // audio service's PLAY action. That intent carries the row, playlist id, manager
                // prefix, title and a nested PendingIntent that loads the saved playlist. Without
                // a bound cache service, the same goes by intent with AUTOPLAY true.
                case 11: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code matters because extras are not part of
                            // PendingIntent matching. With flags 0 and a reused code, an earlier
                            // PendingIntent holding another row's TRACK_INDEX would be returned.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev546104.app964280.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_MANAGER_PREFIX", Audio524018_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app964280.extra.TITLE", title);
                            }

                            // Pass in an intent to load the current playlist.
                            Intent loadIntent = Audio524018_PlaylistManager.createLoadIntent(this, "Audio524018_playlist.json");

                            playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (intent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, intent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY_INTENT", intent);
                                    startService(cacheIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                }
                // Deletes the row's cached file, through the bound service or, when unbound, with
                // a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        if (cacheService == null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                Intent intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        } else {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                                cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }

                    break;
                }
                // Groups 14 and 15 both start the row just as a tap does.
                case 14:
                case 15: {
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pauses only when the row is the current track of the playlist the service is on;
                // any other row is ignored. Group 17 applies the same rule to stop.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                case 17: {
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                // Resets the row's saved progress to 0. For the current track of this playlist the
                // service also seeks to 0. Any other row needs the cache service, and without it
                // nothing changes and no redraw happens.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(position), 0);

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Stores the row and opens the progress dialog; onPrepareDialog(3) then starts the
                // info fetch for pendingItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            pendingItem = audioItem;

                            showDialog(3);
                        }
                    }

                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service; without one the action is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and list, restores the saved dialog and title state, then obtains the
     * playlist. An expandable list is requested from the manager, a fixed list is built from the
     * resource arrays and shown at once, and a load already in progress is left to finish and
     * report by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524018_activity_title);

        // separate includeable layout with audio player controls
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            controlsView.setInflatedId(View.NO_ID);

            View playerControls = controlsView.inflate();
            if (playerControls == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton ibutton;

        ibutton = (ImageButton) findViewById(R.id.prev);
        if (ibutton != null)
            ibutton.setOnClickListener(this);

        ibutton = (ImageButton) findViewById(R.id.next);
        if (ibutton != null)
            ibutton.setOnClickListener(this);

        ibutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibutton != null)
            ibutton.setOnClickListener(this);

        ibutton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibutton != null)
            ibutton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself, which lets RecyclerView skip a full relayout
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppNameResolver.resolveId(this);

        boolean getInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState; a mismatch quietly yields null
            // or false.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the old screen went away is marked here, and getInfo
            // then forces a fresh playlist load below.
            getInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restoring the title here shows it before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // -1 means no auto-play request. A recreated screen has used it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio524018_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio524018_track_types,
                    R.array.Audio524018_track_files);

            if (playlistExpandable) {
                // Keeps the refresh item in the menu for expandable lists.
                refreshPending = true;

                // A visible info dialog or a pending fetch asks for a maximum age of 0; otherwise
                // DateUtils.DAY_IN_MILLIS, 86400000 ms, is sent.
                loadPlaylistFromService(showingTrackInfo || getInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // This key and id must match those built in expandPlaylist so both paths
                // produce the same playlist identity for isSamePlaylist.
                builder.key = "Audio524018/playlist_3";
                builder = builder.addTracks(this,
                        R.array.Audio524018_track_files, R.array.Audio524018_track_titles,
                        R.array.Audio524018_track_descriptions, R.array.Audio524018_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();

                playlist = builder.build();

                // The fixed list needs no service round trip, so it is shown at once.
                refreshPlaylistView();
            }
        } else {
            // While the manager is loading or expanding, a fresh start recomputes expandability
            // from the resources. After recreation the saved flag is kept instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio524018_track_types,
                        R.array.Audio524018_track_files);
                refreshPending = playlistExpandable;
            }

            // While the manager is expanding, refresh progress is shown, or remembered until the
            // menu exists.
            if (Audio524018_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // White means no swatch yet, so the toolbar theme colours apply until onToolbarSwatchReady
        // supplies one.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog for a running info fetch, and cancelling it
     * cancels pendingTask and discards the dialog. Dialog 2 wraps the inflated info view in an
     * alert with OK, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancelling just closes the dialog as usual.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }
                ).create();

                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Keeps the share action in the bar when it is enabled and removes it otherwise. The refresh
     * item is kept only while refreshPending is true, and a progress request made before the menu
     * existed is replayed through showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
                showRefreshAction();
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled and dropped so it is not left attached to a destroyed
        // screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        // The blink would go on ticking on the main looper, holding the screen.
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the repeat and shuffle submenu choices silently, plus share, stop, refresh and the
     * current-track item. The shuffle choices apply the mode but report unhandled, so the
     * superclass still sees them; the result is true when handled, else the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }
            case R.id.share: {
                String text = "";

                // Share text prefers the service's now-playing text unless it is no_track,
                // followed by the uri of a remote item. With no track in the service, it uses the
                // playlist's current item; with neither, it uses the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppNameResolver.getName(this, appNameId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.refresh: {
                // The first visible row is saved before expanding so refreshPlaylistView can
                // restore it when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = false;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists the first visible row and the playlist's player state and current index each
        // time the screen goes to the background.
        saveScrollPosition();

        configChanging = false;
    }

    /**
     * Runs on every showDialog. For 2 it fills the info view, showing each section only when its
     * text is non-empty; for 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Empty sections are set to GONE so they take no space; a local track without a
                // description shows only its title section.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after layout, once the
                                // ScrollView knows its content height; scrolling earlier would be
                                // clamped.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;

                            // Live items are queried for stream metadata. The url is remembered in
                            // lastBadUrl when the server has no readable status page. A url that
                            // is still marked bad is not queried again; the dialog opens at once
                            // with empty metadata.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(
                                    new Audio524018_ShoutcastResultListener(this, item),
                                    new Audio524018_TrackInfoFallbackRunnable(this, item),
                                    new Audio524018_TrackInfoFailedRunnable(this));

                            pendingTask = task;

                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, LoadedPlaylist.empty());
                        }
                    } else {
                        // For non-stream items, assets are read through a file descriptor from the
                        // app assets, and other items go to CacheInfoTask with their uri. All
                        // three share the same result, fallback and failure handlers.
                        pendingItem = item;

                        TrackInfoCallback listener = new Audio524018_TrackInfoLoadedCallback(this, item);
                        Runnable fallback = new Audio524018_TrackInfoFallbackRunnable(this, item),
                                failure = new Audio524018_TrackInfoFailedRunnable(this);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener, fallback, failure);

                            pendingTask = task;

                            try {
                                String name = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // The playlist folder, when set, prefixes the asset name; folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder))
                                    name = folder + "/" + name;

                                task.execute(getAssets().openFd(name));
                            } catch (IOException e) {
                                // A missing asset clears the fetch state, then on the handler
                                // closes the progress dialog and shows the uri as a toast.
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            Toast.makeText(getApplicationContext(), item.uri, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            CacheInfoTask task = new CacheInfoTask(listener, fallback, failure);

                            pendingTask = task;

                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next pass of the main loop rather than inside this callback.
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
    }

    /**
     * Each time the menu opens, checks the submenu entry that matches the effective shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem item = submenu.findItem(id);

                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from requestStorageThenSetSound. When the first result is granted, the
     * stored row is set as that sound type. An empty result, as when the request is interrupted,
     * sets nothing, and the pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

    /**
     * When the screen returns from the background with an expandable list, it follows the
     * manager's last status: EXPANDED starts another expansion, and SAVED reloads with a one-day
     * maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio524018_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromService(DateUtils.DAY_IN_MILLIS);
            }
        }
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
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back: the item being fetched, the last bad url, the dialog
     * flag and scroll offset, the info texts, the refresh flags, expandability and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The offset is read from the live view only while the dialog is showing;
                // otherwise nothing is written and onCreate falls back to 0.
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action unless a bind is already bound or pending, and
     * binds the cache service. It then registers receivers for audio state, ringtone results,
     * playlist manager events and cache changes. updateControls shows idle values until the audio
     * connection arrives and redraws them.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev546104.app964280.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; serviceBound turns true only in
            // onServiceConnected.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // Broadcasts go through LocalBroadcastManager, so only senders inside this app reach
            // these receivers.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app964280.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app964280.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app964280.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updateControls();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding; the cache sync is cancelled; both services are unbound; and each receiver is
     * unregistered and nulled so onStart registers it again. The cached title view and seek bar
     * are dropped, and any refresh progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio524018_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested also covers a bind that has not connected yet, which still has to
        // be released with unbindService.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A non-white swatch colours the controls background. The title colour then becomes the
     * accent, and white falls back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgb) {
        if (swatchRgb != Color.WHITE) {
            toolbarColor = swatchRgb;

            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);

            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleRgb);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The saved preference wins. loadSavedShuffleMode defaults to SEQUENTIAL when nothing is
     * stored, so the playlist and service fallbacks are reached only if no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null)
            shuffleMode = playlist != null ? playlist.shuffleMode : audioService != null ?
                    audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: the saved REPEAT_MODE, which defaults to OFF, then the
     * playlist, then the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();

        if (repeatMode == null)
            repeatMode = playlist != null ? playlist.repeatMode : audioService != null ?
                    audioService.getRepeatMode() : Playlist.RepeatMode.OFF;

        return repeatMode;
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev546104.app964280.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (preferences != null) {
            String modeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode shuffleMode = null;

        if (preferences != null) {
            String modeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        return shuffleMode;
    }

    /**
     * Reads the row saved by saveScrollPosition from this activity's own preferences, defaulting
     * to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * An identity check only: it is true when the service holds the same playlist as this screen,
     * and no playback state is checked.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Build.VERSION_CODES.M there is no separate grant to check, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a
     * wifi-only device, counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh item is not known yet, the request is remembered in progressPending and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        progressPending = false;
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread. It returns
     * whether anything changed, so onPostExecute redraws the rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio524018 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, currentItem is the empty item, so
                    // no entry counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // Each pass checks isCancelled first, so a replaced or stopped sync ends at
                    // the next item.
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Only items for which isDownloaded is true get their cached flag and
                        // state reconciled.
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // A cached flag is dropped when caching is off or its file is gone.
                            if (cacheItem.cached) {
                                if (!cacheEnabled || !isFileCachedNow(activity, cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && isFileCachedNow(activity, cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                    changed = true;
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download enabled, queued downloads are started again,
                            // except live or non-downloadable items.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.cacheService.download(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING record that is not the service's current
                                // item on this playlist is set to STOPPED.
                                if (!isCurrentPlaylist || !isCurrent) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item then takes the service's state: STREAMING or PLAYING
                        // while playing, and PAUSED while paused. A stopped service leaves the
                        // record as it is.
                        if (isCurrentPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the cached flags and download records are
                    // reconciled; play states are left alone.
                    for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.cached) {
                                if (!cacheEnabled || !isFileCachedNow(activity, cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && isFileCachedNow(activity, cacheItem.fileName))
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean changed = (Boolean) result;

            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates, but only while the service is on this
     * playlist; every other broadcast is dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name for valueOf.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Playing redraws the whole strip, which also restarts the progress updates,
                    // and stops the blink.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused keeps the position shown and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetSeekBarNow();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Stopped clears the title unless it already shows no_track, so the last
                        // track's text does not stay on a stopped player.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing already shows the pause button and a zero time before the track
                    // starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                }

                // Every state change redraws the rows and re-syncs the cache, so each row's state
                // follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                syncCache();
            } else if ("com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app964280.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. While the service is stopped and the title is not
                // no_track, incoming text is blanked, matching what the Stopped case shows.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app964280.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a broadcast without a message leaves
                // the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.STATUS");
            // Playback states come from this screen's own sync, which redraws the rows itself and
            // would only run again on them.
            if (status != null && CacheItem.CacheState.valueOf(status).isPlayback())
                return;

            // A cache record changed or the index was loaded: the rows show the states, and the
            // sync resumes queued downloads.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            syncCache();
        }
    }

    /**
     * Takes finished work from the playlist manager service. PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * both adopt the manager's playlist with the saved modes and hand it to the service if it was
     * running this list. A load also saves and redraws the controls, NOT_LOADED falls back to
     * expansion, and an expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, comparing the service's list with the
                // old one; a service with no list counts as running it.
                boolean isRunningThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // getCurrentPlaylist hands over the playlist the manager built. When it returns
                // null, the broadcast is ignored and the current list stays.
                Playlist pendingPlaylist = Audio524018_PlaylistManager.getCurrentPlaylist();

                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistIfNeeded(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // savePlaylist also republishes this object as the manager's current playlist
                    // and writes it with the applied modes.
                    savePlaylist();

                    if (isRunningThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();

                    // A paused session on the newly loaded list restarts the blink that
                    // updateControls stopped.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            } else if ("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved copy that could not be loaded is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isRunningThisPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pendingPlaylist = Audio524018_PlaylistManager.getCurrentPlaylist();

                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistIfNeeded(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isRunningThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Hidden even when getCurrentPlaylist returned null, so the progress never stays
                // on after an expansion finishes.
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app964280.Audio524018.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf requires STATUS to be a PlaylistStatus name; only ERROR_EXPANDING
                    // has any effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
