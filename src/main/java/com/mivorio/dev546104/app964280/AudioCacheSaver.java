package com.mivorio.dev546104.app964280;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the app file
 * of that name and broadcasts SAVED, or ERROR when there is no such map or the write fails, or
 * CANCELLED when the service was stopped meanwhile. File format: one line per record,
 * "url TAB fileName TAB cached TAB state TAB progress", UTF-8.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    static void write(AudioCacheMap map, File file) throws IOException {
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            synchronized (map) {
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.write(entry.getKey() + "\t" + item.fileName + "\t" + item.cached + "\t" + item.state.name() + "\t" + item.progress + "\n");
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Started with startForegroundService, which on Android 8+ asks for startForeground on each
     * start.
     */
    static void startForegroundNotification(android.app.Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev546104.app964280.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(map, getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        if (cancelled) {
            result = "CANCELLED";
        }
        Intent resultIntent = new Intent("com.mivorio.dev546104.app964280.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mivorio.dev546104.app964280.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
