/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus in a volatile field and in private SharedPreferences,
 * so other components can poll it through readStatus, isSaving, isLoading and isExpanding. The
 * static loadedPlaylist is the shared state. LOAD sets it, EXPAND reads it and replaces it with
 * the built result, and SAVE writes it to a file. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. CANCEL is handled on the main thread in onStartCommand,
 * which flags the instance and cancels the loader or expander the worker is using.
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

public class Audio524047_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names below begin with this prefix, which getActionPrefix exposes;
     * the extra names and the preferences file name do not.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.";
    private static final String PREFERENCES_FILENAME = "com.mivorio.dev546104.app964280.Audio524047.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    private static final String PLAYLIST_LOADED_INTENT = "com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_INTENT = "com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_INTENT = "com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_INTENT = "com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_INTENT = "com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.broadcast.ERROR";
    private static final String LOAD_ACTION = "com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.action.EXPAND";
    private static final String CANCEL_ACTION = "com.mivorio.dev546104.app964280.Audio524047.PlaylistManager.action.CANCEL";
    private static final String FILENAME_EXTRA = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILENAME";
    private static final String STATUS_EXTRA = "com.mivorio.dev546104.app964280.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev546104.app964280.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev546104.app964280.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev546104.app964280.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev546104.app964280.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev546104.app964280.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev546104.app964280.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives any one service instance. It is written by a successful load, by
     * expansion and by setLoadedPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread. It is only ever
     * set to true here, and a new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * send this value as STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Held in fields so that onStartCommand and onDestroy, on the main thread, can cancel the
     * object the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio524047_PlaylistManager() {
        super("Audio524047_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Returns UNKNOWN when the preferences hold no status entry. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        
        if (preferences != null && preferences.contains(STATUS_PREF)) {
        	String statusName = preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        
        return result;
    }
    
    /**
     * EXPANDING counts as both saving and loading, so a caller that polls either check sees an
     * expansion as busy.
     */
    static boolean isSaving(ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper wrapper) {
    	PlaylistStatus status = readStatus(wrapper);
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Installs the playlist that a later EXPAND or SAVE intent acts on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
	    Audio524047_PlaylistManager.loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
    
    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so it is delivered to this service's onHandleIntent.
        Intent result = new Intent(LOAD_ACTION, null, context, Audio524047_PlaylistManager.class);
        
        result.putExtra(FILENAME_EXTRA, filename);
        // A maximum age of 0 switches off the age test in loadPlaylist, which only runs when the
        // maximum is above 0. Any file that loads without failure or cancellation is then accepted
        // as FRESH.
        result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // Always fresh
        
        return result;
    }
    
	/**
	 * commit() writes synchronously, so the new status is stored before the broadcast that follows
	 * it. A receiver that calls readStatus therefore sees the matching value.
	 */
	private void saveStatus(String pref, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	
        	if (editor != null) {
	        	editor.putString(pref, value.name());
	        	editor.commit();
        	}
        }
	}
	
	/**
	 * Keeps the in-memory status and the persisted status in step; every status change in this
	 * class goes through here.
	 */
	private void setStatus(PlaylistStatus status) {
	    this.status = status;
	    
	    saveStatus(STATUS_PREF, status);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created here because the broadcast helpers need it; intents are only handled after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        
        intent.setAction(PLAYLIST_SAVED_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader is the one writing the file, so its state is left alone.
        // Otherwise a pending or running load is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Sends the current status so receivers can tell which step failed. The filename and playlist
     * id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ERROR_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        
        if (filename != null) {
        	intent.putExtra(FILENAME_EXTRA, filename);
        }
        
        if (playlistId != null) {
        	intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The status is set at the start of each branch, so readStatus reports the work in
        // progress while it runs.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (LOAD_ACTION.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to one day only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxPlaylistAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                                                                86400000L); // one day
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxPlaylistAge);

                    // Cancellation is checked after loadPlaylist returns, either through the flag
                    // or through the loader or expander state. When it is found, CANCELLED_LOADING
                    // replaces whatever status the load set.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                        	if (playlist != null) {
	                            final Intent broadcastIntent = new Intent();
	                            
	                            broadcastIntent.setAction(PLAYLIST_LOADED_INTENT);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            // The shared playlist is stored before the broadcast, so a
	                            // receiver calling getLoadedPlaylist gets this playlist.
	                            loadedPlaylist = playlist;
	                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
	                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
	                            
	                            broadcastManager.sendBroadcast(broadcastIntent);
                        	}
                        } else {
                            final Intent broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_INTENT);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the filename extra is missing or empty; no load is attempted.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                
            	// This local copy shadows the static field for the rest of this branch.
            	Playlist loadedPlaylist = getLoadedPlaylist();
            	
            	if (loadedPlaylist != null) {
	            	Playlist playlist = null;
	            	final String originalPlaylistId = loadedPlaylist.id;
	        		// Each id must name a string-array resource, because getStringArray is called
	        		// with all four.
	        		final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	        		final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	        		final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	        		final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
	        		final String filename = intent.getStringExtra(FILENAME_EXTRA);
	        		// The filename must not be "" and the extra must be true. A null filename
	        		// still passes this test, and savePlaylist then rejects it, ending in
	        		// ERROR_SAVING with an error broadcast.
	        		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
	            		
	        		if (cancelled) {
		            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
		                this.broadcastError(null, originalPlaylistId);
		                return;
		            } else {
		            	if (loadedPlaylist != null) {
		            		final Resources resources = getResources();
		            		
		            		if (resources != null) {
				            	// The builder gets the loaded playlist's id and name and its four
				            	// source fields. The tracks come from the four resource arrays.
				            	expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
				                
				                if (expander != null) {
				                	final String[] files = resources.getStringArray(filesResId);
				                	final String[] titles = resources.getStringArray(titlesResId);
				                	final String[] descriptions = resources.getStringArray(descriptionsResId);
				                	final String[] trackTypes = resources.getStringArray(trackTypesResId);
				                	
				                	expander.fileSource = loadedPlaylist.fileSource;
				                	expander.titleSource = loadedPlaylist.titleSource;
				                	expander.descriptionSource = loadedPlaylist.descriptionSource;
				                	expander.trackTypeSource = loadedPlaylist.trackTypeSource;
					            	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				                }
		            		}
		            	}
		            }
	        		
	        		// Checked after build, so a cancel that arrives during the build wins over a
	        		// built result.
	        		if (expander != null && expander.isCancelled()) {
	        			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			this.broadcastError(null, originalPlaylistId);
	        		} else if (playlist != null) {
	            		this.setStatus(PlaylistStatus.EXPANDED);
	            		
	            		// AudioService gets the new playlist before the broadcast goes out.
	            		AudioService.onPlaylistExpanded(playlist);
	            		
	                    if (playlist != null) {
	                        final Intent broadcastIntent = new Intent();
	                        
	                        broadcastIntent.setAction(PLAYLIST_EXPANDED_INTENT);
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Replacing the shared playlist means a later SAVE writes the expanded
	                        // version.
	                        Audio524047_PlaylistManager.loadedPlaylist = playlist;
	                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
	                        
	                        broadcastManager.sendBroadcast(broadcastIntent);
	                    }
		                
		                // Saving runs synchronously on the same worker. The status moves from
		                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		                if (saveAfterExpanding) {
		                	savePlaylist(playlist, filename);
		                }
	            	} else {
		            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);	
		                this.broadcastError(null, originalPlaylistId);
	            	}
            	} else {
            		// No playlist has been loaded, so the error carries neither filename nor
            		// playlist id.
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            	}
            } else if (SAVE_ACTION.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                
                // SAVE always writes the shared playlist; when it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
		// Requires a playlist and a non-empty filename; otherwise control falls to the
		// ERROR_SAVING path at the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);    
        
            // Stored in the field, so a CANCEL arriving during the save can still mark this loader
            // CANCELLED; onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
            	return;
            }
            
        	try {
        		this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                
                // The early return skips the error path below, which is reached only on invalid
                // input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
		
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
    	this.broadcastError(filename, null);
	}
    
	/**
	 * Returns null when the load is cancelled (status stays LOADING), stale, missing or
	 * failing. Only a fresh playlist is returned and passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Assigned before load runs, so a cancel from the main thread can reach this loader.
        this.loader = new Playlist.PlaylistLoader();
        
        if (this.loader != null) { 
	        try {
	            final long currentTimeMilliSecs = System.currentTimeMillis();
	            
	            this.loader.load(this, filename);
	            
	            // On cancellation the status stays LOADING here, and onHandleIntent then sets
	            // CANCELLED_LOADING from loader.isCancelled(). A failure sets ERROR_LOADING
	            // instead.
	            if (this.loader.isCancelled() || this.loader.hasFailed()) {
	                // Nothing to hand back once loading was cancelled or failed
	                if (this.loader.hasFailed()) {
	                    this.setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	                return null;
	            } else {
	            	Playlist result = null;
	            	// The clock is read before load(), so the file's own write time can give a
	            	// negative age. Example: now 100,000,000 and timestamp 10,000,000 gives an
	            	// age of 90,000,000. With the one-day default of 86,400,000 that counts as
	            	// STALE.
	            	final long playlistAge = currentTimeMilliSecs - loader.timestamp;
	            	
	                // The age test runs only when the maximum is above 0. With a maximum of 0, any
	                // age counts as FRESH. With the one-day maximum, a current time of 1,000 and a
	                // timestamp of 1,500 give an age of -500, which counts as STALE.
	                if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
	                    this.setStatus(PlaylistStatus.STALE);
	                } else {
	                	// Only a fresh result is converted and passed to AudioService; a STALE
	                	// load returns null.
	                	result = loader.toPlaylist(this);
	                    this.setStatus(PlaylistStatus.FRESH);
	                    
	                    AudioService.onPlaylistLoaded(result);
	                }
	
	                return result;
	            }
	        } catch (FileNotFoundException e) {
	            // Caught before IOException, of which it is a subclass, so a missing file gets
	            // NOT_FOUND rather than ERROR_LOADING.
	            this.setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	            this.setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return null;
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still busy with an
		// earlier intent. The CANCEL intent is still passed on to super and queued, and
		// onHandleIntent does nothing with it.
		if (intent != null
				&& CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
