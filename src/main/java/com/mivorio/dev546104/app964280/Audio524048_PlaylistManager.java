/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request records a PlaylistStatus with
 * setStatus, which writes both a volatile field and a shared-preferences entry. Other components
 * can therefore poll progress through the static readStatus, isLoading, isExpanding and
 * isSavingOrExpanding helpers. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which later expand and save intents work on, so those fail with an error status
 * when no playlist has been loaded or set. Cancel intents are acted on in onStartCommand on the
 * main thread, ahead of the queue, by flagging the service, cancelling the running loader or
 * builder and stopping the service.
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

public class Audio524048_PlaylistManager extends IntentService {

    /**
     * PREFIX namespaces the action and broadcast strings and is exposed through getActionPrefix.
     * The extras use a separate key namespace, so senders and receivers must use these exact
     * constants.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app964280.Audio524048.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev546104.app964280.Audio524048.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX +"action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Max age used when a load intent carries no age extra: 86,400,000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, which is why it is volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; load handling checks it after loading and
     * expand handling checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Static so getCurrentPlaylist and setCurrentPlaylist reach it without a service instance.
     * LOAD and EXPAND replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    public Audio524048_PlaylistManager() {
        super("Audio524048_PlaylistManager");
    }

    /**
     * Reads the file through a new PlaylistLoader and returns a playlist only when the open
     * succeeded, wasn't cancelled and the data is fresh enough. Every other path returns null, and
     * the status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
            	// The clock is read before loading, so the time the read takes isn't added to the
            	// measured age.
            	long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled open, null is returned without touching the status, so it stays
                // at whatever the caller set, here LOADING. A failed open is ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                	if (loader.hasFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	return playlist;
                }
                long age = currentTimeMillis - loader.timestamp;

                // A positive max age turns the check on, and a timestamp in the future (negative
                // age) also counts as stale. With the 24-hour default, a file stamped 25 hours
                // earlier gives age 90,000,000 > 86,400,000, so the status becomes STALE and null
                // is returned. One stamped 2 hours earlier gives 7,200,000 and is converted.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                	setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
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
     * Writes the playlist through a PlaylistLoader that wraps it. Success ends in SAVED plus a
     * saved broadcast. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
	            try {
	            	loader.save(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
	            	broadcastSaved(filename);
	            	return;
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
            }
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * broadcastError reads the status field, so the status has to be set before it is called.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// Keep the current status in the shared preferences so it can be read by readStatus.
        saveStatusToPrefs(PREF_STATUS, status);
	}

    private void broadcastSaved(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	messageIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(messageIntent);
	}
    
    /**
     * The enum is stored by its name(), which is the form readStatus turns back with valueOf.
     */
    private void saveStatusToPrefs(String pref, PlaylistStatus status) {
        // The name must match the one readStatus uses.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {	        
	    	SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
		        editor.putString(pref, status.name());
		        // Use commit to ensure synchronicity
		        editor.commit();
	        }
        }
	}
    
    
    /**
     * Sends BROADCAST_ERROR with the current status as its reason. The filename and playlist id
     * are added only when non-null, so receivers must allow either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	messageIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        localBroadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Builds a LOAD intent for this service with a max age of 0, so the file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio524048_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN until a status has been stored. After that it returns the last value written
     * by setStatus, which can come from a service instance that has since stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
     
    	if (settings != null && settings.contains(PREF_STATUS)) {
    		status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
             
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
		return PREFIX;
	}
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, so callers waiting on a load also wait out an
     * expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
       
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Supplies the playlist that the next EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
 
	/**
	 * A running or pending loader is marked CANCELLED unless the status is SAVING, in which case
	 * the loader is left as is. A running or pending builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Stop the expander
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles one queued intent on the worker thread. IntentService processes intents in arrival
	 * order, so a LOAD queued before an EXPAND has already set currentPlaylist when the expansion
	 * starts.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so pollers see isLoading true from
            // the start. A null or empty filename then moves straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // Cancellation is checked after loading returns, whether it came from a cancel
                // intent, the loader's own state or a builder cancelled earlier. When it applies,
                // no LOADED broadcast is sent and currentPlaylist stays unchanged, even if a
                // playlist was read.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Loading was cancelled, either by a cancel intent and/or
                // by the service being stopped
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                if (playlist != null) {
	                if (playlist != null) {
	                    Intent messageIntent = new Intent();
	                    messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

	                    // currentPlaylist is set before the broadcast is sent, so receivers
	                    // calling getCurrentPlaylist get this playlist.
	                    Audio524048_PlaylistManager.currentPlaylist = playlist;
	                    messageIntent.putExtra(EXTRA_FILENAME, filename);
	                    messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

	                    localBroadcastManager.sendBroadcast(messageIntent);
	              }
                } else {
                    // A null result that wasn't cancelled; the status extra carries the reason,
                    // for example STALE or NOT_FOUND.
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    messageIntent.putExtra(EXTRA_STATUS, status.name());
                    messageIntent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcastManager.sendBroadcast(messageIntent);         
              }                                       
            }              
        } else if (ACTION_EXPAND.equals(action)) {      
        	// Expansion rebuilds currentPlaylist with tracks read from four string-array resources
        	// whose ids come in the intent extras.
        	setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            Playlist newPlaylist = null;
            if (playlist != null) {
	        	String playlistId = playlist.id;                
	        	Resources resources = null;
		            
	            int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Saving after expansion needs the flag and a filename other than the empty
		        // string. A null filename passes this test and is then rejected inside
		        // savePlaylist, ending in ERROR_SAVING.
		        boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
		        // A cancel received before this intent was handled ends the expansion at once,
		        // reporting the original playlist's id.
		        if (cancelled) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlist.id);
		        	return;
		        } else {
		        	if (playlist != null) {
		        		resources = getResources();
		                if (resources != null) {
		                	// The new builder keeps the old playlist's id and type, and the fields
		                	// copied below carry over its metadata.
		                	expander = new Playlist.PlaylistBuilder(playlist.id, playlist.type);
		        	        if (expander != null) {
		        		        String[] tracks = resources.getStringArray(resIdFiles);
		        		        String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
		        		        String[] trackTypes = resources.getStringArray(resIdTrackTypes);
		        		        expander.source = playlist.source;
		        		        // Overwrite the name and description. Don't overwrite the id.
		        	            expander.name = playlist.name;
		        		        expander.description = playlist.description;
		        		        expander.imageUrl = playlist.imageUrl;
		        		        
		        		        // The four arrays are handed to addTracks together. The result is
		        		        // checked for builder cancellation below before it is used.
		        		        newPlaylist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
		        	        }
		                } 
		        	}
		        }
		        // Expanding the playlist was cancelled, either by a cancel intent and/or
                // by the service being stopped
                if (expander != null && expander.isCancelled()) {
                	// Reached when the builder was cancelled from onStartCommand or onDestroy;
                	// currentPlaylist is not replaced.
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	// Tell the caller the playlist id of the uncompleted playlist
                	broadcastError(null, playlistId);
                	return;
                }                     
                
                if (newPlaylist != null) {
                	
                	// The status becomes EXPANDED and AudioService is told first, and only then is
                	// currentPlaylist swapped and the broadcast sent. An optional save afterwards
                	// moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(newPlaylist);

                	if (newPlaylist != null) {

                    	Intent messageIntent = new Intent();
    	                messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    	                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	                Audio524048_PlaylistManager.currentPlaylist = newPlaylist;
                    	messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
      	                localBroadcastManager.sendBroadcast(messageIntent);              	
                	}
                	
                	if (saveAfterExpanding) {
                		savePlaylist(newPlaylist, filename);
    	        	}              
                	      	
                } else {
                	// No playlist was built, because resources were null or the builder produced
                	// null; the error carries the source playlist's id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
                }
            } else {
            	// There was no current playlist to expand, so the error carries no id.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);            
            }	
        } else if (ACTION_SAVE.equals(action)) {      
        	// SAVING is set here and again inside savePlaylist. The save uses whatever
        	// currentPlaylist holds when this intent reaches the front of the queue.
        	setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);                                       

        } else if (ACTION_CANCEL.equals(action)) {      
        	// Cancelling is handled in onStartCommand
        }     
    }

    
	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, which lets a
	 * cancel reach work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and builder
				// again if they are still running or pending.
				stopSelf();
			}	
		}
		// Every intent, a cancel included, is passed to the superclass to be queued for
		// onHandleIntent, where CANCEL does nothing further.
		return super.onStartCommand(intent, flags, startId);
	}
 
}
