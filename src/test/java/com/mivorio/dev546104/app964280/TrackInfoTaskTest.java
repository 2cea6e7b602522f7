package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<String> calls = new ArrayList<>();
    private final Runnable fallback = () -> calls.add("fallback");
    private final Runnable failure = () -> calls.add("failure");
    private final ShoutcastInfoTask.ResultListener streamListener = new ShoutcastInfoTask.ResultListener() {
        @Override
        public void onResult(LoadedPlaylist p) {
            calls.add(p.currentListeners + "," + p.streamStatus + "," + p.peakListeners + "," + p.maxListeners
                    + "," + p.uniqueListeners + "," + p.bitrate + "," + p.getSongTitle());
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };
    private final TrackInfoCallback tagCallback = info ->
            calls.add(info.artist + "/" + info.album + "/" + info.year + "/" + info.genre);
    private String base;
    private MediaServer server;

    @Before
    public void startServer() throws Exception {
        base = RuntimeEnvironment.getApplication().getString(R.string.media_server_url);
        server = MediaServer.start(base);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShoutcastInfoTask streamTask() {
        return new ShoutcastInfoTask(streamListener, fallback, failure);
    }

    @Test
    public void liveStreamShowsTheStatusItsServerCounts() throws Exception {
        for (int i = 0; i < 2; i++) {
            HttpURLConnection listener = (HttpURLConnection) new URL(base + MediaServer.LIVE).openConnection();
            listener.getInputStream().read();
        }
        finish(streamTask().execute(base + MediaServer.LIVE));
        assertEquals(Arrays.asList("2,1,2,32,1,128,Sine tone, 440 Hz"), calls);
    }

    @Test
    public void unreadablePagesAreReportedWithTheirCodesAndUnreachableServersFail() throws Exception {
        String stream = base + MediaServer.LIVE;
        server.unreadableStatus = true;
        finish(streamTask().execute(stream));
        finish(streamTask().execute(base + "/elsewhere/stream"));
        server.stop();
        server = null;
        finish(streamTask().execute(stream));
        assertEquals(Arrays.asList(stream + " -1", "fallback", base + "/elsewhere/stream -3", "fallback",
                stream + " -2", "failure"), calls);
    }

    @Test
    public void tagsGoToTheCallbackNoTagsToTheFallbackAndUnreadableFilesFail() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        finish(new AssetInfoTask(tagCallback, fallback, failure).execute(asset));

        finish(new CacheInfoTask(tagCallback, fallback, failure).execute(file.getPath()));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/gone.mp3"),
                new IllegalArgumentException());
        finish(new CacheInfoTask(tagCallback, fallback, failure).execute(base + "/gone.mp3"));
        assertEquals(Arrays.asList("Artist/null/2001/null", "fallback", "failure"), calls);
    }
}
