package com.mivorio.dev546104.app964280;

/**
 * The tags of a track as AssetInfoTask and CacheInfoTask read them; a tag the file lacks is null.
 */
final class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
