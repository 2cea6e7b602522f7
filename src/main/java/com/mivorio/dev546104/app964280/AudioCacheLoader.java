package com.mivorio.dev546104.app964280;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the app file FILENAME (written by AudioCacheSaver) into a new cache map, registers it
 * under that name (AudioCacheService.registerCacheMap) and broadcasts LOADED; FILE_NOT_FOUND when
 * there is no such file, ERROR when it cannot be read, CANCELLED when the service was stopped
 * meanwhile. Each broadcast carries FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.fileName = fields[1];
                item.cached = Boolean.parseBoolean(fields[2]);
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                // A download that ran when the index was saved is queued again for the syncs to resume
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                item.progress = Integer.parseInt(fields[4]);
                map.items.put(fields[0], item);
            }
        } catch (RuntimeException rex) {
            throw new IOException("Bad cache file " + file, rex);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, read(file));
                result = "LOADED";
            } catch (IOException ioex) {
                ioex.printStackTrace();
                result = "ERROR";
            }
        }
        if (cancelled) {
            result = "CANCELLED";
        }
        Intent resultIntent = new Intent("com.mivorio.dev546104.app964280.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev546104.app964280.extra.FILENAME", filename);
        resultIntent.putExtra("com.mivorio.dev546104.app964280.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev546104.app964280.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
