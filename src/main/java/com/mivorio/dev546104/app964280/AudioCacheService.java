/*
 * Runs as an Android service that keeps named maps of cached audio items, starts separate services
 * to download files and to save, load, update or merge those maps, and turns their local
 * broadcasts back into item states and app-wide AudioCache broadcasts. One map is current at a
 * time, chosen by currentCacheKey, while a static registry holds maps by name; startSaver
 * registers a map under its file name before starting the saver, whose intent carries only that
 * name. A download request raises activeDownloads, marks its key pending and shows the foreground
 * notification. Each terminal downloader or updater event for a counted key lowers the count, and
 * at zero the service saves the current map if it changed and leaves the foreground. Change and
 * save timestamps decide whether a save is due, and loads of the current cache are merged with the
 * in-memory map when they arrive.
 */
package com.mivorio.dev546104.app964280;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public methods act on the current cacheMap, and onStartCommand maps action intents onto the same
 * methods; cacheMap is replaced whenever the current cache changes, so callers never hold a fixed
 * map through this class.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Name of the SharedPreferences file that holds the notfound_ flags read by isNotFound and
	 * written by markNotFound.
	 */
	private final static String PREFERENCES_NAME = "AudioCacheService";
	/**
	 * Name under which the current map is saved and registered; while it is empty, saveIfChanged
	 * does nothing. Downloads carry it as AUDIO_CACHE_FILENAME so their later events can be
	 * matched against it.
	 */
	private String currentCacheKey = "";
    /**
     * Set in onCreate; every incoming status event and every outgoing AudioCache broadcast passes
     * through it, so the broadcast helpers cannot run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty; saver events for any other name are ignored, and
     * startSaver skips a second request for this same name.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, or empty; startLoader skips a request for this name, and
     * loader cancel, not-found and error events must match it to be acted on.
     */
    private String loadingFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Count of downloads holding the foreground notification: raised once per request in
     * startForegroundNotification and lowered by each terminal event for a counted key; it is
     * clamped at zero, where saveIfChanged runs and the foreground state ends.
     */
    private int activeDownloads;
    // Keys of the downloads which are in progress
    private Set<String> pendingDownloads;
    // Time in milliseconds when the last change was made to any cache item
    private long lastChangeTime;
    // Time in milliseconds when the last completed save operation was requested
    private long lastSaveTime;
    // Time in milliseconds when the running save operation was requested
    private long savingTime;
	// Cache file to load once saving has finished
	private String queuedCacheKey = "";
    /**
     * Built once on first use and reused, so progress updates edit the same notification the
     * foreground state shows.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    // Cache maps registered by file name
	private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When non-null, receives each status change after the broadcast sent by statusBroadcaster.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * Given to every map made current, so a delete reported by the map becomes a DELETED broadcast
     * with key and path, or an ERROR broadcast carrying the unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

	/**
	 * Starts with a default-sized map before onCreate runs; it has no status listener until
	 * onCreate attaches statusBroadcaster.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    // Listens for status changes on the current cache map being used and
    // rebroadcasts them to components using the service.
    private AudioCacheManager.StatusListener statusBroadcaster = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Stamping the change time here is what makes hasUnsavedChanges true: with
            // lastSaveTime 1000 and a change at 1500, 1500 > 1000, so the next saveIfChanged
            // starts a save.
            lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(key, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR events; each acts only when the event's name
     * equals savingFilename, then clears it and starts any load held in queuedCacheKey, so a
     * queued load waits until the save is over.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app964280.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FILENAME");
                // An event for another name, for example from an earlier save whose name was
                // replaced in savingFilename by a newer request, is dropped without touching the
                // timestamps.
                if ((filename != null) && filename.equals(savingFilename)) {
                    // lastSaveTime is set only on SAVED. After a cancel or an error
                    // hasUnsavedChanges stays true, so the next saveIfChanged tries again. The
                    // request time is kept, so a change made while the save ran stays unsaved.
                    lastSaveTime = savingTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((queuedCacheKey != null) && (queuedCacheKey.length() > 0)) {
                        // When startLoader skips because that name is already loading, it leaves
                        // queuedCacheKey set, so the reset after the call is what clears it in
                        // that case.
                        startLoader(queuedCacheKey);
                        queuedCacheKey = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app964280.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Save cancellations reuse the AudioCache CANCELLED action and FILENAME extra
                    // that load cancellations also use.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((queuedCacheKey != null) && (queuedCacheKey.length() > 0)) {
                        startLoader(queuedCacheKey);
                        queuedCacheKey = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app964280.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // The error broadcast carries an empty FILE extra, so listeners learn that a
                    // save failed but not which one.
                    broadcastError();
                    savingFilename = "";
                    if ((queuedCacheKey != null) && (queuedCacheKey.length() > 0)) {
                        startLoader(queuedCacheKey);
                        queuedCacheKey = "";
                    }
                }
            }
        }
    }

    /**
     * Splits loader results in two: those flagged MERGE_AND_DELETE come from mergeAndDelete and
     * are folded into the current map, the rest are loads of a named cache and are applied only if
     * that name is still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app964280.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app964280.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCacheFile returns false when the name is the current key or has no
                        // registered map; then no LOADED broadcast is sent and the change time
                        // stays as it was.
                        if (AudioCacheService.mergeCacheFile(AudioCacheService.this, filename)) {
                            // The merged map counts as changed, so the next saveIfChanged writes
                            // it under the current key.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load that finishes after the current key has moved to another name is
                        // dropped here.
                        if (filename.equals(currentCacheKey)) {
                            // With mergeCurrent true, the in-memory map is merged into the
                            // loaded one, so items changed while the load ran are kept.
                            setCurrentCache(filename, true);
                            // Clearing the queued key when it matches stops the saver receiver
                            // from loading the same file again after the next save.
                            if (filename.equals(queuedCacheKey)) {
                                queuedCacheKey = "";
                            }
                            // As in the merge branch, the loaded state counts as a change so the
                            // next saveIfChanged writes it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app964280.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FILENAME");
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev546104.app964280.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app964280.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is recorded in preferences, and mergeAndDelete then
                    // skips that name on later calls.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app964280.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev546104.app964280.extra.MERGE_AND_DELETE", false);
                // A failed merge sends no broadcast and does not mark the name as not found, so a
                // later mergeAndDelete can try it again.
                if (mergeAndDelete) {
                    // ignore
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Maps downloader events onto the current map: DOWNLOADING and DOWNLOADED set item states,
     * PROGRESS only redraws the notification, and DOWNLOADED, CANCELLED and ERROR end the count
     * for a counted key by removing it from the pending set and lowering activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Get filename of the cache map the download URI is for
            String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.AUDIO_CACHE_FILENAME");
            // AUDIO_CACHE_FILENAME is the cache key that was current when the download was
            // requested. Events for other keys still reach the active map, but only when that map
            // already reports the item as downloaded; a cancel or an error also when the download
            // is pending, so its count ends.
            boolean current = (filename != null) && filename.equals(currentCacheKey);
            // When a download starts update the status of the item
            if ("com.mivorio.dev546104.app964280.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FROM_URI");
                // The key joins the pending set here as well as in startDownload; the set holds it
                // once either way.
                if ((key != null) && (key.length() > 0) && (current || cacheMap.isDownloaded(key))) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    AudioCacheService.this.broadcastDownloading(key, path);
                }
            }
            // When a download completes mark the item as DOWNLOADED and start playback if requested
            if ("com.mivorio.dev546104.app964280.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FROM_URI");
                if ((key == null) || (key.length() == 0)) {
                    return;
                }
                if (current || cacheMap.isDownloaded(key)) {
                    // Mark the item as downloaded
                    String path = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.TO_PATH");
                    cacheMap.setFlag(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // Do playback if requested
                    boolean replay = intent.getBooleanExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", false);
                    // A PendingIntent that was cancelled meanwhile is skipped without error.
                    if (replay) {
                        PendingIntent replayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY_INTENT");
                        if (replayIntent != null) {
                            try {
                                replayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ok to ignore this error
                            }
                        }
                    }
                    // Whether this event ends a count must be read before the key leaves the
                    // pending set: for a pending key from another cache, isPending is true now but
                    // false after the removal, which would skip the decrement.
                    boolean counted = current || isPending(key);
                    // Remove the key from pending downloads and update the number of active downloads if required
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            // The set is dropped when empty; isPending treats null as no pending
                            // keys.
                            pendingDownloads = null;
                        }
                    }
                    // Broadcast the completed download
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    // Example: with activeDownloads at 1, this event takes it to 0, so the current
                    // map is saved if changed and stopForeground(true) also removes the
                    // notification.
                    if (counted) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // Call the updater to make the downloaded file available to the Cache map it belongs to
                if (!current) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.TO_PATH");
                    startUpdater(AudioCacheService.this, filename, key, path, intent);
                }
                return;
            }

            // Update the progress of a download
            if ("com.mivorio.dev546104.app964280.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FROM_URI");
                if ((key == null) || (key.length() == 0)) {
                    return;
                }
                if (!current && !cacheMap.isDownloaded(key)) {
                    return;
                }
                // Both sizes default to 0 when the extras are missing, giving setProgress(0, 0,
                // false), which shows no progress bar.
                long partial = intent.getLongExtra("com.mivorio.dev546104.app964280.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.mivorio.dev546104.app964280.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.TO_PATH");
                String filenameOnly = "";
                if (path != null) {
                    filenameOnly = getFileName(path);
                }
                // Update the progress in the status bar
                NotificationCompat.Builder builder = getNotificationBuilder();
                builder.setContentText(filenameOnly)
                        .setProgress((int) total, (int) partial, false);
                Notification notification = builder.build();
                // Same notification id as startForeground, so each update replaces the foreground
                // notification instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            // Update the status of a cancelled download
            if ("com.mivorio.dev546104.app964280.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FROM_URI");
                if ((key == null) || (key.length() == 0)) {
                    return;
                }
                // Unlike DOWNLOADING and PROGRESS, a pending key from another cache passes this
                // check.
                if (!current && !cacheMap.isDownloaded(key) && !isPending(key)) {
                    return;
                }
                // The CANCELLED state is set even when the event is not counted, as for an item
                // that only passed because the current map reports it as downloaded.
                cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                boolean counted = current || isPending(key);
                if (counted) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            // Update the status of a download which encountered an error
            if ("com.mivorio.dev546104.app964280.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FROM_URI");
                if ((key == null) || (key.length() == 0)) {
                    return;
                }
                if (!current && !cacheMap.isDownloaded(key) && !isPending(key)) {
                    return;
                }
                // Advise listeners about the error
                cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                String error = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0)) {
                    // Here the error text goes in the FILE extra, while broadcastErrorMessage puts
                    // the key in FILE and the text in ERROR_MESSAGE; with no text, broadcastError
                    // sends an empty FILE.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.mivorio.dev546104.app964280.extra.FILE", error);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    AudioCacheService.this.broadcastError();
                }
                boolean counted = current || isPending(key);
                if (counted) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results, which exist only for files downloaded for a cache other than
     * the current one; only keys still in the pending set change the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app964280.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.PATH");
                    // Do playback if requested
                    boolean replay = intent.getBooleanExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", false);
                    if (replay) {
                        PendingIntent replayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY_INTENT");
                        if (replayIntent != null) {
                            try {
                                replayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ok to ignore this error
                            }
                        }
                    }
                    // isPending being true also guarantees pendingDownloads is non-null for the
                    // removal.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still gets the DOWNLOADED broadcast, but the
                        // count is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev546104.app964280.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.KEY");
                // Cancelled or failed updates send no broadcast; they only end the count for a
                // pending key.
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev546104.app964280.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

	/**
	 * Size passed to each AudioCacheMap created in this class.
	 */
	static int getDefaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up shared state and registers one receiver per helper service; the null checks keep a
     * receiver from being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // directory is a static field of AudioCacheMap, so this sets the folder for every map in
        // the process, including the one made before onCreate.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channel for Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id audio_cache must match the one in getNotificationBuilder; low
            // importance with no badge, lights or vibration keeps download progress quiet, and
            // VISIBILITY_SECRET hides it on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Create a cache map if none has been set
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = statusBroadcaster;
        // Add listener to listen for broadcasts from FileDownloader and send the broadcasts to listeners within
        // the app.
        if (downloaderReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev546104.app964280.FileDownloader.broadcast.DOWNLOADED");
            statusFilter.addAction("com.mivorio.dev546104.app964280.FileDownloader.broadcast.DOWNLOADING");
            statusFilter.addAction("com.mivorio.dev546104.app964280.FileDownloader.broadcast.PROGRESS");
            statusFilter.addAction("com.mivorio.dev546104.app964280.FileDownloader.broadcast.CANCELLED");
            statusFilter.addAction("com.mivorio.dev546104.app964280.FileDownloader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, statusFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev546104.app964280.AudioCacheSaver.broadcast.SAVED");
            statusFilter.addAction("com.mivorio.dev546104.app964280.AudioCacheSaver.broadcast.CANCELLED");
            statusFilter.addAction("com.mivorio.dev546104.app964280.AudioCacheSaver.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, statusFilter);
                // Clearing the markers on registration means no save or load counts as running in
                // a new service instance.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            // Listen for messages from the loader and set the flag loadingFilename to blank (and any other operation
            // which should occur afterwards).
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev546104.app964280.AudioCacheLoader.broadcast.LOADED");
            statusFilter.addAction("com.mivorio.dev546104.app964280.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusFilter.addAction("com.mivorio.dev546104.app964280.AudioCacheLoader.broadcast.CANCELLED");
            statusFilter.addAction("com.mivorio.dev546104.app964280.AudioCacheLoader.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, statusFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Listen for messages from the updater and broadcast successful download message if the item has been
            // inserted into the cache. Remove the download from pending downloads set and stop the foreground process
            // if there are no more downloads going on.
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev546104.app964280.AudioCacheUpdater.broadcast.SAVED");
            statusFilter.addAction("com.mivorio.dev546104.app964280.AudioCacheUpdater.broadcast.CANCELLED");
            statusFilter.addAction("com.mivorio.dev546104.app964280.AudioCacheUpdater.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, statusFilter);
            }
        }
    }

    /**
     * Dispatches on the action; for SAVE_CACHE and LOAD_CACHE an empty or missing FILENAME falls
     * back to currentCacheKey, and if that is empty too no saver or loader starts because both
     * skip empty names.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up without touching any cache.
        if (action.equals("com.mivorio.dev546104.app964280.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev546104.app964280.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentCacheKey != null) && (currentCacheKey.length() > 0)) {
                    filename = currentCacheKey;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev546104.app964280.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save runs whatever the timestamps say.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev546104.app964280.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentCacheKey != null) && (currentCacheKey.length() > 0)) {
                    filename = currentCacheKey;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev546104.app964280.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.mivorio.dev546104.app964280.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE here only decides whether an existing cached file ends the request early;
            // the downloader itself is sent OVERWRITE false.
            startDownload(intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev546104.app964280.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev546104.app964280.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FROM_URI"));
        }
        // Do not restart the service if it is killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true to call onRebind for further binding attempts after unbound
        return true;
    }

    /**
     * Receivers are unregistered before the final save, so no saver event reaches this instance;
     * the save is started with the current map before cacheMap is cleared, and startSaver has
     * registered that map in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so dropping its listeners stops it from
            // calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Title, icon and flags are set once; content text and progress are changed on the shared
     * builder by each caller, so the last values carry over into the next notification built.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Every call raises the count by one and reissues the foreground notification under the
        // same id, replacing the previous one.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Loads the cache map for a key and sets to the current cache
    private void setCurrentCache(String key, boolean mergeCurrent) {
        // For an unregistered key an empty map becomes current at once and a load starts; when
        // LOADED for this key arrives, the receiver calls this again with mergeCurrent true, and
        // if the map then registered under the key differs from cacheMap, the in-memory items are
        // merged into it.
        AudioCacheMap newCacheMap = getCacheMap(key);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusBroadcaster;
            // Registering the empty map first means a second call for the same key finds it
            // instead of making another map.
            registerCacheMap(key, cacheMap);
            startLoader(key);
        } else {
            newCacheMap.deleteCallback = deleteCallback;
            newCacheMap.statusListener = statusBroadcaster;
            if (mergeCurrent) {
                if ((cacheMap != null) && (newCacheMap != cacheMap)) {
                    newCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        // The key is set after the map; the loader's LOADED event for it is acted on only while it
        // stays current.
        currentCacheKey = key;
    }

    // Merges the map loaded from a file with the current map, makes the result current and deletes the file.
    private static boolean mergeCacheFile(AudioCacheService service, String filename) {
        // Worked through: with current key main and filename old registered as map O, O takes the
        // service listeners, absorbs the current map's items, becomes cacheMap and is registered
        // under main; then the file old is deleted in the background, notfound_old is set and old
        // leaves the registry.
        if ((filename == null) || (filename.length() <= 0) || filename.equals(service.currentCacheKey)) {
            // Ignore the message if filename does not specify a filename (or it is the current cache map)
            return false;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        if (cache == null) {
            // Ignore the message if filename cannot be retrieved from the cache
            return false;
        }
        if (cache != null) {
            // Make the loaded map, with the current items merged in, the active map and register it
            // under the current key.
            cache.deleteCallback = service.deleteCallback;
            cache.statusListener = service.statusBroadcaster;
            if ((cache != service.cacheMap) && (service.cacheMap != null)) {
                cache.mergeFrom(service.cacheMap);
            }
            service.cacheMap = cache;
            // With an empty current key registerCacheMap ignores the call, so the merged map is
            // current but not registered under any name.
            AudioCacheService.registerCacheMap(service.currentCacheKey, service.cacheMap);
        }
        // Delete the file after merging is complete
        File file = service.getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean result) {
                }
            }).execute(path);
        }
        // Marked not found so mergeAndDelete skips this name from now on.
        markNotFound(service, filename);
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Every outgoing broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter has to list
     * that category to match, as the filters in onCreate do for incoming events.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for downloads of the current map and again from the updater receiver for files stored
     * into another cache.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra, so the error is not tied to any key or file.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload when the file is already on disk; no download is counted for it.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS carries the enum constant's name, so a receiver can turn it back with
     * CacheState.valueOf.
     */
    private void broadcastStatusChanged(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app964280.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app964280.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev546104.app964280.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    // Saves the current cache map if it has changed since it was last saved
    private void saveIfChanged() {
        // Depends on currentCacheKey: with no current key startSaver ignores the request and the
        // changes remain unsaved.
        if (hasUnsavedChanges()) {
            startSaver(currentCacheKey, cacheMap);
        }
    }

    /**
     * Unlike saveIfChanged, this saves under the given name regardless of the timestamps.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * savingTime is taken at request time: a save requested at 2000 that reports SAVED sets
     * lastSaveTime to 2000, so a change stamped 2100 during the save still leaves
     * hasUnsavedChanges true.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
            // Skip if this file is already being saved
            if (filename.equals(savingFilename)) {
                return;
            }
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.mivorio.dev546104.app964280.extra.FILENAME", filename);
            savingFilename = filename;
            savingTime = System.currentTimeMillis();
            // Android requires a service started with startForegroundService to call
            // startForeground shortly after it starts.
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns the part after the last slash: "/a/b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3"
     * because the backslash is searched only when no forward slash exists, a name without
     * separators comes back unchanged, and null gives "".
     */
    static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * @param filename - Name of the audio cache file the item belongs to
     * @param key - Key of the item
     * @param path - Path of the downloaded file
     * @param intent - Original intent from the downloader, whose extras are passed on to the updater
     */
    private static void startUpdater(AudioCacheService service, String filename, String key, String path, Intent intent) {
        // All three strings must be non-empty; otherwise no updater starts and nothing is
        // reported.
        if ((filename != null) && !filename.isEmpty() && (key != null) && !key.isEmpty() && (path != null) && !path.isEmpty()) {
            Intent updaterIntent = new Intent(
                    "com.mivorio.dev546104.app964280.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    service.getApplicationContext(),
                    AudioCacheUpdater.class
            );
            if (intent != null) {
                // Add original parameters - allows the updater to perform replay if the downloaded file is set
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.mivorio.dev546104.app964280.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.mivorio.dev546104.app964280.extra.KEY", key);
            updaterIntent.putExtra("com.mivorio.dev546104.app964280.extra.PATH", path);
            android.support.v4.content.ContextCompat.startForegroundService(service, updaterIntent);
        }
    }

    /**
     * Unlike the saver, the loader is started with plain startService; loadingFilename is set
     * before the start so a repeat request for the same name is skipped.
     */
    void startLoader(String filename) {
        // Skip if this file is already being loaded
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev546104.app964280.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(queuedCacheKey)) {
                queuedCacheKey = "";
            }
        }
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // An ArraySet holds each key once, so a key added both by startDownload and by the
            // DOWNLOADING event leaves with a single remove.
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    boolean isPending(String key) {
        // Returns false when the set or the key is null, so callers need not check either.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    private boolean hasUnsavedChanges() {
        // Strict comparison: both times start at 0, so a new instance has no unsaved changes, and
        // equal times count as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private static boolean isNotFound(Context context, String key) {
        // Reads notfound_ plus the key, defaulting to false; a null or empty key reads as false.
        boolean isNotFound = false;
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return isNotFound;
    }

    private static void markNotFound(Context context, String key) {
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences.Editor editor;
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    // apply updates the in-memory preferences at once and writes to disk
                    // asynchronously; this class has no method that sets the flag back to false.
                    editor.apply();
                }
            }
        }
    }

    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        // A null or empty key is ignored, a null map removes the entry, and the ConcurrentHashMap
        // is made on first registration.
        if ((key == null) || (key.length() <= 0)) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(key, cacheMap);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key) {
        // Returns null for an empty key, an unknown key, or before any registration.
        if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(key);
        }
        return null;
    }

    // Methods for service interface ----------------------------------------------------------------------------------

    public void selectCache(String name) {
        // name must be non-null. The current name returns at once; with no current key the named
        // map is adopted with the in-memory items merged in, so items set before any cache was
        // chosen are kept; otherwise the current map is saved under its old name and the new one
        // replaces it without merging.
        if (name.length() > 0) {
            if (cacheMap != null) {
                if (name.equals(currentCacheKey)) {
                    return;
                }
                if ((currentCacheKey == null) || (currentCacheKey.length() <= 0)) {
                    setCurrentCache(name, true);
                    return;
                }
                saveCurrent();
            }
            setCurrentCache(name, false);
        }
    }

    /**
     * Saves the current cache using an intent
     */
    private void saveCurrent () {
        // With an empty current key both the registration and the save are skipped by their own
        // checks.
        registerCacheMap(currentCacheKey, cacheMap);
        saveCache(currentCacheKey);
    }

    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            // With no map, as after onDestroy, callers get CacheItem.empty() rather than null.
            return CacheItem.empty();
        }
    }

    public boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public boolean download(String fromUri) {
        // Same as startDownload without overwrite, autoplay or a replay intent.
        return startDownload(fromUri, false, false, null);
    }

    public boolean startDownload(String fromUri, boolean overwrite, boolean replay, PendingIntent intent) {
        // Do not start a download if item is pending
        if (isPending(fromUri)) {
            return true;
        }
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String cachedPath = cacheMap.getFilePath(fromUri);
            File file = new File(cachedPath);
            if (file.exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, cachedPath);
                return true;
            }
        }
        // The disabled check comes after the cache lookup, so files already on disk are still
        // reported as cached while caching is off.
        if (!CacheSettings.isEnabled()) {
            return false;
        }
        // Counted only for a download that is requested, so each count ends with a downloader event.
        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");
        Notification notification = builder.build();
        startForegroundNotification(notification);
        // Set item state to QUEUED (service will switch to DOWNLOADING when it starts the download) and set
        // the path to the downloaded file.  Make cache directory if it does not exist.
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        File filePath = new File(cacheMap.getDirectory());
        // Creates the cache folder and its parents if they are missing.
        filePath.mkdirs();
        String storagePath = cacheMap.createFilePath(fromUri);
        cacheMap.setFilePath(fromUri, storagePath);
        Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fromUri);
        // TO_PATH is read back from the map after setFilePath, so the downloader gets the path as
        // the map now reports it.
        downloader.putExtra("com.mivorio.dev546104.app964280.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        downloader.putExtra("com.mivorio.dev546104.app964280.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY", replay);
        // Stamped with the cache current at request time; the receivers compare it with
        // currentCacheKey when events return.
        downloader.putExtra("com.mivorio.dev546104.app964280.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
        downloader.putExtra("com.mivorio.dev546104.app964280.extra.TIMESTAMP", System.currentTimeMillis());
        // If using an intent for autoplay, place it in the download request
        if (intent != null) {
            downloader.putExtra("com.mivorio.dev546104.app964280.extra.AUTOPLAY_INTENT", intent);
        }
        // Do not allow the overwriting of existing files
        downloader.putExtra("com.mivorio.dev546104.app964280.extra.OVERWRITE", false);
        ArrayList<String> rejectors = new ArrayList<String>();
        rejectors.add("text/html");
        downloader.putStringArrayListExtra("com.mivorio.dev546104.app964280.extra.UNACCEPTABLE_MIME_TYPES", rejectors);
        startService(downloader);
        // The key becomes pending only after the downloader is started, and stays so until a
        // terminal downloader or updater event removes it.
        addPendingDownload(fromUri);
        return true;
    }

    public void cancelDownload(String fromUri) {
        if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return;
        }
        // Check if the item is queued for download and if it is then cancel it
        CacheItem.CacheState state = cacheMap.getStatus(fromUri);
        if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
            Intent intent = new Intent("com.mivorio.dev546104.app964280.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev546104.app964280.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev546104.app964280.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev546104.app964280.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
            startService(intent);
        }
    }

    public boolean deleteCachedFile(String key) {
        // Returns true when a delete was started, when a missing file's flag was cleared, and also
        // when the item has no path, in which case nothing changes; false when there is no map,
        // the key is empty, caching is off or the key is not cached.
        if ((cacheMap == null) || (key == null) || (key.length() <= 0)) {
            // Item does not exist
            return false;
        }
        if (!CacheSettings.isEnabled()) {
            return false;
        }
        if (!cacheMap.isCached(key)) {
            // Item not in map
            return false;
        }
        final String path = cacheMap.getFilePath(key);
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            if (file.exists()) {
                final String fkey = key;
                // The callback reads cacheMap when it runs, so it updates whichever map is current
                // at that moment.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        if (result) {
                            cacheMap.setFlag(fkey, false);
                            cacheMap.setStatus(fkey, CacheItem.CacheState.READY);
                            broadcastDeleted(fkey, path);
                        } else {
                            broadcastErrorMessage(fkey, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // File already gone - clear the flag and set the status to READY
                cacheMap.setFlag(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * The accessors below delegate to the current map and fall back to false, an empty string or
     * no action when cacheMap is null.
     */
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public String getItemFilename(String key) {
        if (cacheMap != null) {
            return cacheMap.getItemFilename(key);
        }
        return "";
    }

    public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setItemProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * filename must be non-null. Names marked not found and the current cache are skipped.
     * AudioCacheLoaderReceiver treats results flagged MERGE_AND_DELETE as merges, not as a switch
     * of the current cache.
     */
    public void mergeAndDelete(String filename) {
        if ((filename.length() <= 0) || isNotFound(this, filename) || filename.equals(currentCacheKey)) {
            // Do not merge if there is no file to merge or if it is the current map
            return;
        }
        // Started with plain startService and without touching loadingFilename, so it neither
        // blocks nor is blocked by a load of the current cache; the result comes back through the
        // merge branch of AudioCacheLoaderReceiver.
        Intent merger = new Intent(this, AudioCacheLoader.class);
        merger.putExtra("com.mivorio.dev546104.app964280.extra.FILENAME", filename);
        merger.putExtra("com.mivorio.dev546104.app964280.extra.MERGE_AND_DELETE", true);
        startService(merger);
    }
}
