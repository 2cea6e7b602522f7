package com.mivorio.dev546104.app964280;

/**
 * The status of a live stream as its server's status page shows it (see ShoutcastInfoTask). The
 * shared empty() instance stands for "no stream info" and is compared by reference.
 */
final class LoadedPlaylist {
    private static final LoadedPlaylist EMPTY = new LoadedPlaylist("");

    public int currentListeners;
    /** 1 while a source feeds the stream, 0 when it is offline. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String songTitle;

    LoadedPlaylist(String songTitle) {
        this.songTitle = songTitle;
    }

    static LoadedPlaylist empty() {
        return EMPTY;
    }

    /** What the stream is playing now; empty when the server names nothing. */
    public String getSongTitle() {
        return songTitle;
    }
}
