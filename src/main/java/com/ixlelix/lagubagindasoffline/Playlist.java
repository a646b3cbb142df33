package com.ixlelix.lagubagindasoffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order (sequential or the shuffled order
 * in shuffledTracks) and a repeat mode. Built from the resource arrays, expanded by the playlist
 * manager and saved as JSON in a PlaylistFile.
 */
public class Playlist
{
    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum AdvanceReason
    {
        MANUAL, TRACK_COMPLETED
    }

    public enum PlaylistSource
    {
        AUTOMATIC
    }

    private static final Random random = new Random();

    // A built playlist's id is its asset folder, so the expanded one finds its tracks there too.
    public String id;
    public String key;
    public String label;
    public String name;
    public String title;
    public String author;
    public String description;
    public String category;
    public String folder;
    public String origin;
    public int revision;
    public ArrayList<AudioItem> tracks = new ArrayList<>();
    public ArrayList<Integer> shuffledTracks = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * The playlist a file holds once it has been loaded.
     */
    public Playlist(PlaylistFile file, Context context)
    {
        Playlist source = file.data;
        id = source.id;
        key = source.key;
        label = source.label;
        name = source.name;
        title = source.title;
        author = source.author;
        description = source.description;
        category = source.category;
        folder = source.folder;
        origin = source.origin;
        revision = source.revision;
        tracks = new ArrayList<>(source.tracks);
        shuffledTracks = new ArrayList<>(source.shuffledTracks);
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        currentIndex = source.currentIndex;
    }

    /**
     * The bundled playlist is expandable when it has web tracks (links or streams): the manager
     * expands and saves it, and a refresh expands it again.
     */
    public static boolean isExpandable(Context context)
    {
        for (String code : context.getResources().getStringArray(R.array.Audio498501_track_types))
        {
            AudioItem.Type type = AudioItem.Type.fromString(code);
            if (type == AudioItem.Type.WEB_LINK || type == AudioItem.Type.STREAM)
                return true;
        }
        return false;
    }

    /**
     * Called before two playlists are compared field by field. Every compared field has its own
     * equals, so nothing needs preparing.
     */
    public static void prepareComparison()
    {
    }

    public int getTrackCount()
    {
        return (tracks != null) ? tracks.size() : 0;
    }

    /**
     * Returns null for an index that is not a track's.
     */
    public AudioItem getTrack(int index)
    {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUri(int index)
    {
        AudioItem track = getTrack(index);
        return (track != null) ? track.uri : null;
    }

    /**
     * Returns -1 when there is no current track.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index that is not a track's clears the current track.
     */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentTrack()
    {
        return getTrack(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < getTrackCount();
    }

    /**
     * Two instances are one playlist when they have the same id.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * Moves to the next track in play order. A completed track repeats with ONE_TRACK; the order
     * wraps around only with ALL_TRACKS. With no current track the first in order is next.
     * Returns false, leaving the current track, when there is no next track.
     */
    public boolean moveToNext(AdvanceReason reason)
    {
        int count = getTrackCount();
        if (count == 0)
            return false;

        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;

        int position = positionOf(currentIndex) + 1;
        if (position >= count)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }

        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order, wrapping around only with ALL_TRACKS. With no
     * current track the first in order is taken. Returns false when there is no previous track.
     */
    public boolean moveToPrevious()
    {
        int count = getTrackCount();
        if (count == 0)
            return false;

        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) - 1;
        if (position < 0)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = count - 1;
        }

        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Draws a new shuffled order of all the tracks.
     */
    public void shuffle()
    {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < getTrackCount(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        shuffledTracks = order;
    }

    // The shuffled order is followed only while it covers every track.
    private boolean followsShuffledOrder()
    {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffledTracks != null && shuffledTracks.size() == getTrackCount();
    }

    private int positionOf(int index)
    {
        return followsShuffledOrder() ? shuffledTracks.indexOf(index) : index;
    }

    private int trackAt(int position)
    {
        return followsShuffledOrder() ? shuffledTracks.get(position) : position;
    }

    /**
     * Makes the track at index i of the four resource arrays. Throws IllegalArgumentException for
     * an unknown track type and ArrayIndexOutOfBoundsException for a short array.
     */
    private static AudioItem createTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i)
    {
        AudioItem.Type type = AudioItem.Type.fromString(types[i]);
        if (type == null)
            throw new IllegalArgumentException("Unknown track type " + types[i]);

        return new AudioItem(files[i], titles[i], descriptions[i], type);
    }

    private JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("key", key);
        json.put("label", label);
        json.put("name", name);
        json.put("title", title);
        json.put("author", author);
        json.put("description", description);
        json.put("category", category);
        json.put("folder", folder);
        json.put("origin", origin);
        json.put("revision", revision);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray trackArray = new JSONArray();
        for (AudioItem track : tracks)
        {
            JSONObject item = new JSONObject();
            item.put("uri", track.uri);
            item.put("title", track.title);
            item.put("description", track.description);
            item.put("type", track.type.code);
            item.put("album", track.album);
            item.put("artist", track.artist);
            item.put("year", track.year);
            trackArray.put(item);
        }
        json.put("tracks", trackArray);
        json.put("shuffledTracks", new JSONArray(shuffledTracks));
        return json;
    }

