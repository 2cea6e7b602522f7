package com.mivorio.dev546104.app964280;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of AudioItems with a current index and the shuffle and repeat modes. Packaged assets
 * live in the playlist's folder, the simple class name of its id (id
 * "com.mivorio.dev546104.app964280.Audio524017" keeps its assets under "Audio524017/").
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum AdvanceReason {
        MANUAL
    }

    public enum ExpansionMode {
        AUTOMATIC
    }

    private static final Object LOCK = new Object();

    /**
     * The media_server_url setting, remembered from the calls that take a Context, so that the
     * managers' builders (which have none) resolve remote entries against it too.
     */
    private static volatile String mediaServerUrl;

    public final String id;
    public final String folder;
    public String name;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    // Descriptive fields, carried from a playlist into its expansion.
    public String title, description, type, count, source, creator, imageUrl, link, info, location;
    public String artist, album, genre, dataDir, thumbnailDir, trackDir;
    public String fileSource, titleSource, descriptionSource, trackTypeSource;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The indices of the items in the order they play with shuffle on, from shuffle(). */
    private List<Integer> shuffledOrder;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.folder = id == null ? null : id.substring(id.lastIndexOf('.') + 1);
        this.name = name;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * The lock under which a playlist is handed over to or replaced in the playback service.
     */
    public static Object getLock() {
        return LOCK;
    }

    private static void rememberServer(Context context) {
        mediaServerUrl = context.getString(R.string.media_server_url);
    }

    /**
     * Whether the arrays name an entry of type "playlist", which the playlist manager expands.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        rememberServer(context);
        String[] types = context.getResources().getStringArray(typesRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * -1 when there is no current item.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * A track picked out of play order starts a new shuffled order at it.
     */
    public void setCurrentIndex(int index) {
        if (index != currentIndex) {
            shuffledOrder = null;
        }
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The indices of the items in the order they play: a shuffled order with shuffle on (made when
     * first needed, e.g. for a rebuilt list), else the list's own.
     */
    private List<Integer> getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder == null) {
                shuffle();
            }
            return shuffledOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Whether the current item is the last one to play.
     */
    public boolean isLastInPlayOrder() {
        List<Integer> order = getPlayOrder();
        return !order.isEmpty() && isCurrentIndex(order.get(order.size() - 1));
    }

    /**
     * Moves to the next item in play order. At the last item only ALL_TRACKS wraps to the first; a
     * manual advance moves on even when one track repeats.
     */
    public void next(AdvanceReason reason) {
        List<Integer> order = getPlayOrder();
        int position = order.indexOf(currentIndex);
        if (position < order.size() - 1) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = order.get(0);
        }
    }

    /**
     * Moves to the previous item in play order. At the first item only ALL_TRACKS wraps to the last.
     */
    public void previous() {
        List<Integer> order = getPlayOrder();
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = order.get(order.size() - 1);
        }
    }

    /**
     * Makes a new random play order for shuffle mode, starting at the current item; the list keeps
     * its own order.
     */
    public void shuffle() {
        shuffledOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                shuffledOrder.add(i);
            }
        }
        Collections.shuffle(shuffledOrder);
        if (isValidIndex(currentIndex)) {
            shuffledOrder.add(0, currentIndex);
        }
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && items.equals(other.items);
    }

    /**
     * Same id: the same playlist, though perhaps another copy of it.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /**
     * Builds a playlist from a screen's four string arrays (file, title, description and type of
     * each entry). Entries other than assets are paths on the media server. build() replaces each
     * "playlist" entry by the tracks its .m3u file lists, fetched over HTTP, so a builder holding
     * such entries must run on a worker thread.
     */
    public static class PlaylistBuilder {
        public String key;
        public String id;
        public String name;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title, description, type, count, source, creator, imageUrl, link, info, location;
        public String artist, album, genre, dataDir, thumbnailDir, trackDir;
        public String fileSource, titleSource, descriptionSource, trackTypeSource;

        private final List<AudioItem> entries = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            rememberServer(context);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int files, int titles, int descriptions, int types) {
            rememberServer(context);
            Resources res = context.getResources();
            return addTracks(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.of(types[i]);
                String uri = type == AudioItem.TrackType.ASSET ? files[i] : mediaServerUrl + files[i];
                entries.add(new AudioItem(uri, titles[i], descriptions[i], type));
            }
            return this;
        }

        /**
         * Null when cancelled or when a listed playlist cannot be fetched.
         */
        public Playlist build() {
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (AudioItem entry : entries) {
                    if (entry.type == AudioItem.TrackType.PLAYLIST) {
                        items.addAll(fetch(entry));
                    } else {
                        items.add(entry);
                    }
                }
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id, name, items);
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.title = title;
                playlist.description = description;
                playlist.type = type;
                playlist.count = count;
                playlist.source = source;
                playlist.creator = creator;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.info = info;
                playlist.location = location;
                playlist.artist = artist;
                playlist.album = album;
                playlist.genre = genre;
                playlist.dataDir = dataDir;
                playlist.thumbnailDir = thumbnailDir;
                playlist.trackDir = trackDir;
                playlist.fileSource = fileSource;
                playlist.titleSource = titleSource;
                playlist.descriptionSource = descriptionSource;
                playlist.trackTypeSource = trackTypeSource;
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
                built = true;
            }
        }

        /**
         * Reads an .m3u playlist: each line not starting with '#' is a track, resolved against the
         * playlist's address; a preceding "#EXTINF:duration,title" gives its title, and a
         * duration of -1 marks a live stream. The tracks share the entry's description.
         */
        private List<AudioItem> fetch(AudioItem entry) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            URL base = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(new URL(base, line).toString(), title != null ? title : line,
                                entry.description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Not built yet.
         */
        public boolean isPending() {
            return !running && !built && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time of saving, and loads it back. A
     * load reads the file and its timestamp; toPlaylist then makes the playlist, so the caller can
     * check the age in between. Setting state to CANCELLED stops a load.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * The file was read but holds no playlist.
         */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void load(Context context, String file) throws IOException {
            rememberServer(context);
            setState(LoaderState.RUNNING);
            InputStream in = context.openFileInput(file);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.getString("uri"), track.getString("title"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
                result.title = json.optString("title", null);
                result.setCurrentIndex(json.getInt("currentIndex"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String file) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("title", playlist.title)
                        .put("currentIndex", playlist.currentIndex).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }
    }
}
