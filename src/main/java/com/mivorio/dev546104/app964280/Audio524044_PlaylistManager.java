/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, and reports each outcome with a local broadcast. Every step goes through setStatus, which
 * updates the in-memory status and also stores it in private SharedPreferences, so other
 * components can query progress through the static getStatus helpers. A successful load or expand
 * replaces the static currentPlaylist before its broadcast is sent, and a save writes that
 * playlist back to a file. Cancel intents are handled in onStartCommand on the main thread, so
 * they can flag a loader or expander the worker is already running.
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

public class Audio524044_PlaylistManager extends IntentService
{
	private static final String		ACTION_LOAD 						= "com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.action.LOAD";
	private static final String 	ACTION_EXPAND 						= "com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.action.EXPAND";
	private static final String 	ACTION_SAVE 						= "com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.action.SAVE";
	private static final String 	ACTION_CANCEL 						= "com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.action.CANCEL";

	private static final String 	EXTRA_FILENAME						= "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME";
	private static final String 	EXTRA_FILES_RES_ID					= "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID";
	private static final String 	EXTRA_TITLES_RES_ID					= "com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID";
	private static final String 	EXTRA_DESCRIPTIONS_RES_ID			= "com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String 	EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String 	EXTRA_SAVE_AFTER_EXPANDING			= "com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String 	EXTRA_MAX_AGE_MILLISECS				= "com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String 	EXTRA_PLAYLIST_ID					= "com.mivorio.dev546104.app964280.PlaylistManager.extra.PLAYLIST_ID";
	public static final String 	EXTRA_STATUS						= "com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS";
	
	public static final String		BROADCAST_PLAYLIST_LOADED			= "com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String 	BROADCAST_PLAYLIST_NOT_LOADED		= "com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String 	BROADCAST_PLAYLIST_EXPANDED			= "com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String 	BROADCAST_PLAYLIST_SAVED			= "com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String 	BROADCAST_ERROR						= "com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.broadcast.ERROR";

	private static final String		SHARED_PREFS_NAME					= "com.mivorio.dev546104.app964280.Audio524044.PlaylistManager";
	private static final String		SHARED_PREFS_KEY_STATUS				= "STATUS";
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev546104.app964280.Audio524044.PlaylistManager.";
	}
	
	/**
	 * Static, so the playlist outlives a single service instance, which an IntentService stops
	 * once its queue is empty; load and expand replace it and save reads it.
	 */
	private static Playlist			currentPlaylist						= null;
	
	/**
	 * These are written on the main thread in onStartCommand and onDestroy and read on the worker
	 * thread in onHandleIntent.
	 */
	private volatile PlaylistStatus	status								= PlaylistStatus.UNKNOWN;
	private volatile boolean		cancelled;
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistBuilder	expander;
	
	private LocalBroadcastManager	broadcastMgr;
	
	public Audio524044_PlaylistManager()
	{
		super("Audio524044_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load started with this
	 * intent accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio524044_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file. It sets the matching status in
	 * each case except cancel. On success it sets FRESH and hands the playlist to AudioService
	 * before returning it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// Taken before load() so time spent reading the file does not count toward its
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancel returns null without touching status; the caller reports it. A file that
				// holds no playlist is ERROR_LOADING.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				
				// The age is negative when loader.timestamp lies after now, and the check below
				// treats that as stale too.
				long age  = now - loader.timestamp;
				// A max age of 0 or less skips the check. Example: with a max of 86,400,000 and an
				// age of 90,000,000 the status is STALE, while an age of 3,600,000 falls through
				// to FRESH.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
	
				playlist = loader.toPlaylist(this);				
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException fnfe)
			{
				// A missing file gets its own status instead of ERROR_LOADING, so receivers of the
				// not-loaded broadcast can tell the two cases apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the save runs through a loader kept in the loader field; because the
	 * status is SAVING at that point, onDestroy leaves that loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null)
			return;
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Each change is also written to SharedPreferences with a synchronous commit, so getStatus
	 * sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus(SHARED_PREFS_KEY_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastMgr.sendBroadcast(broadcast);		
	}
	
	/**
	 * Stores the enum's name() so that getStatus can turn it back into a constant with valueOf.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so callers set the failure status before calling this. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) 
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastMgr.sendBroadcast(broadcast);
	}
	
	/**
	 * Returns UNKNOWN until some job has stored a status. valueOf succeeds because saveStatus
	 * writes only name() strings.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS))
		{
			returnValue = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return returnValue;
	}
	
	/**
	 * This and the two helpers below read the stored status, so they work whether or not the
	 * service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastMgr = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels unfinished work when the service is destroyed. The one exception is the loader while
	 * a save is in progress, so a save is not cut short. The loader is cancelled by setting its
	 * state directly, the expander through cancel().
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Each branch sets an in-progress status first and ends with either a success broadcast or an
	 * error broadcast that carries the final status.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day in milliseconds, 24*60*60*1000 = 86,400,000, used only when the intent has
			// no max-age extra.
			long maxAgeMillisecs = 24*60*60*1000;

			maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Checked after the load returns because a cancel from onStartCommand can arrive while
			// loadPlaylist runs. Any of the three flags turns the result into CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before sending, so receivers that call getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastMgr.sendBroadcast(broadcast);
				}
			}
			else
			{
				// Carries the status left by loadPlaylist, such as NOT_FOUND, STALE or
				// ERROR_LOADING, so receivers know why nothing loaded.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastMgr.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Expanding rebuilds the current playlist from four parallel string-array resources
			// named in the intent. It keeps the playlist's id, name, artist, image URL, album and
			// genre.
			setStatus(PlaylistStatus.EXPANDING);	
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			Playlist reExpandedPlaylist = null;
			String playlistId = playlist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			boolean saveAfterExpanding = false;
			// A null filename passes this check too. If a save was requested, savePlaylist then
			// reports ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				saveAfterExpanding = true;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null)
			{
				final Resources resources = getResources();
				if (resources != null)
				{
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] types = resources.getStringArray(typesResId);
						Playlist.PlaylistBuilder builder = expander;
						builder.artist = playlist.artist;
						builder.imageUrl = playlist.imageUrl;
						builder.album = playlist.album;
						builder.genre = playlist.genre;
						reExpandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
					}				
				}				
			}
			
			// Catches a cancel that reached the builder from onStartCommand while the tracks were
			// being built.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (reExpandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before currentPlaylist is replaced and the expanded
				// broadcast goes out.
				AudioService.onPlaylistExpanded(reExpandedPlaylist);
				playlist = reExpandedPlaylist;
				if (playlist != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastMgr.sendBroadcast(broadcast);
				}
				
				// The save runs after the expanded broadcast, so listeners get EXPANDED first and
				// then either SAVED or an error.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever playlist is current at this moment; if none has been loaded or
			// expanded yet, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);	
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
	 * reaches a job the worker is already running. The cancel intent is still passed to super and
	 * queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
