package com.cymelia.gsdcysdvcytccft;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Asset tracks open as folder + "/" + uri from the APK assets; the
 * others are http(s) addresses.
 */
public class AudioItem implements Parcelable {

    /** The track types written in the AudioNNN_track_types arrays, in upper case. */
    public enum TrackType {
        ASSET, URL, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title, uri, description, artist, album, year, genre;
    public TrackType type;

    AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /** The shared placeholder for "no current track". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that can be fetched into the cache; live streams are told apart by type. */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** @return true if the uri is an http(s) address, so it may be shown or shared. */
    public boolean isRemote() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same uri and title; false for null and for the empty placeholder. */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && (uri != null) && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        for (String value : new String[]{title, uri, description, artist, album, year, genre, (type == null) ? null : type.name()}) {
            out.writeString(value);
        }
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            String type = in.readString();
            item.type = (type == null) ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
