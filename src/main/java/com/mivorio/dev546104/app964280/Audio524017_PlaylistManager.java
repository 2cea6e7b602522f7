/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and keeps the result in the static currentPlaylist, which every instance and the static
 * accessors share. Each step records its progress through setStatus, which also writes the status
 * name to shared preferences so that other components can poll it through getStoredStatus and the
 * is… helpers. Each outcome is announced with a local broadcast. A cancel is acted on in
 * onStartCommand before it is queued, so it can stop a running loader or builder. Expand and save
 * both work on whatever an earlier load or setCurrentPlaylist left in currentPlaylist.
 */
package com.mivorio.dev546104.app964280;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio524017_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds the latest status under the key "STATUS";
	 * getPrefsPrefix appends a dot to it.
	 */
	static final String PREFS_NAME = "com.mivorio.dev546104.app964280.Audio524017.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app964280.Audio524017.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read and cancel them from the main thread; playlistStore is replaced by each load
	 * and by each save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Once set, this flag is never cleared in this instance, so a later load or expand handled by
	 * the same instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives the service instance and is what later expand and save
	 * intents operate on.
	 */
	private static Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra gets the 24-hour default in handleActionLoad.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio524017_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio524017_PlaylistManager() {
		super("Audio524017_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The intent still goes to super below and is queued, but onHandleIntent does
				// nothing with it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				handleActionLoad(intent);
			} else if (ACTION_SAVE.equals(action)) {
				handleActionSave(intent);
			} else if (ACTION_EXPAND.equals(action)) {
				handleActionExpand(intent);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so that a write in progress is not marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle action Save in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionSave(Intent intent) {
		// savePlaylist sets SAVING again itself; a null currentPlaylist or a null or empty
		// filename ends in ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist,
				intent.getStringExtra(EXTRA_FILENAME));
	}

	/**
	 * Handle action Expand in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = currentPlaylist;
		if (playlist != null) {
			final String playlistId = playlist.id;
			final int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then rejects it and reports
			// ERROR_SAVING after a successful expand.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			// A cancel that arrived before expanding started is reported with the playlist id and
			// no resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The builder is stored in the field so that a cancel in onStartCommand can
					// reach it while addTracks is running.
					playlistExpander = new Playlist.PlaylistBuilder(
							playlist.id,
							playlist.title);
					if (playlistExpander != null) {
						final String[] files = resources
								.getStringArray(filesResId);
						final String[] titles = resources
								.getStringArray(titlesResId);
						final String[] descriptions = resources
								.getStringArray(descriptionsResId);
						final String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						playlistExpander.artist = playlist.artist;
						playlistExpander.imageUrl = playlist.imageUrl;
						playlistExpander.album = playlist.album;
						playlistExpander.genre = playlist.genre;
						expandedPlaylist = playlistExpander.addTracks(files,
								titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancelled builder takes precedence even if build returned a playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast goes out, so receivers that
					// call getCurrentPlaylist see the expanded playlist.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, leaving the
	 * reason in status. Example: with maxAgeMillis 86,400,000 and a stored timestamp 25 hours
	 * before the start, the age is 90,000,000, which exceeds the maximum, so the result is STALE.
	 * A timestamp later than the start gives a negative age and is also STALE. A maxAgeMillis of 0
	 * or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		try {
			if (playlistStore != null) {
				// The start time is taken before loading so that the time spent reading the file
				// does not count toward the age.
				final long startMillisec = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On cancel this returns null and leaves the status as it was; a failure is
				// ERROR_LOADING.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long ageMillisec = startMillisec
						- playlistStore.timestamp;
				if (maxAgeMillis > 0
						&& (ageMillisec < 0 || ageMillisec > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is only told about playlists that passed every check.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final long maxAgeMillis = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
		Playlist loadedPlaylist = null;
		if (filename != null && !"".equals(filename)) {
			loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
		} else {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		// Cancellation wins over a loaded playlist; playlistExpander may still be set from an
		// earlier expand in this instance.
		if ((cancelled)
				|| (playlistStore != null && playlistStore.isCancelled())
				|| (playlistExpander != null && playlistExpander
						.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if (loadedPlaylist != null) {
			if (loadedPlaylist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast so that receivers find it through
				// getCurrentPlaylist.
				Audio524017_PlaylistManager.currentPlaylist = loadedPlaylist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID,
						loadedPlaylist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else {
			// the status left by loadPlaylist tells why nothing was loaded
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Receivers learn the reason from the status name, for example STALE, NOT_FOUND or
			// ERROR_LOADING.
			broadcast.putExtra(Audio524017_PlaylistManager.EXTRA_STATUS, status.name());
			broadcast.putExtra(Audio524017_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is already updated when the next step or
	 * broadcast runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}


	/**
	 * Gives UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Audio524017_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The save goes through a loader that wraps the playlist and is stored in playlistStore, so
	 * onDestroy can see the save in progress; a null playlist, a null or empty filename, or an
	 * IOException each end in ERROR_SAVING with an error broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorOccured = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			try {
				if (playlistStore != null) {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				errorOccured = true;
			}
		} else {
			errorOccured = true;
		}
		if (errorOccured) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The broadcast carries the current status, so callers set the failure status before calling;
	 * the filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getPrefsPrefix() {
		return PREFS_NAME + '.';
	}
}