    /**
     * Reads what toJson wrote. Returns null once the file is cancelled; throws JSONException or
     * IllegalArgumentException for bad data.
     */
    private static Playlist fromJson(JSONObject json, PlaylistFile file) throws JSONException
    {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.key = json.optString("key", null);
        playlist.label = json.optString("label", null);
        playlist.name = json.optString("name", null);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.folder = json.optString("folder", null);
        playlist.origin = json.optString("origin", null);
        playlist.revision = json.getInt("revision");
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray trackArray = json.getJSONArray("tracks");
        for (int i = 0; i < trackArray.length(); i++)
        {
            if (file.isCancelled())
                return null;

            JSONObject item = trackArray.getJSONObject(i);
            AudioItem.Type type = AudioItem.Type.fromString(item.getString("type"));
            if (type == null)
                throw new IllegalArgumentException("Unknown track type " + item.getString("type"));
            AudioItem track = new AudioItem(item.getString("uri"), item.optString("title"), item.optString("description"), type);
            track.album = item.optString("album");
            track.artist = item.optString("artist");
            track.year = item.optString("year");
            playlist.tracks.add(track);
        }

        // The shuffled order must be a permutation of the track indexes.
        JSONArray order = json.getJSONArray("shuffledTracks");
        boolean[] seen = new boolean[playlist.tracks.size()];
        for (int i = 0; i < order.length(); i++)
        {
            int index = order.getInt(i);
            if (!playlist.isValidIndex(index) || seen[index])
                throw new IllegalArgumentException("Bad shuffled order");
            seen[index] = true;
            playlist.shuffledTracks.add(index);
        }
        if (order.length() != seen.length)
            throw new IllegalArgumentException("Bad shuffled order");

        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a playlist for a screen; with BuilderOption.RESOURCES its tracks come from the four
     * resource arrays given to setTracks, otherwise it is an empty shell for the manager to expand.
     */
    public static class PlaylistBuilder
    {
        public enum BuilderOption
        {
            RESOURCES
        }

        public String path;
        public BuilderOption option;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final Context context;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistBuilder(Context context)
        {
            this.context = context;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = (path != null) ? path : className;
            playlist.key = className;
            playlist.folder = path;
            playlist.name = (path != null) ? path.substring(path.lastIndexOf('/') + 1) : null;
            playlist.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            playlist.origin = (source != null) ? source.name() : null;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            if (option == BuilderOption.RESOURCES && files != null)
            {
                for (int i = 0; i < files.length; i++)
                    playlist.tracks.add(createTrack(files, titles, descriptions, types, i));
            }
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * A playlist saved as JSON in an app file, with the time it was saved. load and write run on
     * the manager's worker thread; state can be set to CANCELLED from another thread.
     */
    public static class PlaylistFile
    {
        public enum FileState
        {
            LOADING, SAVING, SAVED, FAILED, CANCELLED
        }

        public volatile FileState state;
        // When the file was saved, in milliseconds since the epoch.
        public long timestamp;
        private Playlist data;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            data = playlist;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads a saved playlist. Throws FileNotFoundException when there is no such file and
         * IOException for bad data; returns early once cancelled.
         */
        public void load(Context context, String filename) throws IOException
        {
            state = FileState.LOADING;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled())
                    bytes.write(buffer, 0, count);
                if (isCancelled())
                    return;

                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                Playlist playlist = fromJson(json, this);
                if (playlist == null)
                    return;

                timestamp = json.getLong("savedAt");
                data = playlist;
                if (!isCancelled())
                    state = FileState.SAVED;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                state = FileState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            catch (IOException e)
            {
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist as JSON with the time of writing as its save time.
         */
        public void write(DataOutputStream out) throws IOException
        {
            try
            {
                long now = System.currentTimeMillis();
                JSONObject json = data.toJson();
                json.put("savedAt", now);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                timestamp = now;
            }
            catch (JSONException e)
            {
                throw new IOException("Can't write the playlist", e);
            }
        }
    }

    /**
     * Fills a playlist from the four resource arrays, on the manager's worker thread; cancel may
     * come from another thread.
     */
    public static class PlaylistExpander
    {
        public enum ExpandState
        {
            INITIALIZED, EXPANDING, EXPANDED, CANCELLED, FAILED
        }

        public volatile ExpandState state = ExpandState.INITIALIZED;
        public String title;
        public String author;
        public String description;
        public String category;
        private final String id;
        private final String name;
        private Playlist result;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Makes one track per entry of files. Arrays shorter than files or an unknown type end in
         * FAILED.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            if (!moveTo(ExpandState.EXPANDING))
                return this;

            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.category = category;
            try
            {
                for (int i = 0; i < files.length; i++)
                {
                    if (isCancelled())
                        return this;
                    playlist.tracks.add(createTrack(files, titles, descriptions, types, i));
                }
            }
            catch (RuntimeException e)
            {
                moveTo(ExpandState.FAILED);
                return this;
            }

            playlist.shuffle();
            result = playlist;
            moveTo(ExpandState.EXPANDED);
            return this;
        }

        /**
         * The expanded playlist, or null unless expand succeeded.
         */
        public Playlist toPlaylist()
        {
            return (state == ExpandState.EXPANDED) ? result : null;
        }

        public synchronized void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }

        // A cancel is final: no later state replaces it.
        private synchronized boolean moveTo(ExpandState next)
        {
            if (state == ExpandState.CANCELLED)
                return false;
            state = next;
            return true;
        }
    }
}
