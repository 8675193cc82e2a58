package com.drarivex.rnaitsong;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. Parcelable so it can travel in intents and saved instance state.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Case-insensitive name as used in the track-types array. Returns null for an unknown or
         * empty name; the AudioItem constructor then picks REMOTE or ASSET from the uri.
         */
        static Type fromName(final String name) {
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    public String title, description, artist, album, year, uri;
    public Type type;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    /**
     * A null type means "not given": http(s) uris become REMOTE, anything else ASSET.
     */
    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : (isRemote() ? Type.REMOTE : Type.ASSET);
    }

    private AudioItem(final Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        type = Type.valueOf(in.readString());
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    /**
     * Both null, or the same uri after trimming, ignoring case.
     */
    static boolean isSame(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    static String normalizeUri(final String uri) {
        return uri != null ? uri.trim() : "";
    }

    /**
     * Remote files and live streams have a url a friend can open, so it is worth showing.
     */
    boolean showUrl() {
        return type == Type.REMOTE || type == Type.LIVE;
    }

    boolean isRemote() {
        final String lower = normalizeUri(uri).toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        final AudioItem item = (AudioItem) other;
        return ObjectsCompat.equals(title, item.title) && ObjectsCompat.equals(description, item.description)
                && ObjectsCompat.equals(artist, item.artist) && ObjectsCompat.equals(album, item.album)
                && ObjectsCompat.equals(year, item.year) && ObjectsCompat.equals(uri, item.uri) && type == item.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{title, description, artist, album, year, uri, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }
}
