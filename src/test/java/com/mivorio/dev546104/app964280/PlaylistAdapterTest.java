package com.mivorio.dev546104.app964280;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /** Shows Audio524045's playlist the way the screens do and records the adapter's callbacks. */
    public static class Host extends Activity implements PlaylistAdapter.OnTrackClickListener,
            PlaylistAdapter.ContextMenuListener {
        RecyclerView recycler;
        int clicked = -2;
        List<String> menuEntries;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Playlist playlist = new Playlist.PlaylistBuilder(this).addTracks(this, R.array.Audio524045_track_files,
                    R.array.Audio524045_track_titles, R.array.Audio524045_track_descriptions,
                    R.array.Audio524045_track_types).build();
            recycler = new RecyclerView(this);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio524045));
            setContentView(recycler);
        }

        @Override
        public void onTrackClick(int index) {
            clicked = index;
        }

        @Override
        public void onCreateTrackContextMenu(ContextMenu menu, int index) {
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            menuEntries = new ArrayList<String>();
            for (int i = 0; i < menu.size(); i++) {
                menuEntries.add(menu.getItem(i).getGroupId() + ":" + menu.getItem(i).getItemId());
            }
        }
    }

    private Host host;
    private AudioCacheMap cache;

    @Before
    public void setUp() {
        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private String uri(int index) {
        return ((PlaylistAdapter) host.recycler.getAdapter()).getItem(index).uri;
    }

    private View row(int index) {
        host.recycler.getAdapter().notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        return host.recycler.getLayoutManager().findViewByPosition(index);
    }

    private String menuOf(int index) {
        row(index).performLongClick();
        return host.menuEntries.toString();
    }

    @Test
    public void rowsShowTrackStateAndCurrentTrackAndReportTaps() {
        cache.setFlag(uri(1), true);
        cache.setStatus(uri(2), CacheItem.CacheState.STREAMING);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            View row = row(i);
            TextView title = (TextView) row.findViewById(R.id.row_title);
            shown.add(title.getText() + "|" + ((TextView) row.findViewById(R.id.row_description)).getText()
                    + "|" + ((TextView) row.findViewById(R.id.row_state)).getText()
                    + "|" + (title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD));
        }
        assertEquals("[Jingle|Packaged with the app||true, Evening|From the media server|Downloaded|false, "
                + "Radio|Live stream|Stopped|false]", shown.toString());

        row(2).performClick();
        assertEquals(2, host.clicked);
    }

    @Test
    public void contextMenuOffersWhatTheRowStateAllowsThenTheScreensEntries() {
        assertEquals("[14:0, 6:0]", menuOf(0));
        assertEquals("[15:1, 11:1, 12:1, 6:1]", menuOf(1));
        cache.setStatus(uri(1), CacheItem.CacheState.QUEUED);
        assertEquals("[15:1, 11:1, 12:1, 6:1]", menuOf(1));
        cache.setStatus(uri(1), CacheItem.CacheState.DOWNLOADING);
        assertEquals("[15:1, 13:1, 6:1]", menuOf(1));
        cache.setFlag(uri(1), true);
        cache.setProgress(uri(1), 1000);
        // No player holds the tracks: their Paused and Streaming records are stale
        cache.setStatus(uri(1), CacheItem.CacheState.PAUSED);
        assertEquals("[14:1, 18:1, 19:1, 6:1]", menuOf(1));
        cache.setStatus(uri(2), CacheItem.CacheState.STREAMING);
        assertEquals("[15:2, 6:2]", menuOf(2));
    }
}
