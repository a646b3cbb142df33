package com.ixlelix.lagubagindasoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), how it is reached (type) and what it is called.
 * The text fields are never null; an unknown value is "".
 */
public class AudioItem implements Parcelable
{
    /**
     * How a track is reached. The code is the name the track type resource array uses.
     */
    public enum Type
    {
        ASSET("asset"), FILE("file"), WEB_LINK("link"), STREAM("stream");

        public final String code;

        Type(String code)
        {
            this.code = code;
        }

        public boolean isStream()
        {
            return this == STREAM;
        }

        /**
         * Returns the type with this code or name, ignoring case, or null when there is none.
         */
        static Type fromString(String text)
        {
            for (Type type : values())
            {
                if (type.code.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text))
                    return type;
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = textOf(uri);
        this.title = textOf(title);
        this.description = textOf(description);
        this.type = type;
    }

    protected AudioItem(Parcel in)
    {
        uri = textOf(in.readString());
        title = textOf(in.readString());
        description = textOf(in.readString());
        album = textOf(in.readString());
        artist = textOf(in.readString());
        year = textOf(in.readString());
        String typeName = in.readString();
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    /**
     * The last path segment of a uri, for example "b.mp3" for "http://host/a/b.mp3?x=1"; "" for
     * null or a uri without a path.
     */
    public static String getFileName(String uri)
    {
        if (uri == null)
            return "";
        String segment = Uri.parse(uri).getLastPathSegment();
        return (segment != null) ? segment : "";
    }

    /**
     * True when both are null, or both have the same uri ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b)
    {
        if (a == null || b == null)
            return a == b;
        return a.uri.equalsIgnoreCase(b.uri);
    }

    /**
     * An asset's uri is relative to its playlist's folder in the assets.
     */
    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    public boolean isWebLink()
    {
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A web link to a whole file; a stream never ends, so it can't be downloaded.
     */
    public boolean isDownloadable()
    {
        return isWebLink() && (type == null || !type.isStream());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return uri.equals(other.uri) && title.equals(other.title) && type == other.type;
    }

    @Override
    public int hashCode()
    {
        return (uri.hashCode() * 31 + title.hashCode()) * 31 + (type != null ? type.hashCode() : 0);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    private static String textOf(String text)
    {
        return (text != null) ? text : "";
    }
}
