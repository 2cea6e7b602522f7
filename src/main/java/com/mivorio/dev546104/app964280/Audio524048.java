/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView with play, pause, previous,
 * next, shuffle and repeat controls, and hands playback to a bound AudioService and downloads to a
 * bound AudioCacheService. The playlist is either built at once from parallel resource arrays or,
 * when it is expandable, loaded or expanded by Audio524048_PlaylistManager, whose results come
 * back as local broadcasts that replace the playlist, pass it to the service and redraw the rows.
 * onStart binds both services and registers four broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so the service fields are only usable between the two.
 * Row context menus set ringtones through a two-step permission chain (write settings, then
 * storage), share a track, manage cached copies, or look up track info, which shows progress
 * dialog 3 and then info dialog 2. A background CacheSyncTask keeps each track's cache record in
 * step with the files on disk and the player state.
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

public class Audio524048 extends MivorioActivity implements PlaylistAdapter.OnTrackClickListener,
  PlaylistAdapter.ContextMenuListener, View.OnClickListener
{
  private static boolean enabled = true;
  /**
   * One checker is shared by every instance of this screen; isParentReachable asks it with the key
   * "material".
   */
  private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

  // Request code for the write settings screen
  private static final int RQ_WRITE_SETTINGS = 50;

  /**
   * The text of the track info dialog: showTrackInfo or TrackInfoLoadedCallback fills these,
   * onPrepareDialog shows each non-empty one in its own section, and onSaveInstanceState keeps
   * them so a recreated screen can rebuild the dialog.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
    trackInfoDescription;
  /**
   * The stream address that isNewUrl compares against, saved under "LastBad7Html"; volatile, so a
   * write made on one thread is seen by reads on another.
   */
  volatile String lastBadUrl;

  /**
   * The row whose info lookup is running; handleTrackInfoResult drops any result for another item,
   * and cancel, error and completion set it back to null.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info lookup; cancelling the progress dialog or destroying the screen cancels it
   * with interruption.
   */
  TrackInfoTask trackInfoTask;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True while info dialog 2 is up; its OK button and cancel set it false, and after recreation it
   * makes onCreate load the saved playlist with a zero maximum age.
   */
  boolean showingTrackInfo;
  /**
   * -1 means the name resource has not been looked up yet; onCreate resolves it once and the share
   * texts reuse it.
   */
  int appNameId = -1;
  /**
   * Vertical scroll of the info dialog's scroll view: captured in onSaveInstanceState, reapplied
   * in onPrepareDialog, and reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;

  /**
   * The last text given to setTrackTitle; it is saved and restored, and refreshPlaybackUi and the
   * receivers check it against the no_track text before overwriting the title.
   */
  private String statusText;
  /**
   * applyColorTheme replaces both icon colors; inactiveIconColor tints the shuffle and repeat
   * buttons in their off states, iconColor everything else.
   */
  private int toolbarColor, iconColor = 0xDFFFFFFF, inactiveIconColor = 0xDFFFFFFF;
  /**
   * -1 in either field means no ringtone request is waiting; otherwise they hold the request type
   * (1 ringtone, 2 notification, 3 alarm) and the row index across permission dialogs and system
   * screens.
   */
  private int permissionType = -1, permissionItemIndex = -1;
  private AudioCacheService cacheService;
  /**
   * Set from bindService's return in onStart, so it can be true before cacheConnection has
   * delivered the service; cacheService stays null until then.
   */
  private boolean cacheServiceBound;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver cacheServiceReceiver;
  /**
   * At most one sync runs: startCacheSync cancels the previous task before starting a new one, and
   * onStop cancels the current one.
   */
  private CacheSyncTask cacheTask;
  /**
   * May be swapped for the service's own instance when the service already plays the same list, or
   * for the manager's loaded or expanded playlist.
   */
  private Playlist playlist;
  private AudioCacheManager cacheManager;
  private AudioService audioService;
  private View trackInfoView;
  /**
   * progressWhenReady records that a refresh spinner was wanted before the refresh menu item
   * existed; needRefreshAction keeps that item in the menu; playlistExpandable means the manager
   * builds the playlist.
   */
  private boolean autoPlayPending, retainingInstance,
    progressWhenReady, needRefreshAction, playlistExpandable;
  /**
   * Null whenever onCreateOptionsMenu removed the refresh item, so the spinner calls fall back to
   * progressWhenReady.
   */
  private MenuItem refreshMenuItem;
  private SeekBar seekBar;
  private TextView trackTitleView, currentTimeView, totalTimeView;
  private ImageButton playButton, pauseButton;
  /**
   * Read again on every onStart from the podcast preferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is reused by showToast, so quick taps replace its text instead of queueing new
   * toasts.
   */
  private Toast toast = null;
  /**
   * serviceBindRequested marks a bind already issued whose connection may not have arrived yet, so
   * onStart does not bind twice; onStop clears both flags after unbinding.
   */
  private boolean serviceBound = false, serviceBindRequested = false,
    showRingtoneMenu = true, showNotificationMenu = true, showAlarmMenu = true,
    showShareMenu = true, showShareAction = true, blinkVisible = false;
  /**
   * autoPlayTrackIndex holds the launch intent's track, -1 for none; displayRotation holds the
   * display rotation read in onCreate, -1 if no display.
   */
  private int autoPlayTrackIndex = -1, displayRotation = -1;
  /**
   * Created without a looper argument on the thread that builds the activity, so runnables posted
   * here run on the main looper where dialogs are shown and removed.
   */
  private final Handler handler = new Handler();

  /**
   * Receives the player service: it adopts or hands over the playlist, refreshes the controls and
   * consumes any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName comp, IBinder binder)
    {
      // The binder must be a ServiceBinder; its serviceRef may yield null, which the checks below
      // allow for.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // The controls are redrawn first, so the seek bar and title reflect the service before the
      // playlists are compared.
      refreshPlaybackUi();

      if (audioService != null)
      {
        // A paused track from this same playlist makes the current time blink, as the Paused
        // broadcast does.
        if (isPlayingThisPlaylist())
        {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          {
            if (blinkTask != null)
            {
              blinkTask.start();
            }
          }
        }
      }

      if (playlist != null && audioService != null)
      {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0)
        {
          // When the service already holds the same playlist, the screen takes the service's
          // instance, so both share one current index and order.
          boolean localListRefreshed = playlist.isSamePlaylist(serviceList);
          if (localListRefreshed)
          {
            playlist = serviceList;
            // Every place that hands a playlist to the service also resets resumePosition to 0; keep
            // that pairing when adding new call sites.
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
        }
        // The launch intent's index wins over autoPlayPending; with AutoPlayTrack 2, track 2 plays
        // and both markers are cleared so refreshList will not play it again.
        if (autoPlayTrackIndex >= 0)
        {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Done after the playlist handover because getShuffleMode and getRepeatMode may fall back to
      // the playlist's or the service's modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName comp)
    {
      // Only the flag is cleared; audioService keeps its last reference, which onDestroy later
      // drops.
      serviceBound = false;
    }
  };

  /**
   * Receives the cache service, picks its cache files and starts a sync once the service is there.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName comp, IBinder binder)
    {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

      cacheServiceBound = true;

      // The shared cache file is selected first; this screen's own file is then passed to
      // mergeAndDelete.
      cacheService.selectCache("audio_cache.dat");

      cacheService.mergeAndDelete("Audio524048_cache.dat");
      // CacheSyncTask does nothing while cacheService is null, so a sync started earlier by
      // refreshList has to be repeated here.
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName comp)
    {
      cacheServiceBound = false;
      // cacheManager is dropped when the cache service disconnects.
      cacheManager = null;
    }
  };

  /**
   * Each tick flips the current time's visibility; starting from blinkVisible false, the first
   * tick hides the time and the second shows it. It is started when playback pauses and stopped by
   * resetBlink and onDestroy.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Moves the seek bar and current time once a second while the service plays; the loop ends when
   * the service stops playing or when onStop has cleared seekBar or audioService is null.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService == null)
      {
        return;
      }
      if (seekBar == null)
      {
        return;
      }

      int progress = audioService.getCurrentPosition();
      // -1 means the service has no position; the bar takes -1 as given and the label shows
      // "0:00".
      if (progress != -1)
      {
        seekBar.setProgress(progress);
        setCurrentTime(TimeFormatter.format(progress));
      }
      else
      {
        seekBar.setProgress(progress);
        setCurrentTime("0:00");
      }

      if (audioService.isPlaying())
      {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  /**
   * Returns "audio_event": the lower-cased "Audio" plus the suffix.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio524048_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent screens are read from a string array resource, not fixed in code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Negative positions, such as a row the adapter no longer holds, are ignored before anything
   * plays.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position < 0)
    {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * False when either side is missing; otherwise the Playlist decides whether the service's list
   * is this one.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * With no saved value the default name SEQUENTIAL is parsed, so the result is null only when
   * getPrefs returns null; Enum.valueOf throws IllegalArgumentException for a stored name that is
   * not a constant.
   */
  private Playlist.ShuffleMode loadShufflePref()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    if (prefs != null)
    {
      String modeName = Playlist.ShuffleMode.SEQUENTIAL.name();
      String savedName = prefs.getString("PLAYLIST_MODE", modeName);
      mode = Playlist.ShuffleMode.valueOf(savedName);
    }

    return mode;
  }

  /**
   * Each entry carries the row index as its item id and the action as its group id, which
   * onContextItemSelected switches on; invalid indexes get no menu entries.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
  {
    if (playlist != null && playlist.isValidIndex(itemIndex))
    {
      AudioItem audioItem = playlist.getItem(itemIndex);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);

        // Group 6 (track info) is offered only when the row has an item, while the other entries
        // still appear under the generic header.
        menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching setRingtone, which refuses a ringtone
      // without it.
      if (showRingtoneMenu && hasTelephony())
      {
        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationMenu)
      {
        menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmMenu)
      {
        menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareMenu)
      {
        menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * A null address gives false; any other gives true unless it equals lastBadUrl. With lastBadUrl
   * null, every non-null address counts as new.
   */
  private boolean isNewUrl(String url)
  {
    if(url != null)
    {
      return (!url.equals(lastBadUrl));
    }

    return false;
  }

  /**
   * Fills in the track info for the item, with the stream metadata if there is any, and shows the
   * track info dialog.
   */
  private void showTrackInfo(final AudioItem item, final LoadedPlaylist loadedPlaylist)
  {
    // Cleared before posting, so the lookup counts as finished even though the dialog is built
    // later on the main looper.
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null)
    {
      // Dialogs are removed and shown from the handler's looper, whichever thread delivered the
      // result.
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Dismisses progress dialog 3 before info dialog 2 is shown.
          removeDialog(3);

          // The shared empty value is compared by identity; it and null both mean no stream
          // metadata.
          if ((loadedPlaylist != null) && (loadedPlaylist != LoadedPlaylist.empty()))
          {
            String newline = System.getProperty("line.separator");

            // For item title "Radio" and stream song "Song", the title becomes "Radio", two
            // platform line separators, then "Song".
            if (loadedPlaylist.getSongTitle().length() > 0)
            {
              trackInfoTitle = item.title + newline + newline + loadedPlaylist.getSongTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }

            // A non-zero streamStatus selects the online text; listener counts and bitrate then
            // follow, one per line.
            trackInfoShoutcast = getString(loadedPlaylist.streamStatus != 0
              ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += newline;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners,
              loadedPlaylist.currentListeners, loadedPlaylist.uniqueListeners);
            trackInfoShoutcast += newline;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, loadedPlaylist.peakListeners);
            trackInfoShoutcast += newline;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, loadedPlaylist.maxListeners);
            trackInfoShoutcast += newline;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, loadedPlaylist.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Stream metadata carries no tags, so these are emptied and onPrepareDialog hides the
          // artist, album and year sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // onPrepareDialog copies the fields into the views, so they must all be set before this
          // call.
          showDialog(2);

          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * Shows the stream info found for the item, as long as the item's info is still pending.
   */
  void handleTrackInfoResult(AudioItem item, LoadedPlaylist loadedPlaylist)
  {
    // Results for an item that is no longer pending, for example after the progress dialog was
    // cancelled, are dropped.
    if (pendingTrackInfoItem != null && pendingTrackInfoItem.equals(item))
    {
      // Clearing lastBadUrl makes isNewUrl true for the next request, so a later info request for
      // a stream runs a new lookup.
      lastBadUrl = null;
      showTrackInfo(item, loadedPlaylist);
    }
  }

  // The lookup has ended: its task is let go.
  void clearTrackInfoTask()
  {
    trackInfoTask = null;
  }

  /**
   * Called before a new info dialog so it opens scrolled to the top.
   */
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }

  // The lookup is over: no item waits for its info any more.
  void clearPendingItem()
  {
    pendingTrackInfoItem = null;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The row index travels as the item id; -1 means the entry did not come from the track menu.
    int itemIndex = item.getItemId();
    if (itemIndex == -1)
    {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId())
    {
      // Groups 1 to 3 share one path: with write-settings access the storage step runs at once,
      // otherwise the user is first sent to grant it, and onActivityResult picks up the same type
      // and index.
      case 1:
        if(showRingtoneMenu)
        {
          if(canWriteSettings())
          {
            ensureStoragePermission(1, itemIndex);
          }
          else
          {
            requestWriteSettingsPermission(1, itemIndex);
          }
        }
        break;

      case 2:
        if(showNotificationMenu)
        {
          if(canWriteSettings())
          {
            ensureStoragePermission(2, itemIndex);
          }
          else
          {
            requestWriteSettingsPermission(2, itemIndex);
          }
        }
        break;

      case 3:
        if(showAlarmMenu)
        {
          if(canWriteSettings())
          {
            ensureStoragePermission(3, itemIndex);
          }
          else
          {
            requestWriteSettingsPermission(3, itemIndex);
          }
        }
        break;

      // describeItem already wraps its text in listening_to; only an empty description falls back
      // to the app's name.
      case 4:
        if (showShareMenu)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem selected = playlist.getItem(itemIndex);
            if (selected != null)
            {
              String postText = Audio524048.this.describeItem(selected);
              if (postText.length() == 0)
              {
                postText = getString(R.string.listening_to,
                  AppNameResolver.getName(Audio524048.this, appNameId));
              }

              // Create the intent.
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, postText);
            }
            else
            {
              Toast.makeText(Audio524048.this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(Audio524048.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;

      // Only the item is recorded here; the progress dialog's onPrepareDialog starts the lookup
      // for it.
      case 6:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null)
          {
            pendingTrackInfoItem = audioItem;

            showDialog(3);
          }
        }
        break;

      // Download and then play: a PendingIntent for the player's PLAY action with this track,
      // player type, playlist id, manager prefix and title is handed to the cache service to fire
      // once the download ends.
      case 11:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Each PendingIntent gets its own request code from RequestCodes.next, because
            // PendingIntents that differ only in extras would otherwise be matched as the same
            // one.
            int requestCode = RequestCodes.next();
            Playlist currentList = playlist;
            String trackTitle = audioItem.title;

            Intent autoPlayIntent =
              new Intent("com.mivorio.dev546104.app964280.audio.action.PLAY", null, this, AudioService.class);
            autoPlayIntent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", itemIndex);
            autoPlayIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);

            // Make sure autoplay has the id of the current list.
            if (currentList != null)
            {
              autoPlayIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_ID", currentList.id);
            }

            autoPlayIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_MANAGER_PREFIX",
              Audio524048_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty())
            {
              autoPlayIntent.putExtra("com.mivorio.dev546104.app964280.extra.TITLE", trackTitle);
            }

            // A nested PendingIntent asks the playlist manager to load this screen's playlist
            // file, so the player can obtain the list the track index refers to.
            Intent loadIntent = Audio524048_PlaylistManager
              .createLoadIntent(this, "Audio524048_playlist.json");
            PendingIntent loadPlaylistIntent = PendingIntent
              .getService(this, RequestCodes.next(), loadIntent, 0);
            autoPlayIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_LOAD_INTENT",
              loadPlaylistIntent);

            PendingIntent autoPlayPendingIntent = PendingIntent
              .getService(this, requestCode, autoPlayIntent, 0);

            if (autoPlayPendingIntent != null)
            {
              // A bound service is called directly; otherwise the same request goes out as a start
              // command carrying the source address and the autoplay PendingIntent.
              if (cacheService != null)
              {
                cacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
              }
              else
              {
                // Download the track and play it when it is done.
                Intent downloadIntent =
                  new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY_INTENT",
                  autoPlayPendingIntent);

                startService(downloadIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                .show();
            }
          }
        }
        break;

      // Download without autoplay, for downloadable tracks that are not live streams, through the
      // bound service or a start command.
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            if (cacheService == null)
            {
              Intent intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", false);
              startService(intent);
            }
            else
            {
              cacheService.download(audioItem.uri);
            }
          }
        }
        break;

      // Cancelling needs the bound service; without it the choice is consumed and nothing happens.
      case 13:
        if (playlist != null && cacheService != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null)
          {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case 14:
      case 15:
        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause only acts when the service plays this playlist and the chosen row is its current
      // track; the resume position is cleared and the pause goes out as a service command.
      case 16:
        if (audioService != null)
        {
          if (playlist != null)
          {
            boolean usingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(itemIndex);
            if (usingMyPlaylist)
            {
              audioService.resumePosition = 0;
              audioService.setAutoPlay(false);

              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass());
              startService(pauseIntent);
            }
          }
        }
        break;

      // Stop uses the same check as pause: this playlist in the service and the chosen row
      // current.
      case 17:
        if (audioService != null)
        {
          if (playlist != null)
          {
            boolean usingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrentIndex(itemIndex);
            if (usingMyPlaylist)
            {
              audioService.resumePosition = 0;
              audioService.setAutoPlay(false);

              Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                audioService.getClass());
              startService(stopIntent);
            }
          }
        }
        break;

      // Start over: for the current track the player seeks to 0 and the stored progress is zeroed;
      // for any other row only the stored progress is zeroed, which needs the cache service. Rows
      // redraw only if something was reset.
      case 18:
        if (audioService != null && playlist != null)
        {
          boolean positionReset = false;
          boolean usingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.isCurrentIndex(itemIndex);
          if (usingMyPlaylist)
          {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (cacheService != null)
            {
              cacheService
                .setItemProgress(playlist.getUri(itemIndex), 0);
            }

            positionReset = true;
          }
          else if (cacheService != null)
          {
            cacheService
              .setItemProgress(playlist.getUri(itemIndex), 0);
            positionReset = true;
          }

          if (positionReset)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Deletes the cached copy through the bound service, or through a DELETE start command when
      // it is not bound.
      case 19:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(itemIndex);
          if (audioItem != null)
          {
            if (cacheService == null)
            {
              // We didn't successfully bind with the cache service.
              Intent intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            else
            {
              cacheService.deleteCachedFile(audioItem.uri);
            }
          }
        }
        break;

      // Groups this menu does not create go to the base class.
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio524048_activity_title);

    // The stub is replaced by the music controls layout; NO_ID lets the inflated root keep the id
    // it has in its own layout.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);

      // This actually triggers the inflation of the layout.
      View view = viewStub.inflate();
      if (view == null)
      {
        viewStub.setVisibility(View.GONE);
      }
    }

    // The play and pause fields may already be set; updateControls later toggles their visibility.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }

    // The rest of the screen reads recyclerView.getAdapter() without a null check on the view, so
    // the layout must contain this id.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1)
    {
      appNameId = AppNameResolver.resolveId(this);
    }

    // True when a lookup was in progress at save time; with showingTrackInfo it makes the playlist
    // load use a zero maximum age.
    boolean gotTrackInfoItem = false;
    if (savedInstanceState != null)
    {
      // Keys here mirror onSaveInstanceState; a missing boolean reads false and a missing string
      // null.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      gotTrackInfoItem = pendingTrackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        // Puts the saved title back into the title view and statusText.
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Check for auto-play tracks
    Intent launcherIntent = getIntent();
    // Only a first launch reads the autoplay track; a recreated screen has a saved state and skips
    // it.
    if (launcherIntent != null && savedInstanceState == null)
    {
      // -1 means no autoplay track. The index is consumed by onServiceConnected or refreshList,
      // whichever has both the service and the playlist first, so a recreated screen skips it.
      autoPlayTrackIndex = launcherIntent.getIntExtra("AutoPlayTrack", -1);
      launcherIntent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // While the manager is idle, an expandable playlist is requested from it and arrives by
    // broadcast; a fixed one is built here from the four parallel resource arrays and shown at
    // once.
    if (!Audio524048_PlaylistManager.isLoading(this))
    {
      playlistExpandable =
        Playlist.isExpandable(this, R.array.Audio524048_track_types, R.array.Audio524048_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;

        // Use the saved playlist when the track info state is being restored.
        long timeout =
          (!showingTrackInfo && !gotTrackInfoItem) ? 86400000L : 0L;
        loadPlaylist(timeout);
      }
      else
      {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The same key and id are used by expandPlaylist, so both ways of building give playlists
        // with the same identity.
        playlistBuilder.key = "Audio524048/playlist_10";

        playlistBuilder =
          playlistBuilder.addTracks(this, R.array.Audio524048_track_files, R.array.Audio524048_track_titles,
            R.array.Audio524048_track_descriptions, R.array.Audio524048_track_types);
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        playlistBuilder.id = this.getClass().getName();
        playlist = playlistBuilder.build();
        Audio524048.this.refreshList();

      }
    }
    else
    {
      // When the manager is already loading, the load's broadcast supplies the playlist; only a
      // fresh start decides the refresh action here, since recreation restored it.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio524048_track_types,
          R.array.Audio524048_track_files);

        // There might be a pending load.
        needRefreshAction = playlistExpandable;
      }

      // A running expansion shows the spinner; if the menu is not built yet, progressWhenReady
      // defers it.
      if (Audio524048_PlaylistManager.isExpanding(this))
      {
        startRefreshSpinner();
      }
    }

    // Make sure the activity volume is changed when we're not playing music.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout);

    // Detect display rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null)
    {
      displayRotation = display.getRotation();
    }

    // -1 asks applyColorTheme to take the icon colors from the toolbar theme.
    applyColorTheme(-1);
  }

  /**
   * Builds the two dialogs this screen manages: 2, the info view kept in trackInfoView for
   * onPrepareDialog and onSaveInstanceState, and 3, a spinner whose cancel ends the lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog d;
    switch (id)
    {
      default:
        d = super.onCreateDialog(id);
        break;

      case 2:
        LayoutInflater trackInfoLay = LayoutInflater.from(this);
        trackInfoView = trackInfoLay.inflate(R.layout.audio_track_info, null);
        Dialog trackInfoDlg = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        })
          .create();
        d = trackInfoDlg;
        break;

      case 3:
        ProgressDialog dlg = new ProgressDialog(this);
        d = dlg;
        dlg.setMessage(getString(R.string.getting_track_info));
        dlg.setIndeterminate(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            // Cancelling acts only while a lookup task exists; cancel(true) also interrupts it,
            // and pending item and dialog are dropped.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              removeDialog(3);
            }
          }
        });
        break;
    }

    return (d);
  }

  /**
   * Share is shown as an action or removed; the refresh item stays only when needRefreshAction is
   * set, and a spinner requested earlier through progressWhenReady is started now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh action is conditional.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
      {
        startRefreshSpinner();
      }
    }
    else
    {
      // Else remove it.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout);
  }

  @Override
  public void onDestroy()
  {
    // If we are still getting the track info, we should cancel it.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    // The blink would go on ticking on the main looper, holding the screen.
    blinkTask.stop();
    // Late callbacks such as progressUpdater then see null and stop.
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      // This screen has no jump to the current track; the entry only shows a notice.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The scroll position is saved before the playlist is rebuilt, so refreshList can restore it
      // once PLAYLIST_EXPANDED arrives.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
      case R.id.repeat_mode_off:
      case R.id.repeat_mode_single:
        // Repeat needs a playlist, while shuffle is applied and stored even without one.
        if (playlist != null)
        {
          int id = item.getItemId();
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          switch (id)
          {
            case R.id.repeat_mode_single:
              mode = Playlist.RepeatMode.ONE_TRACK;
              break;
            case R.id.repeat_mode_all:
              mode = Playlist.RepeatMode.ALL_TRACKS;
              break;
            case R.id.repeat_mode_off:
              mode = Playlist.RepeatMode.OFF;
              break;
          }

          setRepeatMode(mode, null);
          handled = true;
        }
        break;

      case R.id.shuffle_mode_off:
      case R.id.shuffle_mode_on:
        {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
          switch (item.getItemId())
          {
            case R.id.shuffle_mode_on:
              mode = Playlist.ShuffleMode.SHUFFLE;
              break;
            case R.id.shuffle_mode_off:
              mode = Playlist.ShuffleMode.SEQUENTIAL;
              break;
          }

          setShuffleMode(mode, null);
        }
        break;

      // When the service has a track, its now-playing text is shared, whichever playlist it comes
      // from; for a remote item the item's address follows after a space.
      case R.id.share:
        String postText = "";

        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            postText = getString(R.string.listening_to, title);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.isRemote())
          {
            if (postText.length() > 0)
            {
              postText += " ";
            }
            postText += audioItem.uri;
          }
        }
        else
        {
          // Without a service track, the current row of this playlist is described instead, if one
          // is set.
          if ((playlist != null) && (playlist.getCurrentIndex() != -1))
          {
            AudioItem audioItem = playlist.getCurrentItem();
            postText = describeItem(audioItem);
          }
        }

        if (postText.length() == 0)
        {
          postText = getString(R.string.listening_to,
            AppNameResolver.getName(Audio524048.this, appNameId));
        }

        // Create the intent.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, postText);
        startActivity(intent);

        handled = true;
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
    }

    // Only ids this switch handled return true; the rest go to the base class.
    if (!handled)
    {
      return super.onOptionsItemSelected(item);
    }

    return true;
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // The first fully visible row and the playlist state are written before the screen leaves the
    // foreground.
    saveScrollPosition();

    retainingInstance = false;
  }

  /**
   * For dialog 2, each section is shown only when its text is non-empty; for dialog 3, the lookup
   * suited to the pending item is started.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog d)
  {
    super.onPrepareDialog(id, d);

    switch (id)
    {
      case 2:
        // Preparation needs both the flag and the view inflated in onCreateDialog.
        if (showingTrackInfo && (trackInfoView != null))
        {
          TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (title != null)
          {
            // An empty or null title falls back to the track_has_no_title text.
            title
              .setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

          // Heading, line and text of a section are shown or hidden together; the album, year,
          // stream and description sections repeat this pattern.
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artist != null)
            {
              artist.setText(trackInfoArtist);
              artist.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null)
            {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null)
            {
              artistLine.setVisibility(View.GONE);
            }
            if (artist != null)
            {
              artist.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (album != null)
            {
              album.setText(trackInfoAlbum);
              album.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null)
            {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null)
            {
              albumLine.setVisibility(View.GONE);
            }
            if (album != null)
            {
              album.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (year != null)
            {
              year.setText(trackInfoYear);
              year.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null)
            {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null)
            {
              yearLine.setVisibility(View.GONE);
            }
            if (year != null)
            {
              year.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcast != null)
            {
              shoutcast.setText(trackInfoShoutcast);
              shoutcast.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null)
            {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null)
            {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcast != null)
            {
              shoutcast.setVisibility(View.GONE);
            }
          }

          View descHeading = trackInfoView.findViewById(R.id.description_heading);
          View descLine = trackInfoView.findViewById(R.id.description_line);
          TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (descHeading != null)
            {
              descHeading.setVisibility(View.VISIBLE);
            }
            if (descLine != null)
            {
              descLine.setVisibility(View.VISIBLE);
            }
            if (description != null)
            {
              description.setText(trackInfoDescription);
              description.setVisibility(View.VISIBLE);
              // The saved scroll is posted so it runs after the dialog's views are laid out; it is
              // only applied when a description is shown.
              final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (descHeading != null)
            {
              descHeading.setVisibility(View.GONE);
            }
            if (descLine != null)
            {
              descLine.setVisibility(View.GONE);
            }
            if (description != null)
            {
              description.setVisibility(View.GONE);
            }
          }
        }
        break;

      case 3:
        final AudioItem item = pendingTrackInfoItem;

        // If the AudioItem has been set to null, just bail now.
        if (item == null)
        {
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                removeDialog(3);
              }
            });
          }

          return;
        }

        // A live stream runs a stream metadata lookup unless its address equals lastBadUrl, in
        // which case the dialog opens at once with empty metadata.
        if (item.type.isLiveStream())
        {
          if (isNewUrl(item.uri))
          {
            pendingTrackInfoItem = item;

            // The task gets three callbacks: one for found metadata, one for none, and one that
            // removes the spinner and shows an error.
            ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoResultListener(this, item),
              new TrackInfoEmptyRunnable(this, item), new TrackInfoErrorRunnable(this));
            trackInfoTask = task;
            task.execute(item.uri);
          }
          else
          {
            showTrackInfo(item, LoadedPlaylist.empty());
          }
        }
        else
        {
          // Files and assets use tag lookups, both reporting through TrackInfoLoadedCallback.
          pendingTrackInfoItem = item;

          // For files and assets the tags found fill the dialog; without tags it shows the item's
          // own title and description.
          final TrackInfoCallback cacheInfoCallback = new TrackInfoLoadedCallback(this, item);
          final Runnable fallback = new TrackInfoEmptyRunnable(this, item),
            failure = new TrackInfoErrorRunnable(this);

          if (item.isAsset())
          {
            final AssetInfoTask task = new AssetInfoTask(cacheInfoCallback, fallback, failure);
            trackInfoTask = task;

            try
            {
              String fileName = item.uri;
              String folder = playlist.folder;

              // If the track has a folder, tack the folder onto the file name.
              if (folder != null && !"".equals(folder))
              {
                // With folder "music" and uri "a.mp3" the asset opened is "music/a.mp3"; an empty
                // folder leaves the uri as the name.
                fileName = folder + "/" + fileName;
              }

              task
                .execute(new AssetFileDescriptor[]
                {
                getAssets().openFd(fileName)
                });
            }
            catch (IOException e)
            {
              // When the asset cannot be opened, the lookup is abandoned: task and pending item
              // are cleared and the spinner is removed through the handler.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              if (handler != null)
              {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    removeDialog(3);
                  }
                });
              }
            }
          }
          else
          {
            // Other items are looked up by their uri through the cache info task.
            final CacheInfoTask task = new CacheInfoTask(cacheInfoCallback, fallback, failure);
            trackInfoTask = task;
            task.execute(item.uri);
          }
        }
        break;
    }
  }

  /**
   * Checks the submenu entry that matches the current shuffle and repeat modes each time the menu
   * is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleModeMain = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMain != null)
    {
      SubMenu shuffleMenu = shuffleModeMain.getSubMenu();
      if (shuffleMenu != null)
      {
        Playlist.ShuffleMode mode = getShuffleMode();

        // SEQUENTIAL checks "off"; any other mode checks "on".
        int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = shuffleMenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatModeMain = menu.findItem(R.id.repeat_mode);
    if (repeatModeMain != null)
    {
      SubMenu repeatMenu = repeatModeMain.getSubMenu();
      if (repeatMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();

        int id = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = repeatMenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The request codes are the permission types that ensureStoragePermission passed in; a grant
   * sets the sound for the remembered row, and the pending request is cleared after any result.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        // Permission was granted, so write the ringtone.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        // Permission was granted, so write the notification sound.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        // Permission was granted, so write the alarm sound.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    permissionType = -1;
    permissionItemIndex = -1;
  }

  /**
   * Only an expandable playlist is refreshed: EXPANDED status rebuilds it, SAVED reloads the file
   * if under 24 hours old, and any other status leaves it.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdHelper.refresh();

      PlaylistStatus status = Audio524048_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L); // Maximum age set to 24 hours.
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set when the framework retains state over a configuration change; onPause sets it false
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys here match those read in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The dialog's scroll is read only while it is showing; otherwise the last stored value is
    // saved.
    if (showingTrackInfo && (trackInfoView != null))
    {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    // Progress wheel state.
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    // Whether or not the playlist can be loaded with an intent.
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Each start binds both services once and registers each receiver only when its field is null;
   * onStop clears the fields, so every start registers exactly once.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    // Make sure to recheck this every time we start.
    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent serviceIntent = new Intent("com.mivorio.dev546104.app964280.audio.action.START", null, this,
        AudioService.class);
      // The bind intent carries the START action and player type 0, as the play intents do.
      serviceIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound while the screen is started; its connection opens the caches.
    if (!cacheServiceBound)
    {
      // Unlike the player bind, the flag takes bindService's result, so a failed bind leaves it
      // false and the next start tries again.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev546104.app964280.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev546104.app964280.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev546104.app964280.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
        "com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    if (cacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app964280.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheServiceReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheServiceReceiver, filter);
    }

    // Draws the controls from whatever is known now; onServiceConnected repeats it once the player
    // is there.
    refreshPlaybackUi();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding it.
    if(playlistExpandable && (!Audio524048_PlaylistManager.isSavingOrExpanding(this)))
    {
      savePlaylist();
    }

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound || serviceBindRequested)
    {
      // Unbinding also covers a bind that was requested but not yet connected, since every
      // bindService call is paired with one unbindService.
      unbindService(playerConnection);

      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound)
    {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

    if(audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if(setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if(playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    if(cacheServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheServiceReceiver);
      cacheServiceReceiver = null;
    }

    // Clearing seekBar ends the progressUpdater loop; clearing trackTitleView makes the next
    // refreshPlaybackUi look the view up again and rewrite the title.
    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  /**
   * -1 means no swatch, so the controls keep their background; the text color still goes to
   * applyColorTheme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyColorTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }

    int id = view.getId();
    // Play hands this playlist to the service and starts the current index, or index 0 when there
    // is no playlist.
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
        startService(playIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // When the service plays this playlist it moves; otherwise only the local current index
      // moves and the rows redraw.
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Each tap toggles between SEQUENTIAL and SHUFFLE and shows a short toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Each tap steps OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
      switch (getRepeatMode())
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Empty or null messages are ignored; otherwise the single Toast's text is replaced and shown.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 takes the icon color from the toolbar theme when it resolves, keeping the old color if it
   * does not; any other value is used as is. The inactive color is then derived from the theme, or
   * equals iconColor without one.
   */
  private void applyColorTheme(int textColor)
  {
    if (textColor == -1)
    {
      int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        iconColor =
          ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
      }
    }
    else
    {
      iconColor = textColor;
    }

    inactiveIconColor = iconColor;
    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
      // updateShuffleIcon and updateRepeatIcon use it for SEQUENTIAL and OFF, and iconColor for
      // the on states.
      inactiveIconColor =
        ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, toolbarThemeId), iconColor);
    }

    // Play/pause and other buttons on the playlist page.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(iconColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(iconColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start inactive; the update methods then color them by mode.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(iconColor);
    }
  }

  /**
   * This tries to get the storage permission, if necessary, and then calls setRingtone.
   * @param permissionType The type of set ringtone request (1 ringtone, 2 notification, 3 alarm)
   * @param index The index of the selected track
   */
  private void ensureStoragePermission(final int permissionType, final int index)
  {
    this.permissionType = permissionType;
    permissionItemIndex = index;

    int haveStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if(haveStoragePermission != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String alertMessage = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the type, which onRequestPermissionsResult maps back to a
                // ringtone kind.
                ActivityCompat.requestPermissions(Audio524048.this,
                    new String[]
                      {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                      },
                    Audio524048.this.permissionType);
                break;

              // Declining or dismissing in any other way clears the pending request, so a later
              // result cannot act on it.
              case DialogInterface.BUTTON_NEGATIVE:
                Audio524048.this.permissionType = -1;
                permissionItemIndex = -1;
                break;

              default:
                Audio524048.this.permissionType = -1;
                permissionItemIndex = -1;
                break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            Audio524048.this.permissionType = -1;
            permissionItemIndex = -1;
          }
        };

        showPermissionDialog(alertMessage, clickListener, cancelListener);
      }
      else
      {
        ActivityCompat.requestPermissions(this,
            new String[]
              { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType);
      }
    }
    else
    {
      // The app already has WRITE_EXTERNAL_STORAGE permission, so try to set the ringtone.
      switch (permissionType)
      {
        case 1:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      this.permissionType = -1;
      permissionItemIndex = -1;
    }
  }

  /**
   * Show a permission dialog.
   *
   * @param alertMessage The message to show
   * @param clickListener Handles the dialog buttons
   * @param cancelListener Handles when the dialog is cancelled
   */
  private void showPermissionDialog(String alertMessage, final DialogInterface.OnClickListener clickListener,
    DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(alertMessage)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * Show a dialog to request permission to write settings. WRITE_SETTINGS is granted by the user in
   * a settings activity, and onActivityResult is called on return.
   *
   * @param permissionType The type of set ringtone request
   * @param index The index of the selected track
   */
  private void requestWriteSettingsPermission(int permissionType, int index)
  {
    this.permissionType = permissionType;
    permissionItemIndex = index;

    String alertMessage = getString(R.string.write_settings_permission_request);

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri opens the screen for this app only.
            intent.setData(Uri.parse("package:com.mivorio.dev546104.app964280"));
            startActivityForResult(intent, RQ_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
            // Ignore request.
            Audio524048.this.permissionType = -1;
            permissionItemIndex = -1;
            break;

          default:
            Audio524048.this.permissionType = -1;
            permissionItemIndex = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        Audio524048.this.permissionType = -1;
        permissionItemIndex = -1;
      }
    };

    showPermissionDialog(alertMessage, clickListener, cancelListener);
  }

  /**
   * After the write-settings screen, the storage step runs only if access is now granted and a
   * request is still pending; a denial clears the request.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch(requestCode)
    {
      case RQ_WRITE_SETTINGS:
       if(canWriteSettings())
       {
         if(permissionType != -1 && permissionItemIndex != -1)
         {
           // Try to set the ringtone.
           ensureStoragePermission(permissionType, permissionItemIndex);
         }
       }
       else
       {
         // Write Settings permission denied.
         permissionType = -1;
         permissionItemIndex = -1;
       }
       break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks the appropriate permission to write settings
   *
   * @return Whether the app has permission to write settings
   */
  private boolean canWriteSettings()
  {
    boolean canWrite;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      canWrite = Settings.System.canWrite(this);
    }
    else
    {
      canWrite = true;
    }

    return canWrite;
  }

  /**
   * Check if device has telephony
   *
   * @return <code>true</code> if it can use telephony features
   */
  private boolean hasTelephony()
  {
    boolean hasTelephony;

    TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    if(manager != null)
    {
      hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    else
    {
      hasTelephony = true;
    }

    return hasTelephony;
  }

  /**
   * Helper method to check if external storage is mounted
   *
   * @return true if external storage is mounted
   */
  private static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * With the refresh item present its action view is expanded at once; otherwise progressWhenReady
   * asks onCreateOptionsMenu to do it.
   */
  private void startRefreshSpinner()
  {
    boolean needsShow = true;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      needsShow = false;
    }
    else
    {
      needsShow = true;
    }

    progressWhenReady = needsShow;
  }

  /**
   * Also clears progressWhenReady, so a later menu build does not start the spinner.
   */
  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * The seek bar is looked up again on each call; it is enabled only while the service plays this
   * playlist, and then it gets the duration, position, times, title and a touch listener.
   */
  private void refreshPlaybackUi()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingThisPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is overwritten only when no view is cached, no text is stored, or it shows
          // the no_track text, so other status text is kept.
          if (trackTitleView == null || statusText == null
            || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // -1 means the service has no position, so the bar goes to 0 and both labels show
          // "0:00".
          int position = audioService.getCurrentPosition();
          String streamPosition = "0:00";
          if (position != -1)
          {
            seekBar.setProgress(position);
            streamPosition = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
          }

          setCurrentTime(streamPosition);

          int totalTime = audioService.getDuration();
          streamPosition = "0:00";
          if (totalTime != -1)
          {
            streamPosition = TimeFormatter.format(totalTime);
          }
          setTotalTime(streamPosition);

          // The once-a-second updater is started only while playing; a pause leaves the bar where
          // it is.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else
        {
          // Clear position.
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
          {
            // Only touches seek, and only within this playlist; the time label follows the thumb
            // either way.
            if (fromTouch && audioService != null)
            {
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }

              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updateControls(audioService.isPlaying());
      }
      else
      {
        // Another playlist or no service: the controls reset, the blink stops, and rows are
        // redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updateControls(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        resetBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  // Ask the playlist manager to load the saved playlist.
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.action.LOAD", null, this,
      Audio524048_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME",
      "Audio524048_playlist.json");
    intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.action.SAVE", null,
      this, Audio524048_PlaylistManager.class);

    intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME",
      "Audio524048_playlist.json");
    // The playlist goes to the manager through its static holder, which must be set before the
    // SAVE command is sent.
    Audio524048_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * Sends the manager an empty playlist with this screen's key, id and modes, plus the four
   * resource arrays to fill it from; the manager saves the result and reports PLAYLIST_EXPANDED.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio524048_PlaylistManager.class);

    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.key = "Audio524048/playlist_10";

    playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    playlistBuilder.shuffleMode = getShuffleMode();
    playlistBuilder.repeatMode = getRepeatMode();
    playlistBuilder.id = this.getClass().getName();

    Audio524048_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

    intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio524048_track_files);
    intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio524048_track_titles);
    intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio524048_track_descriptions);
    intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio524048_track_types);
    intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME",
      "Audio524048_playlist.json");
    intent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshSpinner();
  }

  /**
   * Creates the adapter on first use with this screen as click and menu listener, restores the
   * scroll, starts a cache sync, and consumes any pending autoplay once service and playlist both
   * exist.
   */
  private void refreshList()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_list_row_audio524048));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();
    startCacheSync();

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrackIndex >= 0)
      {
        boolean usingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||: autoplay runs when the service is stopped, or paused on
        // another playlist; a pause on this one keeps its track.
        if (audioService.isStopped() || audioService.isPaused() && !usingMyPlaylist)
        {
          playTrack(autoPlayTrackIndex);
        }
        // The launch index is cleared even when nothing played, so it is used at most once.
        autoPlayTrackIndex = -1;
      }
      else
      {
        if (!autoPlayPending)
        {
          return;
        }
        boolean usingMyPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !usingMyPlaylist)
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Both the adapter's item and the service are needed; without a binding yet, the play intent is
   * also bound so onServiceConnected refreshes the controls.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
    if (audioItem != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoPlay(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Clearing the cached view makes refreshPlaybackUi rewrite the title with the new track.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      refreshPlaybackUi();
    }
  }

  // Gives the service the new playlist, keeping its current track if the lists match.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // If the service holds another playlist nothing changes; if it holds an outdated copy of this
    // one, the new list gets the service's current track, found by its index or else by item and
    // then by uri.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.getLock();
        if (!servicePlaylist.matches(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }

          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1
            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null)
            {
              // Example: the service is on an item at index 3 of its old copy that sits at index 5
              // of the new one, so the new list's current index becomes 5.
              currentIndex = newPlaylist.indexOf(serviceItem);
              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }

          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The service's state is copied either way, so the saved playerState matches it.
        newPlaylist.playerState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  // Brings the cache records of the rows in line with the files and the player (CacheSyncTask).
  private void startCacheSync()
  {
    // Cancelling the previous task keeps only the newest sync able to redraw the rows.
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
    }
    cacheTask = new CacheSyncTask();
    cacheTask.activity = this;
    cacheTask.execute();
  }

  /**
   * True only with the service bound, a non-empty name, and a file at the service's path for it.
   */
  private boolean cachedFileExists(String localName)
  {
    return cacheService != null && localName != null && localName.length() > 0
      && new File(cacheService.getFilePath(localName)).exists();
  }

  /**
   * The local list is shuffled for SHUFFLE; the service's list is shuffled only when its order
   * differs from ours, so a shared instance is not shuffled twice. The mode is committed to
   * preferences.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
      {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * The mode goes to the service and the playlist, the icon is updated, and the name is committed
   * to preferences.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    updateRepeatIcon(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * The stored preference comes first; it defaults to OFF when prefs exist, so the playlist and
   * service fallbacks apply only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = loadRepeatPref();
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = loadShufflePref();
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * As with shuffle, a missing value reads OFF, and an unknown stored name makes valueOf throw.
   */
  private Playlist.RepeatMode loadRepeatPref()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null)
    {
      String modeName = Playlist.RepeatMode.OFF.name();
      String savedName = prefs.getString("REPEAT_MODE", modeName);
      mode = Playlist.RepeatMode.valueOf(savedName);
    }

    return mode;
  }

  /**
   * SEQUENTIAL sets the plain shuffle icon in the inactive color; SHUFFLE keeps the current icon
   * and uses iconColor.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveIconColor;
          break;

        case SHUFFLE:
          color = iconColor;
          break;

        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF uses the plain repeat icon in the inactive color; ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain one, both ending with iconColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      int color;
      switch (mode)
      {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveIconColor;
          break;

        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = iconColor;
          break;

        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = iconColor;
          break;

        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Reads the activity's own preferences file, where saveScrollPosition stored the row; with none
   * stored it scrolls to row 0.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      // NO_POSITION, when no row is fully visible, is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (index == RecyclerView.NO_POSITION)
      {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);

          // The player state name and current index are stored next to the row index.
          if (playlist != null)
          {
            // Store the state of the playlist.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * A named file separate from getPreferences, holding the shuffle and repeat modes.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev546104.app964280.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Example: title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)". A
   * remote item also gets its uri appended after a space. Without a title, the uri alone is used.
   * Any text is wrapped in the listening_to text; an item with neither gives an empty result.
   */
  private String describeItem(AudioItem item)
  {
    String description = "";

    if (item != null)
    {
      if (item.title != null && item.title.length() > 0)
      {
        description = item.title;

        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasArtist || hasAlbum || hasYear)
        {
          description += " (";
          if (hasArtist)
          {
            description += artist;

            if (hasAlbum)
            {
              description += ", " + album;
            }
            if (hasYear)
            {
              description += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            // Without an artist, album "B" and year "1999" give "Song (B, 1999)".
            description += album;
            if (hasYear)
            {
              description += ", " + year;
            }
          }
          else if (hasYear)
          {
            description += year;
          }
          description += ")";
        }

        if (item.isRemote())
        {
          if (description.length() > 0)
          {
            description += " ";
          }
          description += item.uri;
        }
      }
      else if ((item.uri != null) && (item.uri.length() > 0))
      {
        description = item.uri;
      }
    }

    return description.length() > 0 ? getString(R.string.listening_to, description) : "";
  }

  /**
   * Needs both the task and the view; stopping mid-blink could leave the time hidden, so it is
   * forced visible.
   */
  private void resetBlink()
  {
    if (blinkTask != null && currentTimeView != null)
    {
      blinkTask.stop();

      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The view is looked up on first use and cached.
   */
  private void setCurrentTime(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * statusText is updated even when the view is missing, so saved state still holds the text.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Playing counts only for this playlist; play and pause swap visibility so just one shows.
   */
  private void updateControls(boolean playing)
  {
    boolean isPlaying = false;
    if (playing)
    {
      isPlaying = isPlayingThisPlaylist();
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Refuses live streams, a ringtone without telephony, a missing item or playlist, and unmounted
   * storage, each with a toast; otherwise SetRingtoneService gets the item, the playlist folder
   * and the type.
   */
  private void setRingtone(int index, int audioStreamType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }

        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String message =
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(audioStreamType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
          // A ringtone can only be set on a phone.
          else if (!hasTelephony() && audioStreamType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_TYPE", audioStreamType);

            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String message = getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeLabel(audioStreamType));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Throws for any type other than alarm, notification or ringtone; every caller passes one of
   * these three.
   */
  private String getRingtoneTypeLabel(int audioStreamType)
  {
    int resId = 0;

    switch (audioStreamType)
    {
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
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(audioStreamType));
    }

    return getString(resId);
  }

  /**
   * Receives the set-ringtone service's outcome broadcasts, registered in onStart.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if("com.mivorio.dev546104.app964280.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * Reacts to the manager: loaded or expanded playlists replace this one with the current modes,
   * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before the playlist is replaced: false with no service or when the service
        // holds another playlist, true when it holds none or this one.
        boolean needToSetPlaylist = true;
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          needToSetPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio524048_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The service's copy is synced first, then the rows redraw; a direct handover follows
          // only when needToSetPlaylist was true.
          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // The loaded playlist is written back at once, so the file carries the modes just
          // applied.
          savePlaylist();

          if (needToSetPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }

          refreshPlaybackUi();

          if (audioService != null)
          {
            if (isPlayingThisPlaylist())
            {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
              {
                if (blinkTask != null)
                {
                  blinkTask.start();
                }
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action))
      {
        // No usable saved file, so the playlist is rebuilt from the resources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action))
      {
        boolean needToSetPlaylist = true;
        if (audioService == null
          || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          needToSetPlaylist = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist expandedPlaylist = Audio524048_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (needToSetPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }

        stopRefreshSpinner();
      }
      else if ("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action))
      {
      }
      else if ("com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString =
          intent.getStringExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // The status name must be a PlaylistStatus constant, or valueOf throws.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_EXPANDING:
              stopRefreshSpinner();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String status = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.STATUS");
      // Playback states come from this screen's own sync, which redraws the rows itself and
      // would only run again on them.
      if (status != null && CacheItem.CacheState.valueOf(status).isPlayback())
      {
        return;
      }
      // A cache record changed or the index was loaded: the rows show the states, and the
      // sync resumes queued downloads.
      startCacheSync();

      // The rows redraw right away with the new records, before the sync ends.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Every broadcast is ignored unless the service plays this playlist; state changes then update
   * controls, blink and title, and sync the cache records.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
      {
        return;
      }

      if ("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.STATE");
        intent.getIntExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);

        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
          // A full refresh also restarts the once-a-second progress loop.
          case Playing:
            refreshPlaybackUi();
            updateControls(true);
            resetBlink();
            break;

          // Pausing shows the play button and makes the current time blink.
          case Paused:
            updateControls(false);
            if (blinkTask != null)
            {
              blinkTask.start();
            }
            break;

          // The bar and time reset; a title other than the no_track text is emptied.
          case Stopped:
            if (seekBar == null)
            {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");

            updateControls(false);
            resetBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          // The service's now-playing text becomes the title and the pause button shows while the
          // track loads.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updateControls(true);
            resetBlink();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          default:
            break;
        }
        // Every state change resyncs the cache records so the rows show the new playing, paused or
        // stopped state.
        startCacheSync();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED".equals(action))
      {
        // Update the SeekBar and the current time.
        if (seekBar != null)
        {
          // The extra defaults to 0 when absent, moving the bar to the start.
          int progress = intent.getIntExtra("com.mivorio.dev546104.app964280.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.format(progress));
        }
      }
      else if ("com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String title = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.NOW_PLAYING_TEXT");
        // Empty or missing text shows the no_track text.
        if (title == null || title.length() == 0)
        {
          title = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
        {
          // Keep a status message other than the no track text while stopped.
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            title = "";
          }
        }
        setTrackTitle(title);
      }
      else if ("com.mivorio.dev546104.app964280.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev546104.app964280.broadcast.ERROR".equals(action))
      {
        // A service error message replaces the track title.
        String message = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Runs off the main thread over the playlist: clears or sets the downloaded flag from the file
   * on disk, resumes queued downloads when auto download is on, marks stale playing rows stopped,
   * and records the current track's state. activity must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Audio524048 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean playlistChanged = false;

      if (currentPlaylist != null && activity.cacheService != null)
      {
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean cacheForOffline = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          boolean usingMyPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, the comparison item is AudioItem.empty(), and the
          // state write below also requires usingMyPlaylist.
          AudioItem audioItem = usingMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = activity.playlist.size();
          for (int f = 0; (f < trackCount) && (!isCancelled()); f++)
          {
            AudioItem item = activity.playlist.getItem(f);
            if (item != null)
            {
              String fromUrl = item.uri;
              boolean isCurrentTrack = item.isSameAs(audioItem);

              if (activity.cacheService.isDownloaded(fromUrl))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUrl);

                // A record flagged as cached whose file is gone, or with caching disabled, loses
                // the flag.
                if (cacheItem.cached)
                {
                  if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
                  {
                    // The cached file is gone, so it should not show as downloaded.
                    activity.cacheService.setItemFlag(fromUrl, false);
                    playlistChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setItemFlag(fromUrl, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(fromUrl, CacheItem.CacheState.NONE);
                  }
                  playlistChanged = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // A queued track is downloaded only with auto download on, and never for live
                // streams.
                if (cacheForOffline && (state == CacheItem.CacheState.QUEUED))
                {
                  if (item.isDownloadable() && (!item.type.isLiveStream()))
                  {
                    activity.cacheService.download(item.uri);
                  }
                }
                // Only the current track of this playlist may be shown as playing.
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                  && (!usingMyPlaylist || !isCurrentTrack))
                {
                  activity.cacheService.setItemStatus(fromUrl, CacheItem.CacheState.STOPPED);
                  playlistChanged = true;
                }
              }

              // The current track gets STREAMING or PLAYING while playing, PAUSED while paused; in
              // any other state its record is left as is.
              if (usingMyPlaylist && isCurrentTrack)
              {
                CacheItem.CacheState state;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    state = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    state = CacheItem.CacheState.PLAYING;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  state = CacheItem.CacheState.PAUSED;
                }
                else
                {
                  continue;
                }

                activity.cacheService.setItemStatus(fromUrl, state);
                playlistChanged = true;
              }
            }
          }
        }
        else
        {
          int trackCount = activity.playlist.size();
          for (int f = 0; (f < trackCount) && (!isCancelled()); f++)
          {
            AudioItem item = activity.playlist.getItem(f);
            if (item != null)
            {
              String fromUrl = item.uri;

              if (activity.cacheService.isDownloaded(fromUrl))
              {
                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUrl);

                if (cacheItem.cached)
                {
                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                  {
                    continue;
                  }

                  // The cached file is gone, so it should not show as downloaded.
                  activity.cacheService.setItemFlag(fromUrl, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }

                  if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setItemFlag(fromUrl, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(fromUrl, CacheItem.CacheState.NONE);
                  }
                }
                playlistChanged = true;
              }
            }
          }
        }
      }

      return playlistChanged;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * A cancelled task leaves the rows alone; otherwise they redraw only if a record changed.
     */
    @Override
    protected final void onPostExecute(Object object)
    {
      Boolean playlistChanged = (Boolean) object;

      if (!isCancelled())
      {
        if (playlistChanged && activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

/**
 * Handles a tag lookup for a file or asset: removes the spinner, ends the task, fills the dialog
 * fields from the tags or with empty text, and shows info dialog 2 scrolled to the top.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio524048 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio524048 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(3);
		
		activity.clearTrackInfoTask();
		
		// The title comes from the item, not from the tags.
		activity.trackInfoTitle = item.title;
		
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// Tag results have no stream metadata, so that section is hidden.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearPendingItem();
		
		activity.showDialog(2);
	}
}

/**
 * Handles a failed lookup: the spinner is removed and an error toast is shown.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio524048 activity;
	
	TrackInfoErrorRunnable(final Audio524048 activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
