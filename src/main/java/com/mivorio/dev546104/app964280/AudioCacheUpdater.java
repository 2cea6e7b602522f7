package com.mivorio.dev546104.app964280;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache map AUDIO_CACHE_FILENAME (the
 * registered map, else the one in that app file, else a new one) and writes that map to its
 * file. Broadcasts SAVED, ERROR, or CANCELLED when the service was stopped meanwhile, each with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(map, file);
            result = "SAVED";
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        if (cancelled) {
            result = "CANCELLED";
        }
        Intent resultIntent = new Intent("com.mivorio.dev546104.app964280.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
