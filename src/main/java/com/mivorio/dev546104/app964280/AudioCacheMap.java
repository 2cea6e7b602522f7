package com.mivorio.dev546104.app964280;

import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory cache index: one CacheItem per track url, at most size of them. When a new record
 * would pass that size the oldest record is dropped, and its kept file is deleted and reported to
 * deleteCallback. State changes are reported to statusListener.
 */
public class AudioCacheMap {
    /**
     * Stands for "no map"; it holds no record.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * Folder the downloaded files are kept in, set by AudioCacheService when it starts.
     */
    static String directory = "";

    /**
     * The kept file of a track in the download cache the screens select ("audio_cache.dat"), else
     * the track's uri.
     */
    static String getSource(String uri) {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = cache != null && cache.isCached(uri) ? cache.getFilePath(uri) : "";
        return new File(path).isFile() ? path : uri;
    }

    public AudioCacheManager.StatusListener statusListener;
    public DeleteListener deleteCallback;
    private final int maxSize;
    // Records by url, oldest first. AudioCacheSaver and AudioCacheLoader read and fill it.
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) {
                return false;
            }
            final String key = eldest.getKey();
            final String path = getPath(eldest.getValue());
            if (eldest.getValue().cached && new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean result) {
                        if (deleteCallback != null) {
                            deleteCallback.onDelete(key, path, result);
                        }
                    }
                }).execute(path);
            }
            return true;
        }
    };

    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    public AudioCacheMap(int size, DeleteListener deleteCallback) {
        this.maxSize = size;
        this.deleteCallback = deleteCallback;
    }

    private CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String getPath(CacheItem item) {
        return item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    /**
     * The record of the url, or an empty one (not added) when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * True when the map holds a record of the url, whatever its state.
     */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the record says its downloaded file is kept on disk.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache directory for the url's file, e.g. "1f2e3d4c_track.mp3" for
     * ".../track.mp3". The hash of the url keeps equal names from different urls apart.
     */
    public String createFilePath(String key) {
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    /**
     * Path of the url's file ("" when its record has none). A name that is no url in the map
     * (such as a record's fileName) gives that name's path in the cache directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? getPath(item) : new File(directory, key).getPath();
    }

    public synchronized String getItemFilename(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFilePath(String key, String path) {
        getOrAdd(key).fileName = new File(path).getName();
    }

    public synchronized void setFlag(String key, boolean flag) {
        getOrAdd(key).cached = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        getOrAdd(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        getOrAdd(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        getOrAdd(key).progress = progress;
        setStatus(key, state);
    }

    /**
     * Copies the other map's records into this one; where both hold a url, the other's record wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }
}
