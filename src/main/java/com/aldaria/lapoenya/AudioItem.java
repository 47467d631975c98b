/*
 * Holds one playlist track as a fixed uri, title, description and type, plus editable tag fields,
 * and moves it between components as a Parcel of seven strings. The type decides how the track is
 * played and cached: only ASSET reads from the app's assets, only FILE can be cached, and every
 * type but ASSET is remote. Two items are the same when areSame finds equal uri and title. The
 * shared EMPTY item never matches anything, not even itself.
 */
package com.aldaria.lapoenya;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset's file name (under the playlist's folder), or the URL of
 * an audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** What a track is, as the track_types arrays name it: "asset", "file" or "stream". */
    enum TrackType {
        ASSET, FILE, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist = "";
    public String album = "";
    public String year = "";

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared "no track", which matches no other item. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** An asset's path: under the playlist's folder when it has one. */
    String assetPath(String folder) {
        // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty folder
        // leaves "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Audio files from the net can be downloaded into the cache. */
    boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /** Whether the track has a web address that can be shared. */
    boolean isRemote() {
        return type != TrackType.ASSET;
    }

    boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    static boolean areSame(AudioItem first, AudioItem second) {
        // EMPTY is compared by reference before any string, so two empty items are never the same.
        // Description, type and tags play no part in the match.
        return first != null && second != null && first != EMPTY && second != EMPTY
                && first.uri.equals(second.uri) && first.title.equals(second.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is what createFromParcel reads back by index: uri, title, description, type
        // name, artist, album, year.
        out.writeStringArray(new String[]{uri, title, description, type.name(), artist, album, year});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] values = in.createStringArray();
            // Indexes 0 to 3 feed the constructor. valueOf needs the exact enum name that
            // writeToParcel wrote with name().
            AudioItem item = new AudioItem(values[0], values[1], values[2], TrackType.valueOf(values[3]));
            item.artist = values[4];
            item.album = values[5];
            item.year = values[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
