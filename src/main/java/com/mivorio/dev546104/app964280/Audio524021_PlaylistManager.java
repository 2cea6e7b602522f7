/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers such as isLoadingOrExpanding
 * can read the last status from any context without a service instance. A loaded or expanded
 * playlist goes into the static currentPlaylist, which expand and save requests then read, so a
 * load or setCurrentPlaylist must come first. Cancel intents are acted on in onStartCommand on the
 * main thread, which flags the loader or builder that onHandleIntent may be running.
 */
package com.mivorio.dev546104.app964280;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlists in the background and
 * reports the results through local broadcasts.
 * 
 * The last status is kept in shared preferences and the last loaded or
 * expanded playlist is kept in memory, so that they can be queried by the
 * activity if a broadcast was not received.
 */
public class Audio524021_PlaylistManager extends IntentService {
	/**
	 * Action strings choose the branch in onHandleIntent. Broadcast strings are the actions
	 * receivers register for, and the extra keys name values carried by intents and broadcasts.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.action.CANCEL";
	public static final String PLAYLIST_LOADED = "com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME";
	/**
	 * Used as the shared-preferences file name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev546104.app964280.Audio524021.PlaylistManager";
	private static final String FILES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SAVED = "com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.mivorio.dev546104.app964280.Audio524021.PlaylistManager.broadcast.ERROR";
	/**
	 * Key within the preferences file under which the enum name of the last status is stored.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * A max age of 0 or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true. Once set, later load and expand requests handled by this instance
	 * report a cancelled status.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and can be read or replaced through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio524021_PlaylistManager() {
		super("Audio524021_PlaylistManager");
	}

	public static String getPrefsName() {
		return PREFS_NAME + ".";
	}

	/**
	 * Loads a playlist from the given file.
	 * 
	 * Returns null if the playlist is older than maxAgeMillis or could not be
	 * loaded; the reason is kept in the status.
	 * 
	 * @param filename
	 * @param maxAgeMillis
	 * @return the loaded playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The start time is taken before loading, so the age is measured from when the
				// request began rather than when the load finished.
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: a playlist saved 25 hours before the start gives age 90,000,000 ms.
					long age = startTime - playlistLoader.timestamp;
					
					// With the default limit of 86,400,000 ms, that 90,000,000 ms age is STALE and
					// null is returned. A negative age, meaning a timestamp in the future, is also
					// stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Gets the status saved in persistent storage so the activity can determine the last status of the service 
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			// Stored values come only from persistStatus, which writes value.name(), so valueOf
			// gets an existing constant name.
			result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the given file and broadcasts the result.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					// The early return skips the error status and error broadcast at the end of
					// the method.
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// commit() writes synchronously, so the stored status is already current when the
		// broadcast that follows reaches the activity.
		status = newStatus;
		persistStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// broadcastManager is assigned in onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(broadcast);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this status name, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status rather than the field, so it works from an activity context with
		// no service instance.
		return getStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if a playlist is loading or expanding.
	 * 
	 * @param context
	 * @return True if a playlist is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if a playlist is saving or expanding.
	 * 
	 * @param context
	 * @return True if a playlist is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not cancelled on
		// destroy. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the extras are read, so isLoadingOrExpanding already
				// reports true.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Intents from createLoadIntent carry a max age of 0, so the default applies only
				// when the extra is absent. A null or empty filename ends at once with
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Any of the three cancel signals takes precedence over the load result, even
					// when a playlist was returned.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						
						// the reason why the playlist was not loaded is kept in the status
						
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist set, such as STALE or NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before broadcasting, so a receiver calling
							// getCurrentPlaylist sees it.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist from an earlier load or setCurrentPlaylist.
				// Without one it ends with ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The builder reuses this id, so each broadcast from this branch carries the
					// original playlist's id.
					String newPlaylistId = playlist.id;
					
					// A missing extra yields 0, which is not a valid resource id.
					// Resources.getStringArray then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. With the flag set, savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						
						if (res != null) {
							// The builder is stored in the field before building, so a cancel
							// arriving mid-build can reach it.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
										
								Playlist.PlaylistBuilder builder = playlistExpander;
								// Copies the source metadata so the expanded playlist keeps
								// creator, image, info and link.
								builder.creator = playlist.creator;
								builder.imageUrl = playlist.imageUrl;
								builder.info = playlist.info;
								builder.link = playlist.link;
								expandedPlaylist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// A cancelled builder is reported as cancelled even if build returned a
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later save
							// request writes it.
							setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving runs after the EXPANDED broadcast and sends its own SAVED or
						// error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, so this takes effect while
				// onHandleIntent is still busy with another request.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// super queues every intent, cancel included, for onHandleIntent, where a cancel does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns intent for loading a playlist from file
	 * @param context
	 * @param filename
	 * @return
	 */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio524021_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts the saved playlist however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
    }
}
