/*
 * Tests the download cache by calling AudioCacheService the way a bound screen does. The
 * background IntentServices it starts (downloader, updater, saver and loader) are each run by hand
 * on the test thread. run() takes the next queued intent for a service type, builds that service,
 * calls its onHandleIntent through reflection, and idles the main looper so the resulting
 * broadcasts reach the cache service. The tests switch caches while work is in flight, cancel
 * downloads, provoke download errors, save and merge index files, and race a save against a later
 * change.
 */
package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import standin.MediaServer;

/** Drives the download cache through its intents, with its background services run as their workers would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev546104.app964280.";
    private Application app;
    private MediaServer server;
    private String base;
    /**
     * Services still bound at the end of a test; a test that destroys its own service removes it
     * here so it is not destroyed twice.
     */
    private final List<AudioCacheService> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        base = app.getString(R.string.media_server_url);
        server = MediaServer.start(base);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        server.stop();
    }

    /** Binds the cache service as a screen does and selects a cache. */
    private AudioCacheService bind(String cacheName) {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        // The instance is taken from the binder's reference, as a screen gets it, rather than from
        // the controller.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) created.onBind(new Intent())).serviceRef.get();
        services.add(service);
        service.selectCache(cacheName);
        return service;
    }

    private Intent nextStarted(Class<?> type) {
        // Intents of other service types that come first are taken off the queue and dropped, so
        // the order of calls to this helper matters.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected in IntentService, so it is reached through reflection; the
        // invocation still runs the subclass's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Runs the next request started for the service on this thread, then delivers the broadcasts. */
    private void run(Class<? extends IntentService> type) throws Exception {
        Intent intent = nextStarted(type);
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
        handle(controller.get(), intent);
        // Destroying the controller runs onDestroy, as the worker would after its last request.
        controller.destroy();
        // Broadcasts the service sent are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadFinishingAfterCacheSwitchUpdatesItsOwnIndex() throws Exception {
        AudioCacheService cache = bind("requesting_cache.dat");
        String url = base + "/cache_tone.mp3";
        cache.download(url);
        // The cache is switched before the download runs, so the result must land in the index
        // that made the request.
        cache.selectCache("switched_cache.dat");
        run(FileDownloader.class);
        run(AudioCacheUpdater.class);
        assertFalse(cache.isDownloaded(url));
        // The requesting cache's index is read straight from its file, not through the service.
        CacheItem item = AudioCacheLoader.read(app.getFileStreamPath("requesting_cache.dat")).getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(new File(cache.getFilePath(item.fileName)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService cache = bind("cancel_cache.dat");
        String url = base + MediaServer.LIVE;
        cache.download(url);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Here the downloader's own worker thread takes the request, so the transfer keeps running
        // while the test goes on.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 1);
        // Polls every 10 ms, for up to about 10 s, until the downloader's listener field is set.
        for (int i = 0; (downloader.listener == null) && (i < 1000); i++) {
            Thread.sleep(10);
        }
        cache.cancelDownload(url);
        // The cancel request goes to the same downloader and queues behind the running download.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // Waits until the downloader's worker has handled both requests
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        CountDownLatch handled = new CountDownLatch(1);
        // A runnable posted to the worker's looper runs only after the requests queued before it,
        // so the latch opens once both are handled.
        new Handler((Looper) looper.get(downloader)).post(handled::countDown);
        assertTrue(handled.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void missingOrNonAudioAnswerEndsInError() throws Exception {
        AudioCacheService cache = bind("error_cache.dat");
        // One URL answers with a missing resource and the other with an HTML page; both must end
        // in ERROR and leave no file.
        for (String url : new String[] {base + "/missing.mp3", base + "/cache_page.html"}) {
            cache.download(url);
            run(FileDownloader.class);
            assertEquals(url, CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        }
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void indexSurvivesSaveLoadAndMerge() throws Exception {
        String kept = base + "/kept.mp3";
        String other = base + "/other.mp3";
        AudioCacheService first = bind("audio_cache.dat");
        AudioCacheService.getCacheMap("audio_cache.dat").setFilePath(kept, "/any/kept.mp3");
        first.setItemFlag(kept, true);
        first.setItemProgressStatus(kept, 42, CacheItem.CacheState.DOWNLOADED);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        run(AudioCacheSaver.class);
        // A screen's own index, as an older version left it
        AudioCacheMap screenMap = new AudioCacheMap(8, null);
        screenMap.setStatus(other, CacheItem.CacheState.CANCELLED);
        AudioCacheService.registerCacheMap("Audio524017_cache.dat", screenMap);
        // This second index is written by calling the saver directly, with only the file name
        // extra.
        handle(Robolectric.buildService(AudioCacheSaver.class).create().get(),
                new Intent().putExtra(P + "extra.FILENAME", "Audio524017_cache.dat"));
        first.onDestroy();
        services.remove(first);
        // Clearing both registrations makes the next bind and the merge read the index files from
        // disk.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio524017_cache.dat", null);

        AudioCacheService cache = bind("audio_cache.dat");
        cache.mergeAndDelete("Audio524017_cache.dat");
        // run is called twice because two loader requests are expected; nextStarted fails the test
        // if the second is missing.
        run(AudioCacheLoader.class);
        run(AudioCacheLoader.class);
        CacheItem item = cache.getCacheItem(kept);
        assertTrue(item.cached);
        // Of the stored path "/any/kept.mp3", only the file name is kept.
        assertEquals("kept.mp3", item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(other).state);
        // The merged index file is deleted once merged.
        assertFalse(app.getFileStreamPath("Audio524017_cache.dat").exists());
    }

    @Test
    public void failedDownloadAfterCacheSwitchCanBeRequestedAgain() throws Exception {
        AudioCacheService cache = bind("failing_cache.dat");
        String url = base + "/missing.mp3";
        cache.download(url);
        cache.selectCache("other_cache.dat");
        run(FileDownloader.class);
        // The failure ended the first request, so this one reaches the downloader
        cache.download(url);
        nextStarted(FileDownloader.class);
    }

    @Test
    public void changeMadeWhileSavingIsSavedLater() throws Exception {
        AudioCacheService cache = bind("saving_cache.dat");
        String url = base + "/kept.mp3";
        cache.setItemStatus(url, CacheItem.CacheState.QUEUED);
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // The saver runs now and writes the QUEUED record.
        handle(Robolectric.buildService(AudioCacheSaver.class).create().get(), nextStarted(AudioCacheSaver.class));
        // The change comes in a later millisecond than the save request
        Thread.sleep(5);
        cache.setItemStatus(url, CacheItem.CacheState.CANCELLED);
        // SAVED arrives after the change; the save at destroy must write it
        shadowOf(Looper.getMainLooper()).idle();
        cache.onDestroy();
        services.remove(cache);
        // The destroy queued another save, which runs here.
        run(AudioCacheSaver.class);
        assertEquals(CacheItem.CacheState.CANCELLED, AudioCacheLoader.read(app.getFileStreamPath("saving_cache.dat")).getItem(url).state);
    }

    @Test
    public void downloaderKeepsAnExistingFile() throws Exception {
        String url = base + "/cache_tone.mp3";
        File dst = new File(app.getFilesDir(), "tone.mp3");
        Files.write(dst.toPath(), "old".getBytes());
        // With OVERWRITE false and a file already at TO_PATH, the downloader must neither contact
        // the server nor change the file.
        Intent request = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", dst.getPath()).putExtra(P + "extra.OVERWRITE", false)
                .putExtra(P + "extra.TIMESTAMP", 1000L);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onHandleIntent(request);
        assertEquals(0, server.hits("/cache_tone.mp3"));
        assertEquals("old", new String(Files.readAllBytes(dst.toPath())));
    }
}
