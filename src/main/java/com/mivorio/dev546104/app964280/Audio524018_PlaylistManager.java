/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. Each step records a PlaylistStatus through setStatus, both in a field and in
 * SharedPreferences, so other components can query progress through the static readStatus helpers
 * without a service instance. A successful load or expand stores the result in the static current
 * playlist, notifies AudioService and sends a local broadcast; failures send BROADCAST_ERROR or
 * BROADCAST_PLAYLIST_NOT_LOADED carrying the status name. A cancel intent is caught in
 * onStartCommand on the main thread, and the worker checks the cancelled flag and the loader and
 * builder states after each long step.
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

public class Audio524018_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances and other package code through the static getter and setter,
	 * so it outlives a single service run while the process lives.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled = false; 
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * In-memory copy of the persisted status; broadcasts read their EXTRA_STATUS from here, so
	 * setStatus must run before any broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String 
			ACTION_LOAD =  	Audio524018_PlaylistManager.getPrefix() + "action.LOAD",
			EXTRA_FILENAME = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME",
			EXTRA_MAX_AGE_MS = "com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String	ACTION_EXPAND = Audio524018_PlaylistManager.getPrefix() + "action.EXPAND",
			ACTION_SAVE = Audio524018_PlaylistManager.getPrefix() + "action.SAVE",
			EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	static final String ACTION_CANCEL = Audio524018_PlaylistManager.getPrefix() + "action.CANCEL";
			
	static final String 
			EXTRA_PLAYLIST_ID =  "com.mivorio.dev546104.app964280.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS";
	
	private static final String
			EXTRA_FILES_RESID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RESID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String 
			BROADCAST_PLAYLIST_LOADED = Audio524018_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = Audio524018_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_NOT_LOADED = Audio524018_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = Audio524018_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = Audio524018_PlaylistManager.getPrefix() + "broadcast.ERROR";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Checked before super queues the intent, so a cancel takes effect while onHandleIntent is
		// still busy with an earlier intent; the queued copy later reaches the empty ACTION_CANCEL
		// branch.
		if(intent!=null  &&  ACTION_CANCEL.equals(intent.getAction())) {
			cancelled=true;
			if(loader!=null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(builder!=null) {
				builder.cancel();
			}
			// Stopping the service leads to onDestroy, which also cancels the loader and builder
			// if they are still pending or running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio524018_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so a file of any timestamp loads
		// as fresh.
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns null if the load is cancelled, fails, is stale, is missing or is unreadable. The
	 * status records which one. On a cancelled load the status stays LOADING. Only a
	 * fresh load is handed to AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader==null) { return playlist; }
		try {
			final long startTime = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed()) {
				if(loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
			}
			else {
				// Age of the file at the start of the load, for example a timestamp two days old
				// gives 172,800,000 ms, which exceeds a one-day limit of 86,400,000 and marks it
				// STALE; a timestamp later than startTime gives a negative age and is also STALE.
				final long fileAge = startTime - loader.timestamp;
				if(maxAgeMilliSecs>0  &&  (fileAge<0  ||  fileAge>maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// Persisted so readStatus in other components sees the same value.
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * The prefix without its trailing dot.
	 */
	private static final String PREFS_NAME = getPrefix().substring(0, getPrefix().length()-1);					
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				editor.putString(key, status.name());
				// commit writes before returning, so a status read right after setStatus already
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work from any ContextWrapper
	 * with no running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus==PlaylistStatus.LOADING  ||  currentStatus==PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus==PlaylistStatus.SAVING  ||  currentStatus==PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = defaultStatus;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// When no status has ever been written the result is UNKNOWN; a stored name is mapped back
		// with valueOf.
		if(prefs!=null  &&  prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", defaultStatus.name()));
		}
		
		return status;
	}
	
	
	@Override public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public Audio524018_PlaylistManager() {
		super("Audio524018_PlaylistManager");
	}
	
	@Override public void onDestroy() {
		// While saving, the loader field wraps the playlist being written, so it is left running
		// rather than cancelled.
		if(status!=PlaylistStatus.SAVING
			&&  loader!=null  &&  (loader.isPending()  ||  loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(builder!=null  &&  ( builder.isPending()  ||  builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;
		if(intent!=null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				{
					// Set first so isLoadingOrExpanding reports true during the read.
					setStatus(PlaylistStatus.LOADING);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With no max-age extra the default is 86,400,000 ms, one day;
					// createLoadIntent always supplies 0 instead.
					final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
					if(filename==null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// Runs after loadPlaylist and overrides whatever status it set, so a cancel
					// during the load is reported as CANCELLED_LOADING through the error
					// broadcast.
					if(cancelled  ||  ((loader!=null)&&(loader.isCancelled()))  ||  ((builder!=null)&&(builder.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if(newPlaylist != null) {
						broadcastPlaylistLoaded(filename, newPlaylist);
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here this is NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				{
					// The expand works on the static current playlist, so a load must have
					// succeeded earlier in the process; otherwise the result is ERROR_EXPANDING
					// with neither filename nor id.
					setStatus(PlaylistStatus.EXPANDING);
					final Playlist currentPlaylist = getCurrentPlaylist();
					if(currentPlaylist==null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					else {
						handleExpandingPlaylistIntent(intent, currentPlaylist);
					}
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null playlist or filename is reported by savePlaylist as ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	/**
	 * Builds the expanded playlist from four string-array resources, with the current playlist's id
	 * and its four sources. Missing resource extras default to 0, which getStringArray rejects
	 * with Resources.NotFoundException.
	 */
	private void handleExpandingPlaylistIntent(final Intent intent, final Playlist currentPlaylist) {
		Playlist newPlaylist = null;
		{
			final String currentPlaylistId = currentPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
		
			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename with the flag set still gives
			// true, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(saveFilename)  &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
			
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			else if(currentPlaylist==null) {
				
			}
			else {
				final Resources resources = getResources();
				if(resources!=null) {
					// Kept in the field so onStartCommand and onDestroy can cancel it while
					// addTracks or build runs.
					builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.source);
					if(builder!=null) {
						final String[] files = resources.getStringArray(filesResId),
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypesResId);
						builder.fileSource = currentPlaylist.fileSource;
						builder.titleSource = currentPlaylist.titleSource;
						builder.descriptionSource = currentPlaylist.descriptionSource;
						builder.trackTypeSource = currentPlaylist.trackTypeSource;
						// A null result from build falls through to the ERROR_EXPANDING branch
						// below.
						newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after building so a cancel during addTracks or build wins over a finished
			// playlist; the error broadcast carries the id of the playlist that was being
			// expanded.
			if((builder!=null) && (builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistId);
				return;
			}
			
			if(newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast and before the current playlist is
				// replaced.
				AudioService.onPlaylistExpanded(newPlaylist);
				if(newPlaylist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sending so receivers calling getCurrentPlaylist see the
					// expanded playlist.
					setCurrentPlaylist(newPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				// Runs after the EXPANDED broadcast, so listeners receive a later SAVED or error
				// broadcast for the file.
				if(saveAfterExpanding) { savePlaylist(newPlaylist, saveFilename); }
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistId);
			}
		}
	}

	/**
	 * Replaces the loader field with one wrapping this playlist; onDestroy leaves it alone while
	 * the status is SAVING, and a cancel does not stop the save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if((playlist==null)  ||   (filename==null)||"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Needed when called after an expand, where the status is still EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader==null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Filename and id are added only when non-null, so receivers must expect either extra to be
	 * absent.
	 */
	private void broadcastError(final String filename, final String expandingPlaylistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) { broadcastIntent.putExtra(EXTRA_FILENAME, filename); }
		if(expandingPlaylistId!=null) { broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId); }
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers of the loaded broadcast see this playlist.
		setCurrentPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Ends with a dot so callers can append action and broadcast names directly.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev546104.app964280.Audio524018.PlaylistManager" + '.';
	}
}
