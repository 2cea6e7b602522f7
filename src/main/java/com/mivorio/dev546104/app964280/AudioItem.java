package com.mivorio.dev546104.app964280;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One playlist entry. The uri of a packaged asset is its file name inside the playlist's folder;
 * the uri of every other kind is the full address on the media server.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds a screen's track-types array names, written there in lower case ("asset", "file",
     * "stream", "playlist"). A playlist entry is replaced by the tracks it lists when the playlist
     * manager expands it.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        static TrackType of(String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared item that stands for "no item"; compare with it by reference.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Same uri and title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Everything but a packaged asset lives on the media server and has a shareable address.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /**
     * Only a remote file can be downloaded into the cache; a live stream has no end.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AudioItem && isSameAs((AudioItem) other);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
