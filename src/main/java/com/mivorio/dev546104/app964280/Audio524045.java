/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives three services: a bound
 * AudioService for playback, an AudioCacheService for downloads, and a playlist manager service
 * that loads, expands and saves the list. onCreate either builds the playlist at once from
 * resource arrays or asks the manager for it. The manager's result comes back as a local broadcast
 * to PlaylistManagerReceiver, which adopts the playlist and hands it to the player service.
 * onStart binds both services and registers four receivers, and onStop saves the list and undoes
 * each binding and registration, so the two must stay paired. Player widgets follow the service
 * through refreshPlayerUi, a once-a-second progress runnable and state broadcasts, while
 * CacheSyncTask reconciles each row's cache record on a background thread. Shuffle and repeat
 * modes are stored in shared preferences, and the stored values win over those held by the
 * playlist or the service.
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
 * Acts as the click listener for the player buttons and as both callbacks of PlaylistAdapter, so
 * row taps and row context menus come back here with the row's index.
 */
public class Audio524045 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so every instance of this screen asks the same checker; isParentReachable is its
	 * only user here.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it through AppNameResolver, and it names the app
	 * in share text when no track text is available.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * Together with pendingTrackIndex this carries a ringtone, notification or alarm request
	 * across the permission dialogs and the system settings page; -1 in either means nothing is
	 * pending, and every path that ends a request resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Mirrors the last text given to setTrackTitle, even when the title view is missing; it is
	 * saved across recreation and compared with R.string.no_track to decide whether a stopped
	 * track's title gets cleared.
	 */
	private String statusText;

	/**
	 * Made once by showToast and reused, with only its text replaced, so a new message updates the
	 * one toast instead of stacking another.
	 */
	private Toast toast = null;

	/**
	 * Inflated when the track info dialog is created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private AudioService audioService;
	private AudioCacheService cacheService;

	private Playlist playlist;
	/**
	 * Both colors are replaced by applyThemeColor; activeColor tints controls that are in use,
	 * inactiveColor tints shuffle and repeat when they are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Set only when the player connection reports connected, whereas bindRequestedFlag is set as
	 * soon as bindService is called; onStart checks both so it never binds twice, and onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the return of bindService and is set again on connection, so onStop unbinds the cache
	 * connection only when a bind went through.
	 */
	private boolean cacheBound;
	private boolean bindRequestedFlag = false;
	/**
	 * At most one sync runs at a time, because syncCache cancels this task before it starts a new
	 * one.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * True when the playlist comes from the manager service, loaded from its saved file or
	 * expanded from resources, rather than built in onCreate; it decides whether onStop saves the
	 * list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped on every blink tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioCacheManager cacheManager;
	/**
	 * Null until the options menu is built, and kept null when the refresh item is removed;
	 * startRefreshAnimation then defers through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation was requested before the menu item existed;
	 * onCreateOptionsMenu starts the animation once it has the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	private boolean retainingConfig;

	private int displayRotation = -1;
	/**
	 * Both autoplay requests wait until the playlist and the player service are present, and are
	 * consumed either when the service connects or in refreshPlaylistView, whichever first finds
	 * both; -1 and false mean no request.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	// track info dialog variables
	boolean showingTrackInfo;
	/**
	 * Vertical offset of the info dialog's scroll view; captured in onSaveInstanceState while the
	 * dialog is up and reapplied in onPrepareDialog, and zeroed whenever new track info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The dialog texts below are filled by showTrackInfo, TrackInfoLoadedCallback or the
	 * asset-failure path, and restored from the saved bundle; onPrepareDialog hides each section
	 * whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info lookup is in progress; set by the context menu before the progress
	 * dialog opens, read by onPrepareDialog to start the lookup, and saved so a recreated screen
	 * knows a lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, so the progress dialog's cancel and onDestroy can stop it; the result
	 * paths set it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A stream uri whose status page could not be read; isNewUrl refuses it, so no new lookup is
	 * started for it. It is volatile so a write from any thread is seen by the main thread, and it
	 * survives recreation through the saved bundle.
	 */
	volatile String lastBadUrl;

	// widgets populated from the audio_main.xml
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Blinks the current-time text while playback is paused; the Paused state starts it and
	 * stopBlinking stops it and leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {

			// The view is found lazily by setCurrentTimeText, so a tick before that finds nothing
			// to blink.
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Receives the player service; on connection it fills the widgets, reconciles the playlist the
	 * service holds with ours, and runs any pending autoplay request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			// The service instance is taken from the binder's reference, and every later use
			// checks audioService for null.
			Audio524045.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef
					.get();

			serviceBound = true;

			// Widgets are refreshed before the playlist is reconciled, so they reflect whatever
			// the service was already playing.
			refreshPlayerUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				switch (audioService.getPlaybackState()) {

				// A service that is already paused on our playlist shows the blinking time at
				// once, just as a Paused broadcast would.
				case Paused:
					if (blinkTimer != null)
						blinkTimer.start();
					break;

				default:
					break;
				}
			}

			// we might have downloaded a new playlist while waiting for the
			// service to load -- check whether we need to update.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// When the service already plays this playlist, its instance is adopted and
					// given to the adapter, so the rows show the service's current index and state
					// rather than a stale copy.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;

						// As everywhere this screen hands a playlist over, the resume position and
						// auto-play are cleared before anything new is started.
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
							playlistAdapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, is given ours so that play and
					// skip actions have a list to work on.
					audioService.setPlaylist(playlist);

					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				}

				// auto-start playback if requested
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// Icons are set through getShuffleMode and getRepeatMode, which prefer the saved
			// preferences over the playlist and service values.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference, and the null checks
			// elsewhere still see it.
			serviceBound = false;
		}
	};

	/**
	 * Receives the cache service; once connected it picks the cache file and starts a sync, so the
	 * rows pick up their cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef
					.get();
			cacheBound = true;
			// selectCache runs first so the merge and the sync that follow work on the chosen
			// cache; the file names are passed as they stand.
			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio524045_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// cacheService itself is not cleared here; only the bound flag and the manager
			// reference are.
			cacheManager = null;
		}
	};

	/**
	 * Moves the seek bar and time text from the service's position and re-posts itself on the seek
	 * bar every 1000 ms while the service reports playing; the chain ends when playback stops,
	 * when the service is missing, or when onStop drops seekBar, and refreshPlayerUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService == null)
				return;
			if (seekBar == null) {
				return;
			}

			// now update the time and seek bar
			int position = audioService.getCurrentPosition();
			// -1 means the service has no position; ProgressBar clamps the -1 progress to its
			// minimum and the text shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				String time = TimeFormatter.format(position);
				setCurrentTimeText(time);
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			// if we are still playing, update again in a second
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Builds the now-playing line. With a title, any present album, artist and year follow in
	 * parentheses in that order, separated by commas. Title Intro, artist Band, year 1999 and no
	 * album give "Intro (Band, 1999)". A remote item gets its uri appended after a space. Without
	 * a title the uri alone is used. Any text is wrapped in R.string.listening_to; an item with
	 * neither title nor uri, or a null item, gives an empty result.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlb = album != null && album.length() > 0;
				boolean hasArt = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlaying = title;
				if (hasAlb || hasArt || hasYear) {
					nowPlaying += " (";
					if (hasAlb) {
						nowPlaying += album;
						if (hasArt) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArt) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Records the request first, so the rationale dialog's callbacks and
	 * onRequestPermissionsResult can find the index. Without the storage permission it shows the
	 * rationale or asks directly, passing the type as the request code; with the permission it
	 * sets the sound at once and clears the pending pair.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {

		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// a permission request is needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// explain why we need the permission
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:

									// user agrees to grant the permission
									ActivityCompat.requestPermissions(Audio524045.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionType);
									break;

								// The positive and negative buttons share this listener, so any
								// button other than positive is a refusal and drops the pending
								// request.
								default:

									// user cancels
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							// Dismissing with back or by touching outside drops the request the
							// same way as the negative button.
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {

				// request the permission
				ActivityCompat.requestPermissions(Audio524045.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {

			// permission granted -- set the sound
			switch (type) {

			case PERMISSION_SAVE_AS_RINGTONE:
				setItemAsSound(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
				break;

			case PERMISSION_SAVE_AS_NOTIFICATION_SOUND:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case PERMISSION_SAVE_AS_ALARM_SOUND:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved list from its json file, accepting a file no
	 * older than maxPlaylistAge milliseconds; the answer arrives later as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate passes ONE_DAY, or 0 while track
	 * info was showing or being fetched, and onRestart passes ONE_DAY.
	 */
	private void loadPlaylist(long maxPlaylistAge) {

		Intent playlistManagerIntent = new Intent(
				"com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.action.LOAD", null,
				this, Audio524045_PlaylistManager.class);
		playlistManagerIntent.putExtra(
				"com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", "Audio524045_playlist.json");
		playlistManagerIntent.putExtra(
				"com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(playlistManagerIntent);
	}

	/**
	 * Ends a stream lookup by filling the dialog fields and swapping the progress dialog for the
	 * info dialog; the work is posted to the main-thread handler so the dialog calls run on the UI
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final LoadedPlaylist result) {

		// Cleared before the post, so a state save in between records no running lookup and the
		// screen does not start the fetch again.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {

			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);

					String shoutcastInfo = "";

					// A null result or the empty result leaves the station text blank and uses the
					// item title alone.
					if (result != null && result != LoadedPlaylist.empty()) {

						String separator = System.getProperty("line.separator");
						// With a song title the dialog title puts it after a blank line, e.g. item
						// title Radio and song Tune give Radio, two line separators, then Tune.
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title
								+ separator + separator + result.getSongTitle() : item.title;

						// The station block has five lines: online or offline from a nonzero
						// streamStatus, current and unique listeners, peak, maximum, and bitrate,
						// joined by the platform line separator.
						StringBuilder sb = new StringBuilder();

						// status
						sb.append(getString(result.streamStatus != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline));

						// listeners
						sb.append(separator);
						sb.append(getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners));

						// peak
						sb.append(separator);
						sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));

						// maximum
						sb.append(separator);
						sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));

						// bitrate
						sb.append(separator);
						sb.append(getString(R.string.metadata_bitrate, result.bitrate));

						shoutcastInfo = sb.toString();
					} else {

						// use the item title as the title
						trackInfoTitle = item.title;
					}

					// Stream results carry no album, artist or year, so those sections are blanked
					// and onPrepareDialog hides them.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoShoutcast = shoutcastInfo;
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewUrl(item.uri);
				}
			});
		}
	}

	// the lookup is over, so its task is let go
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	// the new values are shown from the top
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	// a later onSaveInstanceState records no fetch, so a recreated screen starts none
	void clearPendingItem() {
		pendingItem = null;
	}

	/**
	 * Our playlist is reshuffled on every switch to SHUFFLE. The service's playlist is reshuffled
	 * only when we have no playlist or hasSameOrder reports a different order from ours.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toast) {

		// update playlist
		if (playlist != null) {
			// The mode is stored on both playlists, but the service copy is reshuffled only as the
			// comment above states, so both can end up in the same order.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// update now-playing playlist
		Playlist selectedList = null;
		if (audioService != null)
			selectedList = audioService.getPlaylist();
		if (selectedList != null) {
			selectedList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !selectedList.hasSameOrder(playlist) : true))
				selectedList.shuffle();
		}

		updateShuffleIcon(shuffleMode);

		// Persisted so getShuffleMode, which reads the preferences first, returns this mode after
		// restarts; commit writes synchronously.
		SharedPreferences settings = getAudioPrefs();
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(PREF_IS_SHUFFLING, shuffleMode.name());
				settingsEditor.commit();
			}
		}

		// Menu selections pass null and so show no toast; only the shuffle button passes text.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only recolors it active; SEQUENTIAL and any other
	 * mode restore the shuffle drawable in the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIcon
						.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and to our playlist, updates the icon, and stores the mode
	 * under PREF_REPEAT_MODE so getRepeatMode returns it first.
	 */
	private void setRepeatMode(Playlist.RepeatMode r, final String toast) {

		if (audioService != null)
			audioService.setRepeatMode(r);
		if (playlist != null)
			playlist.repeatMode = r;

		updateRepeatIcon(r);

		SharedPreferences settings = getAudioPrefs();
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(PREF_REPEAT_MODE, r.name());
				settingsEditor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat drawable in the inactive color; ONE_TRACK
	 * switches to the repeat-one drawable and ALL_TRACKS to the plain one, both in the active
	 * color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode r) {

		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (r) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIcon
						.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIcon
						.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Both buttons report to the same click listener, which tells them apart by the which
	 * argument; back and touch-outside go to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows the pause button only while playing and the service holds our playlist, and the play
	 * button otherwise, so exactly one of them is visible when both exist; the buttons are looked
	 * up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean shouldPlay = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (shouldPlay)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (shouldPlay)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Rejects null and the remembered bad uri; while lastBadUrl is null every non-null uri counts
	 * as new.
	 */
	private boolean isNewUrl(String url) {

		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Stores the request, then offers to open the system page for modifying system settings for
	 * this package. The result returns through onActivityResult under
	 * MY_PERMISSION_REQUEST_WRITE_SETTINGS, which checks again and continues with the storage
	 * permission step.
	 */
	private void requestWriteSettingsPermission(int type, int index) {

		pendingPermissionType = type;
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:

							// user asks to manage write settings
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// pass the package to the Settings page
							intent.setData(Uri.parse("package:"
									+ Audio524045.class.getPackage().getName()));
							startActivityForResult(intent,
									MY_PERMISSION_REQUEST_WRITE_SETTINGS);
							break;

						default:

							// user cancels
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Null or empty messages are ignored, and the single toast is created on first use.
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
	 * -1 asks for the icon color of the toolbar theme, and any other value is used as the active
	 * color directly. The inactive color starts equal to it and is derived from the toolbar theme
	 * when one resolves; the play, pause, skip and time widgets then take the active color and the
	 * shuffle and repeat icons the inactive one.
	 */
	private void applyThemeColor(int themeColor) {

		// When -1 is passed and no toolbar theme resolves, activeColor keeps whatever value it
		// held before.
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this,
						toolbarTheme));
			}
		} else
			activeColor = themeColor;

		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveIconColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		android.widget.ImageView imageView = (android.widget.ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (android.widget.ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		imageView = (android.widget.ImageView) findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (android.widget.ImageView) findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (android.widget.ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and, for a ringtone, that the device has a phone. Each
	 * failure shows a long toast and stops; otherwise SetRingtoneService gets the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setItemAsSound(int trackNumber, int sound) {

		if (!isExternalStorageMounted()) {

			// cannot set the sound without external storage
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(sound)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem selectedItem = null;
		if (playlist.isValidIndex(trackNumber))
			selectedItem = playlist.getItem(trackNumber);
		if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		boolean isRemote = false;
		isRemote = selectedItem.type.isLiveStream();

		if (isRemote) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(sound)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		// if the device has no phone and is setting the ringtone, show an
		// error
		if (!isOnCellular() && sound == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_ITEM", selectedItem);
		intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_TYPE", sound);
		startService(intent);
	}

	private void setTotalTimeText(String secStr) {

		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(secStr);
	}

	/**
	 * Moves our playlist to the index, looks the item up through the adapter, then hands the
	 * playlist to the service and sends a play intent carrying the index. Nothing is sent when the
	 * adapter has no item at that index or the service is not yet connected, though our playlist's
	 * index has already moved.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? ((PlaylistAdapter) adapter)
				.getItem(index) : null;
		if (audioItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);

			// call the player service to start the new track
			Intent intent = new Intent(audioService.getPlayAction(), null,
					Audio524045.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropping the view reference makes refreshPlayerUi rewrite the title from the
			// service's now-playing text, since it does so whenever trackTitleView is null.
			trackTitleView = null;

			if (!serviceBound) {

				// The service was not yet bound -- bind to it.
				bindRequestedFlag = true;
				// The same play intent is used to bind, and bindRequestedFlag makes onStop unbind
				// even if the connection never completes.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else
				refreshPlayerUi();
		}
	}

	private void setCurrentTimeText(String secStr) {

		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(secStr);
	}

	/**
	 * Lowercases the word and appends the suffix, giving audio_event.
	 */
	private static String getEventName() {

		return "Audio".toLowerCase()
				+ "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException, and setItemAsSound only passes those three.
	 */
	private String getSoundTypeName(int sound) {

		int res = 0;
		switch (sound) {
		case RingtoneManager.TYPE_RINGTONE:
			res = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			res = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			res = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + sound);
		}

		return getString(res);
	}

	/**
	 * statusText is updated before the view lookup, so the text is remembered even when the music
	 * controls were not inflated.
	 */
	private void setTrackTitle(String title) {

		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keeps the share item as an action with its icon when sharing is enabled and removes it
	 * otherwise. The refresh item stays only when needRefreshAction is set, and an animation
	 * deferred by startRefreshAnimation starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// always show the "share" menu item as an action
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles stop, refresh, share, the shuffle and repeat choices and goto-current-track;
	 * anything left unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						Audio524045.this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// Refresh saves the list position first, so the rebuilt list reopens at the same row,
			// and then asks the manager to expand the playlist again.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.share:
			// get the title of the current track (if playing) or the track that
			// would be played on start
			String nowPlaying = "";
			// Share text prefers the service's now-playing text when it has a track, dropping it
			// when it equals the no-track string, and appends the uri of a remote item. Without a
			// service track it formats our playlist's current item, and with nothing at all it
			// names the app.
			if (audioService != null && audioService.hasTrack()) {
				nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, nowPlaying);
				} else {
					nowPlaying = "";
				}

				// append the track uri for remote items
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				nowPlaying = formatNowPlaying(currentItem);
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						AppNameResolver.getName(this, appNameId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat choices are handled only when a playlist exists; otherwise the selection goes
			// to the superclass.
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

		default:
			// leave handled false
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes before the menu
	 * opens; ONE_TRACK maps to the single entry, ALL_TRACKS to the all entry, and anything else to
	 * off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem repeatMenu = menu.findItem(R.id.shuffle_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				MenuItem mi = subMenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (mi != null)
					mi.setChecked(true);
			}
		}

		repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					break;
				}

				MenuItem mi = subMenu.findItem(itemId);
				if (mi != null)
					mi.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Coming back from the system settings page, a granted right resumes the stored request
	 * through the storage permission step; a refusal drops the stored request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case MY_PERMISSION_REQUEST_WRITE_SETTINGS:

			// return from WRITE_SETTINGS permission request. See if permission
			// was granted or canceled
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionType,
							pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stops the running track info lookup and drops references that tie this instance to pending
	 * work before the superclass tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		// the blink would go on ticking on the main looper, holding the screen
		blinkTimer.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the first fully visible row so restoreListPosition can return to it when the list is
	 * rebuilt.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reverses onStart: the list is saved if expandable and the manager is idle, the cache sync is
	 * cancelled, both services are unbound, all four receivers are unregistered, and the cached
	 * widget references are dropped so the next start finds them again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// update the saved playlist before backgrounding
		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding, so a save from here does not run
			// alongside its own.
			if (!Audio524045_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		// unhook the cache syncer
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// The player connection is unbound even when only requested, because bindService
		// registered it at the call; the flags are cleared so onStart binds again.
		if (serviceBound || bindRequestedFlag) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequestedFlag = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropping seekBar also stops the progress runnable at its next tick, since it returns
		// when seekBar is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Binds the player and cache services and registers the receivers for player, ringtone,
	 * playlist manager and cache broadcasts, each only if not already done, then shows the current
	 * player state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Guarded by both flags, so a bind still in progress is not repeated.
		if (!serviceBound && !bindRequestedFlag) {
			bindRequestedFlag = true;

			Intent intent = new Intent("com.mivorio.dev546104.app964280.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);

			// bind to the audio service
			bindService(intent, playerConnection, android.content.Context.BIND_AUTO_CREATE);
		}

		// bind to the cache service; the cache syncer starts once it is connected
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Each receiver field is null exactly when it is unregistered, because onStop clears it
		// after unregistering; that keeps registration single.
		if (audioServiceReceiver == null) {

			// register for audio receiver
			IntentFilter i = new IntentFilter(
					"com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED");
			i.addAction("com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED");
			i.addAction("com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED");
			i.addAction("com.mivorio.dev546104.app964280.broadcast.TRACK_CHANGED");
			i.addAction("com.mivorio.dev546104.app964280.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, i);
		}

		if (ringtoneReceiver == null) {

			// register for ringtone receiver
			IntentFilter i = new IntentFilter(
					"com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET");
			i.addAction("com.mivorio.dev546104.app964280.SetRingtoneService.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, i);
		}

		if (playlistReceiver == null) {

			// register for playlist manager broadcasts
			IntentFilter i = new IntentFilter(
					"com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.broadcast.PLAYLIST_LOADED");
			i.addAction("com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			i.addAction("com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addAction("com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			i.addAction("com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, i);
		}

		if (cacheReceiver == null) {

			// register for cache service broadcasts
			IntentFilter i = new IntentFilter("com.mivorio.dev546104.app964280.AudioCache.broadcast.STATUS_CHANGE");
			i.addAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.LOADED");
			i.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, i);
		}

		// Until the service connects this shows the no-track state; the connection callback
		// refreshes again.
		refreshPlayerUi();
	}

	/**
	 * For an expandable list, reads the manager's last status: EXPANDED leads to a fresh expansion
	 * and SAVED to a reload accepting a file up to one day old; any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdHelper.refresh();

			PlaylistStatus status = Audio524045_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}

	/**
	 * A swatch of -1 leaves the control bar background as it is; the text color goes to
	 * applyThemeColor, where -1 means derive from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			toolbarColor = swatch;

			// set the music control bar to match the toolbar
			LinearLayout musicControls = (LinearLayout) this
					.findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(textColor);
	}

	/**
	 * Request codes equal the three save types, so a granted result sets the pending track as that
	 * sound; an empty result array means the request was cancelled. Unknown codes go to the
	 * superclass, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case PERMISSION_SAVE_AS_RINGTONE:

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setItemAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case PERMISSION_SAVE_AS_NOTIFICATION_SOUND:

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setItemAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case PERMISSION_SAVE_AS_ALARM_SOUND:

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setItemAsSound(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the dialog texts and flags under fixed keys that onCreate reads back; the scroll
	 * offset is taken from the live dialog only while it is showing, and the pending item is
	 * written only while a lookup runs.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Dialog 2 is the track info dialog built on a freshly inflated view, and dialog 3 an
	 * indeterminate progress dialog shown during a lookup; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 2:

			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog2, int which) {
									// Both OK and cancel clear the flag, so a later save does not
									// record the dialog as open.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog2) {
									showingTrackInfo = false;
								}
							}).create();
			break;

		case 3:

			// progress dialog for track info
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next showDialog builds it afresh; with no task running, the dialog just closes.
				@Override
				public void onCancel(DialogInterface dialog2) {

					// cancel the track info task and remove the dialog
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progress;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * For dialog 2 it fills the title, falling back to the no-title string, and shows each of the
	 * artist, album, year, station and description sections only when its text is non-empty. For
	 * dialog 3 it starts the lookup for pendingItem, or closes the dialog when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			if (showingTrackInfo && trackInfoView != null) {

				// show the title or a default
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null)
					titleText
							.setText(trackInfoTitle != null
									&& trackInfoTitle.length() > 0 ? trackInfoTitle
									: getString(R.string.track_has_no_title));

				// conditionally show the artist heading, line and text
				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// conditionally show the album heading, line and text
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// conditionally show the year heading, line and text
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// conditionally show the shoutcast heading, line and text
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// conditionally show the description heading, line and text
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved offset is applied only when a description is shown, and the
						// scroll is posted so it runs after the text just set has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {

			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				// Live streams get station data, assets are read through an asset file descriptor,
				// and every other item is looked up by uri; every branch ends by showing dialog 2
				// through its callbacks.
				if (item.type.isLiveStream()) {

					// A live stream's station data is fetched only when isNewUrl accepts its uri
					// (non-null and not lastBadUrl). Otherwise the dialog opens without it.
					if (isNewUrl(item.uri)) {
						pendingItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastResultListener(this, item),
								new TrackInfoFallbackRunnable(this, item), new TrackInfoErrorRunnable(this));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(item.uri);
					} else {
						// A refused uri skips the network lookup and opens the dialog at once with
						// the empty result, i.e. the title and description alone.
						showTrackInfo(item, LoadedPlaylist.empty());
					}
				} else {

					final TrackInfoCallback receiver = new TrackInfoLoadedCallback(this, item);
					final Runnable fallback = new TrackInfoFallbackRunnable(this, item), failure = new TrackInfoErrorRunnable(this);

					pendingItem = item;
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(receiver, fallback, failure);
						trackInfoTask = assetTask;
						try {
							String assetName = item.uri;
							String folder = playlist.folder;
							// An asset in a folder is opened under folder/uri, e.g. folder tracks
							// and uri a.mp3 give tracks/a.mp3; a null or empty folder uses the uri
							// alone.
							if (folder != null
									&& !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetName);
							assetTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						CacheInfoTask cacheInfoTask = new CacheInfoTask(receiver, fallback, failure);
						trackInfoTask = cacheInfoTask;
						cacheInfoTask.execute(item.uri);
					}
				}
			} else {

				// With no pending item, as after the lookup finished or was cancelled, the
				// progress dialog is closed; the removal is posted, to run after the current
				// showDialog call completes.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Every context action is chosen by group id and finds its track by the index carried as the
	 * item id; handled actions return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateTrackContextMenu, not a resource id. -1 goes to
		// the superclass.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

		case CONTEXT_MENU_SHOW_TRACK_INFO:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;

		case CONTEXT_MENU_SET_AS_RINGTONE:
			if (ringtoneMenuEnabled) {
				// Setting a sound is a chain: the right to modify system settings first, through
				// the settings page if missing, then the storage permission, then setItemAsSound.
				if (canWriteSettings()) {
					setSoundWithPermission(PERMISSION_SAVE_AS_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(
							PERMISSION_SAVE_AS_RINGTONE, index);
				}
			}
			break;

		case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(
							PERMISSION_SAVE_AS_NOTIFICATION_SOUND, index);
				} else {
					requestWriteSettingsPermission(
							PERMISSION_SAVE_AS_NOTIFICATION_SOUND, index);
				}
			}
			break;

		case CONTEXT_MENU_SET_AS_ALARM_SOUND:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermission(PERMISSION_SAVE_AS_ALARM_SOUND, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_SAVE_AS_ALARM_SOUND,
							index);
				}
			}
			break;

		case CONTEXT_MENU_SHARE_TRACK:
			if (shareMenuEnabled) {

				Intent intent = null;
				if (playlist != null) {
					AudioItem playingItem = playlist.getItem(index);

					if (playingItem != null) {
						String nowPlaying = formatNowPlaying(playingItem);
						if (nowPlaying.length() == 0) {
							nowPlaying = getString(R.string.listening_to,
									AppNameResolver.getName(this, appNameId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null)
					startActivity(intent);
			}
			break;

		// Builds a pending intent that makes the audio service play the track once the download
		// finishes, carrying the playlist id, the manager's action prefix, the title and a second
		// pending intent that reloads the saved playlist. A bound cache service starts the
		// download directly; otherwise a DOWNLOAD intent carries the same autoplay intent.
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(index);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					// Each pending intent takes its own request code from RequestCodes, so it is
					// not matched with an earlier one whose extras differ.
					int requestCode = RequestCodes.next();
					Playlist sourcePlaylist = playlist;
					String title = ai.title;

					// intent that plays the track once the download has finished
					Intent playIntent = new Intent("com.mivorio.dev546104.app964280.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
					if (sourcePlaylist != null) {
						playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_ID",
								sourcePlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_MANAGER_PREFIX",
							Audio524045_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev546104.app964280.extra.TITLE", title);
					}
					Intent loadIntent = Audio524045_PlaylistManager.createLoadIntent(this,
							"Audio524045_playlist.json");
					playIntent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
							playIntent, 0);
					if (playPendingIntent != null) {
						if (cacheService != null) {
							cacheService.startDownload(ai.uri, false, true, playPendingIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", ai.uri);
							intent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case CONTEXT_MENU_DOWNLOAD_TRACK:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(index);
				if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
					// A bound cache service downloads directly; otherwise a DOWNLOAD intent
					// without autoplay starts the service.
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI",
								ai.uri);
						intent.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.download(ai.uri);
					}
				}
			}
			break;

		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			if (playlist != null && cacheService != null) {
				AudioItem ai = playlist.getItem(index);
				if (ai != null) {
					cacheService.cancelDownload(ai.uri);
				}
			}
			break;

		case CONTEXT_MENU_PLAY_TRACK:
		case CONTEXT_MENU_PLAY_STREAM:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the service plays our playlist and the row is its current
		// track; the resume position and auto-play are cleared first.
		case CONTEXT_MENU_PAUSE_TRACK:
			if (audioService != null) {
				if (playlist != null) {

					boolean isOurTrack = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (isOurTrack ? playlist.isCurrentIndex(index) : false) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null, Audio524045.this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

		case CONTEXT_MENU_STOP_TRACK:
			if (audioService != null) {
				if (playlist != null) {

					boolean isOurTrack = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (isOurTrack ? playlist.isCurrentIndex(index) : false) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null, Audio524045.this, audioService.getClass());
						startService(intent);
					}
				}
			}
			break;

		case CONTEXT_MENU_RESET_TRACK_POSITION:
			if (audioService != null) {
				if (playlist != null) {

					// check to see whether the item is currently being played
					boolean hasChanged = false;
					boolean isOurTrack = playlist
							.isSamePlaylist(audioService.getPlaylist());
					// The current track is rewound in the service and its stored progress zeroed;
					// any other track only has its stored progress zeroed, which needs the bound
					// cache service, and the rows are redrawn only when something changed.
					if (isOurTrack ? playlist.isCurrentIndex(index) : false) {

						// rewind the current track
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						hasChanged = true;
					} else {

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
							hasChanged = true;
						}
					}

					// notify the adapter so the whole view is refreshed
					if (hasChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

		case CONTEXT_MENU_DELETE_CACHED_TRACK:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(index);
				if (ai != null) {
					Intent intent;
					if (cacheService == null) {
						intent = new Intent("com.mivorio.dev546104.app964280.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", ai.uri);
					} else {
						// With the service bound the file is deleted directly, and break skips the
						// DELETE intent below.
						cacheService.deleteCachedFile(ai.uri);
						break;
					}
					startService(intent);
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative indexes are ignored; any other index plays that row.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is the action and its item id is the row index, which
	 * onContextItemSelected reads back. The ringtone entry appears only on a device with a phone,
	 * and nothing is added for an invalid index.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, index, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && isOnCellular())
			menu.add(CONTEXT_MENU_SET_AS_RINGTONE, index, 0,
					R.string.audio_context_menu_ringtone);

		if (notificationMenuEnabled)
			menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, index, 0,
					R.string.audio_context_menu_notification_sound);

		if (alarmMenuEnabled)
			menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, index, 0,
					R.string.audio_context_menu_alarm_sound);

		if (shareMenuEnabled)
			menu.add(CONTEXT_MENU_SHARE_TRACK, index, 0,
					R.string.audio_context_menu_share);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Play sends our playlist's current index, or 0 without a playlist, to the service; pause and
	 * stop are forwarded as intents. Prev and next step the service when it plays our list, and
	 * otherwise move only our playlist's index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {

		if (v == null)
			return;

		switch (v.getId()) {

		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				// call player service to start the track
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio524045.this, audioService.getClass());
				int playIndex = playlist != null ? playlist.getCurrentIndex()
						: 0;
				intent.putExtra("com.mivorio.dev546104.app964280.extra.TRACK_INDEX", playIndex);
				intent.putExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						Audio524045.this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						Audio524045.this, audioService.getClass());
				startService(intent);
			}
			break;

		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						Audio524045.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						Audio524045.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.indicator_shuffle:
			// The shuffle button toggles, while the repeat button cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each with a toast naming the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			Playlist.RepeatMode repeat = getRepeatMode();
			switch (repeat) {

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
			break;
		}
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio524045_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sets up the broadcast manager, music controls and list, restores the dialog and status
	 * state, reads any autoplay request, then builds the playlist or asks the manager for it, and
	 * finally applies the theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// set up broadcast manager
		localBroadcastManager = LocalBroadcastManager
				.getInstance(Audio524045.this);

		setToolbarTitle(R.string.Audio524045_activity_title);

		// ensure the components of the music control loaded
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
			appNameId = AppNameResolver.resolveId(this);

		// whether track info is shown or being fetched
		boolean infoShowing;
		// infoShowing is true when the info dialog was open or a lookup was pending, and it makes
		// the playlist load accept a file of any age.
		if (savedInstanceState != null) {
			infoShowing = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = infoShowing;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				infoShowing = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			infoShowing = false;
		}

		// the autoplay track is read on a fresh start only, as a recreated screen has used it
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is idle, the resource arrays decide whether the list is expandable. An
		// expandable list is loaded from the manager with the refresh action enabled; otherwise
		// the list is built here from the file, title, description and type arrays and shown at
		// once.
		if (!Audio524045_PlaylistManager.isLoadingOrExpanding(this)) {

			// not loading or expanding -- determine whether we are expandable
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio524045_track_types,
					R.array.Audio524045_track_files);
			if (playlistExpandable) {

				// we are expandable. Call loadPlaylist, and set the
				// needRefreshAction flag.
				needRefreshAction = true;

				loadPlaylist(!showingTrackInfo && !infoShowing ? ONE_DAY : 0);
			} else {

				// we are not expandable: we can build the playlist immediately
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.key = "Audio524045/playlist_7";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Audio524045_track_files,
						R.array.Audio524045_track_titles,
						R.array.Audio524045_track_descriptions,
						R.array.Audio524045_track_types);
				trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		} else {

			// we have a playlist loading or expanding
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist
						.isExpandable(this, R.array.Audio524045_track_types,
								R.array.Audio524045_track_files);
			}
			if (Audio524045_PlaylistManager.isExpanding(this)) {

				// the playlist is being expanded
				startRefreshAnimation();
			}
		}

		// allow changing the player volume outside of a media session
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes applyThemeColor derive the colors from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Expands the refresh item as a progress action when it exists; otherwise it only sets the
	 * flag, and onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use and later swaps in the current playlist, then restores the
	 * scroll row and starts a cache sync. An autoplay request is then honoured only when the
	 * service is stopped, or paused on another playlist, so playback already under way is left
	 * alone; the request is cleared either way.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {

			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio524045);
			recyclerView.setAdapter(adapter);
		} else {

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				playlistAdapter.setPlaylist(playlist);
			}
		}

		// restore the scroll location
		restoreListPosition();
		syncCache();

		// if autoplay is on and not playing, start playing this track
		if (playlist == null || audioService == null)
			return;
		if (autoPlayTrack >= 0) {
			boolean isCurrent = playlist.isSamePlaylist(audioService
					.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayFirst) {
			boolean isCurrent = playlist.isSamePlaylist(audioService
					.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayFirst = false;
	}

	// hands the given playlist to the audio service, carrying over the
	// position and state of the playlist the service is currently playing
	private void attachPlaylistToService(Playlist sourcePlaylist) {
		if (audioService != null && sourcePlaylist != null) {
			Playlist playingPlaylist = audioService.getPlaylist();
			if (playingPlaylist != null) {
				Playlist.getLock();

				// When the service's playlist does not match ours, the source list takes the
				// service's position only if it is the same playlist; otherwise nothing is handed
				// over at all. The service's index is kept while its item is still the one being
				// played, and otherwise the played item is searched in the source list by item,
				// then by uri.
				if (!playingPlaylist.matches(playlist)) {
					if (!playingPlaylist.isSamePlaylist(sourcePlaylist))
						return;

					int index = playingPlaylist.getCurrentIndex();
					// e.g. the service list's index 3 holds item B while C is playing, and the
					// source list has C at 5, so the source index becomes 5; not finding C gives
					// -1, which leaves the source index unchanged.
					if (index == -1
							|| !AudioItem.areSame(playingPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						// look for a new starting point in the source playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = sourcePlaylist.indexOf(currentItem);
							if (index == -1) {
								index = sourcePlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (sourcePlaylist.isValidIndex(index))
						sourcePlaylist.setCurrentIndex(index);
				}
				sourcePlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(sourcePlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, well within int range.
	 */
	private static final int ONE_DAY = (24 * 60 * 60 * 1000);

	/**
	 * These three serve as both the pending request type and the runtime permission request code;
	 * the settings request uses 50 so its result cannot be taken for one of them.
	 */
	private static final int PERMISSION_SAVE_AS_RINGTONE = 1;
	private static final int PERMISSION_SAVE_AS_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_SAVE_AS_ALARM_SOUND = 3;
	private static final int MY_PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Group ids of the track context menu; they share values with the permission codes but are
	 * only compared with getGroupId.
	 */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_TRACK = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_RESET_TRACK_POSITION = 18;
	private static final int CONTEXT_MENU_DELETE_CACHED_TRACK = 19;

	/**
	 * Both keys store the enum's name, which readSavedShuffleMode and readSavedRepeatMode turn
	 * back with valueOf.
	 */
	private static final String PREF_IS_SHUFFLING = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Reconciles each row's cache record with the files on disk and the player's state, off the
	 * main thread, and returns whether any record changed so onPostExecute redraws the rows. The
	 * activity field must be set before execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio524045 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean hasChanges = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isEnabled();
				boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();

				// With the service present, the loop also marks the playing item's state, stops
				// stale playing or streaming marks on other items, and resumes queued downloads
				// when auto-download is on.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is compared instead, and
					// isCurrentItem is only used together with isCurrentPlaylist.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentItem = item
									.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem ci = activity.cacheService.getCacheItem(url);
								if (ci.cached) {
									// A record marked as cached loses its mark when caching is
									// off, its file name is empty, or the file is gone.
									boolean needDelete = true;
									if (cachingEnabled
											&& (activity.cacheService != null)
											&& (ci.fileName != null)
											&& (ci.fileName.length() > 0)
											&& (new File(
													activity.cacheService
															.getFilePath(ci.fileName)))
													.exists()) {
										needDelete = false;
									}
									if (needDelete) {
										activity.cacheService.setItemFlag(
												url, false);
										hasChanges = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded record without the mark regains it when the
									// file exists, and is reset to NONE otherwise; either way it
									// counts as a change.
									boolean needDownload = true;
									if (cachingEnabled
											&& (activity.cacheService != null)
											&& (ci.fileName != null)
											&& (ci.fileName.length() > 0)
											&& (new File(
													activity.cacheService
															.getFilePath(ci.fileName)))
													.exists()) {
										needDownload = false;
									}
									if (!needDownload) {
										activity.cacheService
												.setItemFlag(url, true);
									} else {
										activity.cacheService
												.setItemStatus(
														url,
														CacheItem.CacheState.NONE);
									}
									hasChanges = true;
								}

								CacheItem.CacheState state = ci.state;
								if (downloadingEnabled
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type
													.isLiveStream())
										activity.cacheService
												.download(item.uri);
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// A record still playing or streaming that is not the
									// service's current item of this playlist is set to STOPPED.
									if (!isCurrentPlaylist
											|| !isCurrentItem) {
										activity.cacheService
												.setItemStatus(
														url,
														CacheItem.CacheState.STOPPED);
										hasChanges = true;
									}
								}
							}

							// The current item's state follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused, and unchanged otherwise.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService
												.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService
												.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									hasChanges = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService
											.setItemStatus(url, CacheItem.CacheState.PAUSED);
									hasChanges = true;
								}
							}
						}
					}
				} else {
					// Without the service only the file checks run, and continue skips records
					// that need no change, so hasChanges is set only for records actually touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isDownloaded(url)) {
								CacheItem ci = activity.cacheService.getCacheItem(url);
								if (ci.cached) {
									boolean needDelete = true;
									if (cachingEnabled
											&& (activity.cacheService != null)
											&& (ci.fileName != null)
											&& (ci.fileName.length() > 0)
											&& (new File(
													activity.cacheService
															.getFilePath(ci.fileName)))
													.exists()) {
										needDelete = false;
									}
									if (needDelete) {
										activity.cacheService.setItemFlag(
												url, false);
									} else {
										continue;
									}
								} else {

									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean needDownload = true;
									if (cachingEnabled
											&& (activity.cacheService != null)
											&& (ci.fileName != null)
											&& (ci.fileName.length() > 0)
											&& (new File(
													activity.cacheService
															.getFilePath(ci.fileName)))
													.exists()) {
										needDownload = false;
									}
									if (!needDownload) {
										activity.cacheService
												.setItemFlag(url, true);
									} else {
										activity.cacheService
												.setItemStatus(url,
														CacheItem.CacheState.NONE);
									}
								}
								hasChanges = true;
							}
						}
					}
				}
			}

			return hasChanges;
		}

		/**
		 * A cancelled task never redraws, so only the newest sync updates the rows.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			boolean hasChanges = result;
			if (!isCancelled() && hasChanges) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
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

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app964280.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev546104.app964280.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's broadcasts: a loaded or expanded list is adopted with the saved modes
	 * and handed to the player, a missing file leads to an expansion, and an expansion error stops
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean wasPlaying, isPlayingOurPlaylist;

			if ("com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// The playlist has been successfully loaded. Get the current
				// shuffling mode and repeat mode from preferences.
				wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(
								playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio524045_PlaylistManager
						.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The freshly loaded list is written back through the manager right after it
					// is adopted.
					savePlaylist();

					// if we are loading while the service is playing, ensure
					// the service is using the same list we are.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null) {

						isPlayingOurPlaylist = isPlayingThisPlaylist();
						if (isPlayingOurPlaylist) {

							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinkTimer != null)
									blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// No playlist file was found -- expand the playlist.
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// The playlist has been successfully expanded
				wasPlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(
								playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist builtPlaylist = Audio524045_PlaylistManager
						.getCurrentPlaylist();
				if (builtPlaylist != null) {
					playlist = builtPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// if we are expanding while the service is playing, ensure
					// the service is using the same list we are.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The animation stops even when the manager returned no playlist, so the refresh
				// action does not stay busy.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

				// playlist has been saved -- nothing to do
			} else if ("com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS");
				if (status != null) {

					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					// Only ERROR_EXPANDING needs handling here; other error statuses are ignored.
					switch (playlistStatus) {
					default:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Updates the player widgets from the service's broadcasts, ignoring all of them unless the
	 * service plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			// if the state changed, set the play/stop button and stop/start
			// blinking as needed
			if ("com.mivorio.dev546104.app964280.broadcast.STATE_CHANGED".equals(action)) {
				String sState = intent
						.getStringExtra("com.mivorio.dev546104.app964280.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app964280.extra.PLAYER_TYPE",
						0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(sState);
				// Preparing and Stopped reset the seek bar and time; Playing refreshes the
				// widgets, which restarts the progress runnable; Paused starts blinking; and each
				// state change is followed by a cache sync so the rows show it.
				switch (state) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Playing:
					refreshPlayerUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;

				case Stopped:
					// reset the seekbar and the time text
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);
					stopBlinking();

					// clear the track title
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				syncCache();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.mivorio.dev546104.app964280.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar == null)
					return;

				int seekPosition = intent.getIntExtra(
						"com.mivorio.dev546104.app964280.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				String timeString = TimeFormatter.format(seekPosition);
				setCurrentTimeText(timeString);
			}

			else if ("com.mivorio.dev546104.app964280.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev546104.app964280.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; while the service is stopped, new text
				// is blanked unless the title already shows the no-track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}

			else if ("com.mivorio.dev546104.app964280.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing
			}

			else if ("com.mivorio.dev546104.app964280.broadcast.ERROR".equals(action)) {

				String error = intent
						.getStringExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Private preferences, looked up by name, holding the saved shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev546104.app964280.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * True only when the service exists, we hold a playlist, and the service's playlist is the
	 * same playlist as ours.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * readSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the fallbacks to the
	 * playlist, the service and SEQUENTIAL are reached only when getAudioPrefs gives null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * The playlist is not put in the intent; it is handed to the manager through its static setter
	 * before the SAVE request is started.
	 */
	private void savePlaylist() {

		Intent playlistManagerIntent = new Intent(
				"com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.action.SAVE", null,
				this, Audio524045_PlaylistManager.class);
		playlistManagerIntent.putExtra(
				"com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME", "Audio524045_playlist.json");

		// hand the current playlist to the PlaylistManager
		Audio524045_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistManagerIntent);
	}

	/**
	 * Before Android M there is no runtime grant for modifying system settings, so the check
	 * passes.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? Settings.System
				.canWrite(this) : true;
	}

	/**
	 * OFF is the default when nothing is stored; a stored name that is no RepeatMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String sRepeatMode = prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(sRepeatMode);
		}

		return repeatMode;
	}

	/**
	 * SEQUENTIAL is the default when nothing is stored; like the repeat mode, an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String sShuffleMode = prefs.getString(PREF_IS_SHUFFLING,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(sShuffleMode);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row stored by saveListPosition in this activity's own preferences, or to row
	 * 0 when nothing is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences savedState = this.getPreferences(MODE_PRIVATE);
		if (savedState == null)
			return;

		int listIndex = savedState.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, in this activity's own preferences.
	 */
	private void saveListPosition() {

		if (layoutManager == null)
			return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences savedState = this.getPreferences(MODE_PRIVATE);
		if (savedState == null)
			return;
		SharedPreferences.Editor editor = savedState.edit();
		if (editor == null)
			return;
		editor.putInt("listIndex", index);
		if (playlist != null) {
			editor.putString(
					"playerState",
					playlist.playerState.name());
			editor.putInt("currentTrack",
					playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * True when there is no TelephonyManager or it reports a phone type other than
	 * PHONE_TYPE_NONE; it does not look at the active network.
	 */
	private boolean isOnCellular() {

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return tm == null
				|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Builds an empty playlist carrying the key, modes and id, hands it to the manager through the
	 * static setter, and asks the manager to fill it from the four resource arrays and save it to
	 * the json file. The result returns as PLAYLIST_EXPANDED or ERROR, and the refresh animation
	 * runs meanwhile.
	 */
	private void expandPlaylist() {
		// set up the request to expand the playlist
		Intent playlistManagerIntent = new Intent(
				"com.mivorio.dev546104.app964280.Audio524045.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio524045_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio524045/playlist_7";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist manualPlaylist = builder.build();

		// hand the playlist to the PlaylistManager
		Audio524045_PlaylistManager.setCurrentPlaylist(manualPlaylist);
		playlistManagerIntent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio524045_track_files);
		playlistManagerIntent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio524045_track_titles);
		playlistManagerIntent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio524045_track_descriptions);
		playlistManagerIntent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio524045_track_types);
		playlistManagerIntent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME",
				"Audio524045_playlist.json");
		playlistManagerIntent.putExtra("com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(playlistManagerIntent);

		// make sure the progress icon is running
		startRefreshAnimation();
	}

	/**
	 * Looks up the seek bar on every call, and does nothing when the music controls are missing.
	 * When the service is absent or plays another list, every widget is reset to the no-track
	 * state; otherwise the bar, times, title and buttons are set from the service, and the
	 * progress runnable is started while playing.
	 */
	private void refreshPlayerUi() {

		// get the seekbar. If there is no seekbar, we have not inflated the
		// music controls so we should not set up the seek bar
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {

				// no audio service or not the playlist that is playing
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);

			// we're playing this same playlist -- set up the widgets to show
			// the current state
			if (audioService.hasTrack()) {

				seekBar.setMax(audioService.getDuration());
				// The title is taken from the service only when the view reference was dropped or
				// no real title is shown, so a title set by a broadcast is kept.
				if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					String timeString = TimeFormatter.format(seekPosition);
					setCurrentTimeText(timeString);
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// A duration of -1 means the service does not know it yet, so 0:00 is shown.
				int totalDuration = audioService.getDuration();
				if (totalDuration != -1) {
					String timeString = TimeFormatter.format(totalDuration);
					setTotalTimeText(timeString);
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else
				seekBar.setProgress(0);

			// Only user drags seek, and only when the service plays our list; the time text
			// follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBarArg) {
					// ignore
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBarArg) {
					// ignore
				}

				@Override
				public void onProgressChanged(SeekBar seekBarArg, int progress,
						boolean fromUser) {
					if (!fromUser || audioService == null)
						return;

					if (isPlayingThisPlaylist())
						audioService.seekTo(progress);
					String timeString = TimeFormatter.format(progress);
					setCurrentTimeText(timeString);
				}
			});

			// set the pause and play buttons
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// brings the rows' cache records in line with the files and the player
	private void syncCache() {
		if (cacheTask != null)
			cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Requires the time view to be known, then restores it to visible, since the blink may have
	 * stopped on its hidden phase.
	 */
	private void stopBlinking() {

		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

/**
 * Passes a finished stream lookup to showTrackInfo and records the uri when the stream's status
 * cannot be read.
 */
final class ShoutcastResultListener implements ShoutcastInfoTask.ResultListener
{
	final Audio524045 audio;
	final AudioItem item;
	
	ShoutcastResultListener(final Audio524045 activity, final AudioItem audioItem)
	{
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(LoadedPlaylist playlist)
	{
		// showTrackInfo posts its work to the handler, so the dialogs change on the main thread.
		audio.showTrackInfo(item, playlist);
	}

	@Override
	public final void onError(String url, int code)
	{			
		// A stream whose status page cannot be read is remembered, so it is not looked up again;
		// one whose server cannot be reached is tried again next time.
		if (code == ShoutcastInfoTask.NO_STATUS_PAGE || code == ShoutcastInfoTask.NO_STATUS)
			audio.lastBadUrl = url;
	}
}

/**
 * Fills the dialog fields from a file or cache lookup and swaps the progress dialog for the info
 * dialog; a null result blanks artist, album and year, so their sections are hidden.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio524045 audio;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio524045 activity, final AudioItem audioItem)
	{
		audio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The progress dialog is removed and the task cleared before the info dialog opens, so a
		// cancel cannot reach a task that has already finished.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingItem();							
		audio.showDialog(2);
	}
}
}
