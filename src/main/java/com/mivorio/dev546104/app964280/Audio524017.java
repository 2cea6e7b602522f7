/*
 * Shows a list of audio tracks built from resource arrays, plays them through a bound
 * AudioService, and marks each row with the download and playback state kept by a bound
 * AudioCacheService. When the track list can be expanded, a playlist manager service loads,
 * expands and saves it. The result comes back through the static
 * Audio524017_PlaylistManager.setCurrentPlaylist/getCurrentPlaylist pair plus a local broadcast;
 * otherwise onCreate builds the list directly. onStart binds both services and registers four
 * local receivers, and onStop saves, unbinds and unregisters them. The playlist, audioService and
 * cacheService fields are shared by the service connections, receivers, click handlers and the
 * background CacheSyncTask. Track context menu actions either set a track as a ringtone,
 * notification or alarm sound after a chain of permission steps held in pendingType and
 * pendingTrack, share a text line, or open a track info dialog whose lookup runs in a background
 * task.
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
 * The activity hands itself to PlaylistAdapter as its click and context menu listener (see
 * refreshList) and to every control button as the View.OnClickListener. As a result onClick,
 * onTrackClick, onCreateTrackContextMenu and onContextItemSelected receive all user input from the
 * list and the controls.
 */
public class Audio524017 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Sent as the FILENAME extra with every load, save and expand request, so the manager service
     * reads and writes one file for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio524017_playlist.json";
    /**
     * Key given to each playlist this screen builds, both the one built directly in onCreate and
     * the empty seed handed to the manager in requestPlaylistExpand.
     */
    private static final String PLAYLIST_MANAGER_CONTROLLER_ID = "Audio524017/playlist_2";

    /**
     * A set-as action waiting on a permission: pendingType is 1 for ringtone, 2 for notification
     * sound and 3 for alarm sound, and pendingTrack is the track index; -1 in either means nothing
     * is pending. The type is also reused as the runtime permission request code, which is how
     * onRequestPermissionsResult knows which action to finish. Every path that ends a request
     * resets both to -1 together.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Several strings differ
     * from their constant names, so renaming a string makes the next recreation lose that saved
     * value.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_PENDING_ITEM = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_ACTION_REFRESH = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity's own getPreferences file. saveScroll writes all three, while
     * restoreScroll reads only LIST_INDEX.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String LIST_INDEX = "listIndex";


    /**
     * Feature switches: the four enabled flags decide which context menu entries
     * onCreateTrackContextMenu adds and which groups onContextItemSelected acts on. shareAsAction
     * decides whether the share menu item is shown as a toolbar action or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * -1 until onCreate resolves the app name id. The share actions pass it to
     * AppNameResolver.getName when there is no track text.
     */
    int appNameId = -1;
    private Toast toast = null;
    /**
     * Tint colors for the controls. applyTheme overwrites both, so these start values only hold
     * until onCreate ends.
     */
    private int defaultColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    private AudioCacheService cacheService;
    /**
     * Set when bindService is called for the audio service and before its connection arrives.
     * onStart skips binding while either this or serviceBound is set, so one start never binds
     * twice. onStop unbinds when either is set, so a bind still in progress is also undone.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioCacheManager cacheManager;

    private AudioService audioService;
    private boolean serviceBound = false;

    /**
     * The list this screen shows and edits. It is replaced when the manager broadcasts a loaded or
     * expanded list, and by the service's own instance in onServiceConnected when both are the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Track index to start playing once both the list and the service are ready, or -1 for none.
     * It is read from the launching intent and cleared by refreshList or onServiceConnected,
     * whichever handles it first.
     */
    private int autoPlayTrack = -1;
    private boolean startFromBeginning;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on each blink tick, so the current time view shows and hides in turn.
     */
    private boolean blinkVisible = false;
    /**
     * Created as a field while the activity is constructed on the main thread, so its posts run on
     * the main thread. showTrackInfo and onPrepareDialog use it to show or remove dialogs from
     * callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * startProgressWhenReady records a refresh animation request made while no menu item existed
     * yet, so the animation can start once the menu is built. Both survive recreation through the
     * saved state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    /**
     * Fields behind the track info dialog. They are filled by fillTrackInfo, shown by
     * onPrepareDialog, and saved across recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is running, or null. It is saved in the state, so a recreated screen
     * can start the lookup again when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the screen can
     * stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * A live stream url that isNewUrl refuses to fetch again. It is volatile, so a write made on
     * any thread is seen by the others.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource arrays hold entries that the manager service must expand. Only then
     * does this screen load, expand and save through the manager.
     */
    private boolean playlistExpandable;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;

    static private boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    static private MivorioActivity.ParentReachabilityChecker parentChecker =
            new MivorioActivity.ParentReachabilityChecker();

    /**
     * The refresh menu item, or null before the menu exists or when the item was removed.
     * startRefreshAnimation and stopRefreshAnimation do nothing visible while it is null.
     */
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    /**
     * The one reconcile pass this screen keeps track of; syncCache cancels it before starting the
     * next.
     */
    private CacheSyncTask cacheTask;

    /**
     * rotation holds the display rotation read in onCreate. retaining is set when the screen is
     * kept for a configuration change and cleared in onPause.
     */
    private int rotation = -1;
    private boolean retaining;

    /**
     * Background pass that brings the cache records of every track in the list in line with the
     * files on disk and with what the audio service plays. activity must be set before execute.
     * The result is a Boolean telling onPostExecute whether any record was rewritten.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio524017 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without both a list and a bound cache service there is nothing to reconcile, and the
            // pass returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                // With keepCached false every isCachedToDisk below is false. Cached flags are then
                // dropped and downloaded records are reset to NONE, whatever is on disk.
                boolean keepCached = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service, the pass also maps playback state onto the records.
                // Without one, the else branch below does only the disk check.
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is the empty item;
                    // every use of isCurrentItem below also requires isCurrentPlaylist, so no row
                    // counts as current then.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int n = activity.playlist.size();
                    // Checks isCancelled before each item, so syncCache's cancel(true) ends the
                    // walk at the next track.
                    for (int k = 0; k < n && !isCancelled(); ++k) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only urls the cache service reports through isDownloaded get the
                            // disk check and the queue or playback handling below.
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached record needs a non-empty file name whose path exists.
                                // For example, with keepCached true and a file name whose path is
                                // missing, the flag is cleared and changed becomes true.
                                if (cacheItem.cached) {
                                    boolean isCachedToDisk = keepCached ?
                                            activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists() :
                                            false;
                                    if (!isCachedToDisk) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCachedToDisk = keepCached ?
                                            activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists() :
                                            false;

                                    if (isCachedToDisk) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record is only started when auto download is on and the
                                // item can be downloaded and is not a live stream. A QUEUED record
                                // with auto download off stays queued.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs for the current row whether or not it passed isDownloaded. A
                            // playing service marks it STREAMING or PLAYING according to
                            // isStreaming, a paused one marks it PAUSED, and any other service
                            // state leaves the record untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service is bound, so only the same disk reconcile as above runs and no
                    // playback marks are written.
                    int n = activity.playlist.size();
                    for (int k = 0; k < n && !isCancelled(); ++k) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean isCachedToDisk = keepCached ?
                                            activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists() :
                                            false;
                                    if (!isCachedToDisk) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCachedToDisk = keepCached ?
                                            activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists() :
                                            false;
                                    if (isCachedToDisk) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns the boxed changed flag, so this cast holds.
            Boolean result = (Boolean)o;

            if (!isCancelled()) {
                // The list is only redrawn when the pass rewrote at least one record.
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Starts a new CacheSyncTask in place of a running one.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        // A fresh task on each call, because an AsyncTask instance can be executed only once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Builds the share text. Example: title "Song", artist "Band", year "1999", no album, and a
     * url gives "Song (Band, 1999)", a space, then the url, all passed into listening_to. Without
     * a title only the url is used. With neither, the text is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                // The parenthesis is added only when at least one of artist, album or year is
                // present, in that order and joined by ", ". For example, no artist, album "X" and
                // year "2001" give "Song (X, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += trackArtist;

                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }

                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;

                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                // Only remote items get their url appended; for other items with a title only the
                // title part is shared.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += audioItem.uri;
                }

                title = trackTitle;
            } else {
                // With no title, the uri is used for remote and local items alike.
                String audioUrl = audioItem.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }

        // An empty result tells the caller to fall back to the app name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Runs when the audio service binding completes. It adopts the service, lines the service's
     * playlist up with this screen's list, and carries out any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder holding the service; the steps below check
            // audioService for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Drawn first so the seek bar, times and title show the service state before the list
            // is lined up.
            updatePlaybackUi();

            // When the service is paused on this playlist the blink is stopped.
            boolean isPaused = audioService != null &&
                    hasActivePlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
            if (isPaused && blinker != null) {
                blinker.stop();
            }

            // Since everything is fresh we must refresh our list to reflect what the
            // Audio service is playing.
            if (playlist != null && audioService != null) {
                // Three cases: a service with no or an empty playlist is given this one; a service
                // holding the same playlist has its instance adopted here, so the current index
                // and state come from the service; a service on a different playlist is left
                // alone. In the first two cases the resume position is reset and autoplay turned
                // off.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // A pending autoplay index is played here if refreshList has not already used it,
                // and startFromBeginning then plays track 0. Both requests are cleared so a later
                // connection does not replay them.
                if (autoPlayTrack >= 0) {
                    int index = autoPlayTrack;
                    playTrack(index);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    int index = 0;
                    playTrack(index);
                    startFromBeginning = false;
                }
            }
            // Indicators are redrawn because getShuffleMode and getRepeatMode can now consult the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binding completes. It selects the cache file, folds this
     * screen's separate file into it, and starts a reconcile pass over the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected before the per-screen file is merged, and syncCache
            // runs last so it reads the merged records.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio524017_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Each tick toggles the current time view between visible and invisible; the ticks stop with
     * blinker.stop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True only for a non-null url that differs from lastBadUrl. A null url always gives false.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canSet;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canSet = Settings.System.canWrite(this);
        } else {
            canSet = true;
        }

        return canSet;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE removes the
     * ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Views are looked up lazily and cached. onStop clears titleView and seekBar, so they are
     * found again after a restart.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no view is found, because saved state and the no_track
        // checks read it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the seek bar and current time to the service position, then reschedules itself every
     * 1000 ms while the service is playing. The chain ends once playback stops or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // The service reports -1 when it has no position; the time then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The list is handed to the manager through the static setter before the service starts,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.action.SAVE", null,
                this, Audio524017_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio524017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current time view has been found; the view is set visible as the
     * blink starts.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * loadShuffleMode already falls back to SEQUENTIAL when no mode is stored, so the playlist and
     * service fallbacks below are only reached when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * True only when the service is bound and holds the same playlist as this screen. The seek
     * bar, play/pause state and service broadcasts are all gated on it.
     */
    private boolean hasActivePlaylist() {
        boolean hasPlaylist = false;

        if (audioService != null) {
            if (playlist != null) {
                hasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return hasPlaylist;
    }

    /**
     * The first call creates the adapter with this activity as all three listeners. Later calls
     * hand the current list to the existing adapter. Either way the saved scroll position is
     * restored and a reconcile pass is started.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio524017));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        syncCache();

        // A pending autoplay request is carried out only when the service is stopped, or when it is
        // paused on a different playlist. When it is paused on this same playlist, nothing is
        // played. Either way the request is cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isActive = audioService.isStopped() ||
                        audioService.isPaused() && !matchesCurrentPlaylist;
                if (isActive) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                boolean matchesCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isActive = audioService.isStopped() ||
                        audioService.isPaused() && !matchesCurrentPlaylist;
                if (isActive) {
                    playTrack(0);
                }
            } else {
                // No request is pending, so there is nothing to clear.
                return;
            }
            startFromBeginning = false;
        }
    }

    /**
     * Starts an expand: the manager gets an empty seed list carrying this screen's key, id and
     * modes, plus the ids of the four resource arrays to expand from. SAVE_AFTER_EXPANDING asks it
     * to write the result to PLAYLIST_FILENAME. The refresh animation runs until PLAYLIST_EXPANDED
     * or an expanding error arrives.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio524017_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_MANAGER_CONTROLLER_ID;
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio524017_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio524017_track_files);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio524017_track_titles);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio524017_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio524017_track_types);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Scrolls to the first completely visible row recorded by saveScroll, or to row 0 when none
     * was stored.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. The player state name and current index are written alongside the scroll index,
     * and commit writes synchronously.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With a refresh menu item the animation shows at once. Without one, the request is remembered
     * in startProgressWhenReady, and onCreateOptionsMenu calls this again once the item exists.
     */
    private void startRefreshAnimation() {
        boolean sync = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            sync = true;
        }

        startProgressWhenReady = sync;
    }

    /**
     * Clears any deferred request too, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads the app-wide preferences opened by getAppPreferences, with OFF when nothing is stored.
     * A stored name that matches no RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
         SharedPreferences preferences = getAppPreferences();
         return preferences != null ?
                Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) :
                null;
    }

    /**
     * A fixed file name, so every screen opening the same name shares the REPEAT_MODE and
     * PLAYLIST_MODE values.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev546104.app964280.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null ?
                Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * maxAgeMillis goes to the manager with the file name. onCreate and onRestart pass 86400000
     * ms, which is one day, and onCreate passes 0 while the track info dialog is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.action.LOAD",
                null, this, Audio524017_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * SEQUENTIAL and any other mode reset the icon and tint it inactiveColor. SHUFFLE keeps
     * whatever icon is set and tints it defaultColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in defaultColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * The mode is applied to the service, the local list, the indicator and the stored preference.
     * A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local list is reshuffled on every switch to SHUFFLE. The service's list is shuffled only
     * when there is no local list or hasSameOrder reports a different order, so a list just
     * shuffled above is not shuffled a second time when the two compare equal.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist newPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !newPlaylist.hasSameOrder(playlist)) {
                    newPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = true;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            mounted = false;
        }

        return mounted;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettingsAndSet. On
     * return the grant is checked again: granted continues to the storage permission step with the
     * stored type and track, anything else drops the pending action.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestStoragePermissionAndSet(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First of the two permission steps for setting a sound. The action is stored before the
     * dialog opens, because the answer arrives later through onActivityResult. The positive button
     * opens the system write-settings screen for this package, and any other ending clears the
     * pending action.
     */
    private void requestWriteSettingsAndSet(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev546104.app964280"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogListener,
                cancelListener);
    }

    /**
     * Second permission step. When storage permission is already granted the sound is set at once.
     * Otherwise the system request uses the type (1 to 3) as its request code, so
     * onRequestPermissionsResult can map the answer back. For example, type 2 and track 5 with
     * permission granted call setAudioAs(5, TYPE_NOTIFICATION).
     */
    private void requestStoragePermissionAndSet(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio524017.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogListener,
                        cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAudioAs(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Buttons are told apart by view id.
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the whole list to the service and starts it at the list's current index,
            // or at 0 without a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the local current index moves and the rows are redrawn, and nothing starts
            // playing.
            if (hasActivePlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (hasActivePlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Each tap toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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
            }
        }
    }

    // Fills the track info fields from the item and the stream status.
    private void fillTrackInfo(AudioItem item, LoadedPlaylist info) {
        String shoutcastText;
        // info is compared by reference with LoadedPlaylist.empty(), so only a real stream result
        // builds the status text. A non-empty song title is placed under the item title after two
        // line separators, and a non-zero streamStatus reads as online.
        if (info != null && info != LoadedPlaylist.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                    item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the lookup result handlers. The task and pending item are cleared on the calling
     * thread, while the dialog work is posted to the main-thread handler. The progress dialog is
     * removed before the info dialog opens, scrolled to its top.
     */
    void showTrackInfo(final AudioItem item, final LoadedPlaylist parsedPlaylist) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, parsedPlaylist);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The lookup has ended: its task is let go, as showTrackInfo does.
     */
    void clearTrackInfoTask() {
        metadataTask = null;
    }

    /**
     * The info dialog opens at its top, as showTrackInfo does.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over: no item waits for its info any more (the dialog fills its rows from the
     * fields when it is prepared).
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * Checks run in order: external storage mounted, a valid index in a non-null list, not a live
     * stream, and telephony present for ringtones. A passing track is sent with its playlist
     * folder and sound type to SetRingtoneService. With a null list currentItem stays null, so the
     * no-playlist toast is shown.
     */
    private void setAudioAs(int track, int type) {
        if (isExternalStorageMounted()) {
            boolean isValid = true;
            AudioItem currentItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(track)) {
                    currentItem = playlist.getItem(track);
                } else {
                    isValid = false;
                }
            }
            if (isValid && currentItem != null) {
                if (!currentItem.type.isLiveStream()) {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                }
            } else {
                if (playlist != null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only called with the three RingtoneManager types; any other value throws.
     */
    private String getTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * The menu item id carries the track index and the group id selects the action.
     * onCreateTrackContextMenu adds groups 1 to 4 and 6. An item id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm share one flow: the write-settings grant is
                    // asked first when missing, and the storage permission step follows in both
                    // paths.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the describeItem text for the chosen track, or the app name line when
                    // that text is empty.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String currentTrack = describeItem(audioItem);
                                // describeItem gives an empty string for an item with neither
                                // title nor url, and the app name is shared instead.
                                if (currentTrack.length() == 0) {
                                    String appName = AppNameResolver.getName(this, appNameId);
                                    currentTrack = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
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
                case 6:
                    // Only stores the item and shows the progress dialog; onPrepareDialog starts
                    // the lookup for pendingItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    // Downloads the track and hands the cache service a PendingIntent that starts
                    // playback of this track with this playlist's id, title and a load intent for
                    // the saved list. The two PendingIntents take separate RequestCodes.next()
                    // values so the system does not merge them. Without a bound cache service, the
                    // same request goes out as a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist newPlaylist = playlist;
                                String fileName = audioItem.uri;
                                String trackTitle = audioItem.title;
                                Intent intent = new Intent("com.mivorio.dev546104.app964280.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
                                if (newPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_ID", newPlaylist.id);
                                }
                                intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio524017_PlaylistManager.getPrefsPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev546104.app964280.extra.TITLE", trackTitle);
                                }
                                Intent loadIntent = Audio524017_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent load = PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0);
                                intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_LOAD_INTENT", load);
                                PendingIntent autoplayIntent = PendingIntent.getService(this,
                                        requestCode, intent, 0);
                                if (autoplayIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(fileName, false, true, autoplayIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fileName);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only, with autoplay off. Downloadable non-live items only, through
                    // the bound service or a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups play the chosen track from this screen's list.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service plays this playlist and the track
                    // is its current one. Autoplay is turned off first.
                    if (audioService != null && playlist != null) {
                        boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (canPlay) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Same checks as pause, but sends the stop action.
                    if (audioService != null && playlist != null) {
                        boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (canPlay) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Reset progress. The service seeks to 0 only when it plays this playlist and
                    // the track is its current one; otherwise only the stored progress is reset. The
                    // list redraws only if something was reset.
                    if (audioService != null && playlist != null) {
                        boolean resetted = false;
                        boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (canPlay) {
                            audioService.resumePosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String trackUri = playlist.getUri(trackIndex);
                                cacheService.setItemProgress(trackUri, 0);
                            }
                            resetted = true;
                        } else if (cacheService != null) {
                            String trackUri = playlist.getUri(trackIndex);
                            cacheService.setItemProgress(trackUri, 0);
                            resetted = true;
                        }
                        if (resetted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the track's cached file through the bound service, or with a DELETE
                    // intent when none is bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the controls and list, restores saved state, then either builds the list from
     * resources or asks the manager to load it. The list shows once refreshList runs here or after
     * a manager broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524017_activity_title);

        // The music controls are inflated into the stub, and the stub is hidden when inflation
        // yields no view.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // assigning a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonPrevious = (ImageButton) findViewById(R.id.prev);
        if (buttonPrevious != null) {
            buttonPrevious.setOnClickListener(this);
        }

        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout when only row contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameId starts at -1, so the id is resolved on the first create.
        if (appNameId == -1) {
            appNameId = AppNameResolver.resolveId(this);
        }

        boolean restoringTrackInfo = false;

        // Restoring track info makes onCreate load with a max age of 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_PENDING_ITEM);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            // A saved title is put back at once, so the controls do not show an empty title before
            // the service connects.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_ACTION_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // A missing or negative AutoPlayTrack extra means no autoplay. The value is used up in
            // refreshList or onServiceConnected, so a recreated screen does not read it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;
        // When the manager is idle, an expandable list is loaded from its file and a plain one is
        // built straight from the four resource arrays. When the manager is already loading or
        // expanding, only the flags and the animation are set here, and the list arrives later
        // through PlaylistManagerReceiver.
        if (!Audio524017_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio524017_track_types,
                    R.array.Audio524017_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is one day.
                long maxAge = 86400000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_MANAGER_CONTROLLER_ID;
                builder = builder.addTracks(this,
                        R.array.Audio524017_track_files,
                        R.array.Audio524017_track_titles,
                        R.array.Audio524017_track_descriptions,
                        R.array.Audio524017_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // A recreated screen already got these flags from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio524017_track_types,
                        R.array.Audio524017_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio524017_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is kept in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is inflated with each creation and kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState. Closing it by OK or cancel clears
        // showingTrackInfo, so it is not restored after recreation.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling cancels the running lookup and removes the dialog, so the next
                // showDialog builds a fresh one. With no task running, the dialog is only
                // dismissed.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
        }
        return dialog == null ? super.onCreateDialog(id) : dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shown as a toolbar action with its share icon, or removed from the menu.
        if (shareAsAction) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A request remembered by
        // startRefreshAnimation while no menu existed starts its animation now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running lookup is stopped and its item dropped, so no dialog opens on a destroyed
        // screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        // The blink would go on ticking on the main looper, holding the screen.
        blinker.stop();

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items whose handled stays false, including the shuffle choices, are also passed to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Scroll is saved first, so refreshList can return to the same row after the
                // expanded list arrives.
                saveScroll();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text comes from the first source that gives one: the service's now playing
                // text unless it equals no_track, plus the url for a remote item; then
                // describeItem of the list's current track; then the app name line.
                String currentTrack = "";
                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        currentTrack = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    currentTrack = describeItem(currentItem);
                }
                if (currentTrack.length() == 0) {
                    String appName = AppNameResolver.getName(this, appNameId);
                    currentTrack = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only when a list exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll and player state are stored each time the screen leaves the foreground.
        saveScroll();

        retaining = false;
    }

    /**
     * Runs on every show of a managed dialog. For the info dialog it fills the rows from the
     * fields. For the progress dialog it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (heading, line and text) is visible only when its text is
                // non-empty, and gone otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after layout gives the text its
                                // height. The position is restored only when the description is
                                // shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem newItem = pendingItem;
                // Without a pending item there is nothing to look up, so the dialog is removed
                // through a post.
                if (newItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    return;
                } else if (newItem.type.isLiveStream()) {
                    // A live url equal to lastBadUrl is not fetched again, and the dialog opens
                    // with no stream info.
                    if (isNewUrl(newItem.uri)) {
                        pendingItem = newItem;

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
                                new Audio524017_ShoutcastResultListener(this, newItem),
                                new Audio524017_TrackInfoFallbackRunnable(this, newItem),
                                new Audio524017_TrackInfoFailedRunnable(this));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(newItem.uri);
                    } else {
                        showTrackInfo(newItem, LoadedPlaylist.empty());
                    }
                } else {
                    // Non-live items get a callback, a fallback and a failure runnable. Assets are
                    // read through an AssetFileDescriptor, and any other uri goes to
                    // CacheInfoTask.
                    pendingItem = newItem;
                    TrackInfoCallback callback = new Audio524017_TrackInfoLoadedCallback(this, newItem);
                    Runnable fallback = new Audio524017_TrackInfoFallbackRunnable(this, newItem),
                            failure = new Audio524017_TrackInfoFailedRunnable(this);
                    if (newItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback, fallback, failure);
                        metadataTask = assetTask;
                        try {
                            String fileName = newItem.uri;
                            String folder = playlist.folder;
                            // A null or empty folder means the asset path is the uri alone. For
                            // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets()
                                    .openFd(fileName);
                            assetTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // Opening the asset failed, so the lookup is dropped and the progress
                            // dialog removed, with no info dialog.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        CacheInfoTask cacheInfoTask = new CacheInfoTask(callback, fallback, failure);
                        metadataTask = cacheInfoTask;
                        cacheInfoTask.execute(newItem.uri);
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes before each menu
     * show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem mode = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingType values used in requestStoragePermissionAndSet, and
     * the stored pendingTrack picks the track. Both pending values are cleared after any result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Only expandable lists are refreshed on return. A stored EXPANDED status expands again, and a
     * SAVED status reloads the file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio524017_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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
        // Marks that the screen is being kept for a configuration change.
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is waiting, and onCreate treats its
        // presence as restoring track info.
        if (pendingItem != null) {
            outState.putParcelable(STATE_PENDING_ITEM, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_ACTION_REFRESH, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with the START action and the cache service, and registers each
     * receiver only when it is not already registered. The screen is then redrawn from whatever
     * service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app964280.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The stored value is bindService's return, so cacheBound is true as soon as the
            // binding is requested, before the connection arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivorio.dev546104.app964280.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivorio.dev546104.app964280.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app964280.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse. It saves an expandable list unless the manager is busy, cancels
     * the reconcile pass, unbinds both services and unregisters the four receivers. Then it drops
     * cached views and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio524017_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Any swatch other than 0xffffffff colors the controls bar; applyTheme runs in both cases.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;

            final LinearLayout musicTools =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicTools != null) {
                musicTools.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio524017_activity_title);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Sets defaultColor from the argument or the toolbar theme, derives inactiveColor from it, and
     * tints every control. Play, pause, prev, next and the time and title texts use defaultColor.
     * The shuffle and repeat indicators use inactiveColor until updateShuffleIndicator or
     * updateRepeatIndicator retints them.
     */
    private void applyTheme(int textColor) {
        // -1 means: take the default color from the toolbar theme
        if (textColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, resId);
                textColor = ThemeUtils.getIconColor(themedContext);
                defaultColor = textColor;
            }
        } else {
            defaultColor = textColor;
        }
        // inactiveColor tints the shuffle and repeat indicators. It starts equal to defaultColor
        // and is tinted when a toolbar theme is found.
        inactiveColor = defaultColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, resId);
            inactiveColor = ThemeUtils.getInactiveIconColor(themedContext, defaultColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultColor);
        }

        ImageView indicatorPrev = (ImageView)findViewById(R.id.prev);
        if (indicatorPrev != null) {
            indicatorPrev.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorNext = (ImageView)findViewById(R.id.next);
        if (indicatorNext != null) {
            indicatorNext.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultColor);
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative positions come with no track and are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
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
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local current index moves first, even when the service is not bound, so the list
            // shows the choice.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        // Playback needs both a row in the adapter and a service; the service gets this whole list
        // and starts at the chosen index.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updatePlaybackUi sets the title from the service again.
            titleView = null;

            // An unbound service is bound with the same intent, and onServiceConnected draws the
            // controls then.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * With a bound service playing this list, the seek bar tracks its position and duration and
     * user drags seek the service. Otherwise the controls reset to 0:00 with the no_track title
     * and the time starts blinking. The seek bar is looked up on every call.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && hasActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none is cached or it reads no_track, so a
                    // text set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this list is the one playing; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (hasActivePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing another list counts as not playing here, so this screen shows the play
        // button.
        isPlaying = isPlaying && hasActivePlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // One Toast is reused, so a new message replaces the one showing instead of queueing
        // behind it.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded list replaces this screen's list, a
     * missing file starts an expand, and an expanding error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Hands a newly loaded list to the service. When the service holds another list, the
         * loaded one is applied only when it is the same playlist. Its current index is then taken
         * from the service's current item, found by item and then by uri, and the service's
         * playback state is copied onto it.
         */
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {
            if (audioService != null && loadedPlaylist != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null) {
                    Playlist.getLock();
                    if (!newPlaylist.matches(playlist)) {
                        if (!newPlaylist.isSamePlaylist(loadedPlaylist)) {
                            // A different playlist: the service keeps its own list and nothing is
                            // handed over.
                            return;
                        }
                        int currentIndex =
                                newPlaylist.getCurrentIndex();
                        if (currentIndex == -1 ||
                                !AudioItem.areSame(newPlaylist.getItem(currentIndex),
                                        audioService.getCurrentItem())
                                ) {
                            AudioItem newItem = audioService.getCurrentItem();
                            if (newItem != null) {
                                currentIndex = loadedPlaylist.indexOf(newItem);
                                if (currentIndex == -1) {
                                    currentIndex = loadedPlaylist.indexOfUri(newItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        if (loadedPlaylist.isValidIndex(currentIndex)) {
                            loadedPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    loadedPlaylist.playerState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.resumePosition = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrentPlaylist is worked out before the field is replaced: false without a
                // service, true when the service holds no list.
                boolean isCurrentPlaylist = true;

                if (audioService == null) {
                    isCurrentPlaylist = false;
                } else {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        isCurrentPlaylist = serviceList.isSamePlaylist(playlist);
                    }
                }

                // The stored modes are read before the new list replaces the field and then copied
                // onto it, so loading never changes shuffle or repeat.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio524017_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back to the file at once.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();
                    boolean isPaused = audioService != null &&
                            hasActivePlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
                    if (isPaused && blinker != null) {
                        blinker.stop();
                    }
                }
            } else if ("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is built again by expanding.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = true;

                if (audioService == null) {
                    isCurrentPlaylist = false;
                } else {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null) {
                        isCurrentPlaylist = serviceList.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio524017_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The animation stops whether or not a list was returned.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The status string must name a PlaylistStatus; only ERROR_EXPANDING has a
                    // response here.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions are matched but get no response here.
            if ("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app964280.SetRingtoneService.ERROR".equals(action)) {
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
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            syncCache();
        }

    }

    /**
     * Updates the controls from the service's broadcasts. Every broadcast is ignored unless the
     * service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (hasActivePlaylist()) {
                if ("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(state);
                    // Preparing shows the pause button and resets the time; Paused shows play and
                    // stops the blink; Playing redraws from the service. Stopped resets the seek
                    // bar and time and blanks the title unless it already reads no_track.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                String trackTitle = audioService.getNowPlayingText();
                                setTrackTitle(trackTitle);
                            }
                            updatePlayPauseButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.stop();
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            startBlinking();
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            startBlinking();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Every state change redraws the rows and starts a reconcile pass, so row
                    // marks follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    syncCache();
                } else if ("com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev546104.app964280.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a title other
                    // than no_track is blanked instead of showing the new text.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev546104.app964280.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev546104.app964280.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title.
                    String message = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
