/*
 * Tests Playlist on its own, without any service: how next and previous move the index under each
 * repeat mode, how the builder expands an m3u track fetched from the local MediaServer, and how
 * PlaylistLoader reports a missing file, an unparsable file and a cancelled load.
 */
package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MediaServer;

/** Playlist: advancing, expansion and the loader's error paths. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds size FILE tracks with distinct URLs 0.mp3, 1.mp3 and so on.
     */
    private static Playlist playlist(String id, int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("http://server/" + i + ".mp3", "Track " + i, "", AudioItem.TrackType.FILE));
        }
        return new Playlist(id, "name", items);
    }

    @Test
    public void advanceStopsAtTheEndsUnlessAllTracksRepeat() {
        Playlist p = playlist("a", 3);
        // At index 0, previous stays at 0 under the default repeat mode.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last index (2), a manual next stays at 2.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK does not wrap either: a manual next from 2 stays at 2, and from 1 it moves on
        // to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        // Only ALL_TRACKS wraps: next from 2 goes to 0, and previous from 0 goes back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void expansionTitlesUntitledTracksByTheirLineAndFailsOnAMissingPlaylist() throws Exception {
        MediaServer server = MediaServer.start(context.getString(R.string.media_server_url));
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
            // One playlist-type track expands into the two entries of untitled.m3u; each entry is
            // titled by its own line and typed FILE or STREAM.
            builder.addTracks(new String[] {"/playlists/untitled.m3u"}, new String[] {"Untitled"}, new String[] {""}, new String[] {"playlist"});
            Playlist untitled = builder.build();
            assertEquals("/tracks/morning.mp3", untitled.getItem(0).title);
            assertEquals(AudioItem.TrackType.FILE, untitled.getItem(0).type);
            assertEquals("/live", untitled.getItem(1).title);
            assertEquals(AudioItem.TrackType.STREAM, untitled.getItem(1).type);
            builder = new Playlist.PlaylistBuilder(context);
            // The server answers 404 for a file it does not have, and build then returns null.
            builder.addTracks(new String[] {"/playlists/missing.m3u"}, new String[] {"Missing"}, new String[] {""}, new String[] {"playlist"});
            assertNull(builder.build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void loaderHonoursMissingFileCancelAndFailure() throws Exception {
        try {
            // A file that does not exist throws FileNotFoundException instead of marking the
            // loader failed.
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Unparsable content does not throw; it leaves the loader in its failed state.
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
        loader = new Playlist.PlaylistLoader();
        // Presetting CANCELLED before load must win over the parse failure the same file causes:
        // cancelled, not failed.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "bad.json");
        assertTrue(loader.isCancelled());
        assertFalse(loader.hasFailed());
    }
}
