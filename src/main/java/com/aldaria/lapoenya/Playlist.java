package com.aldaria.lapoenya;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track, the play order and the repeat and
 * shuffle modes. id is the class name of the screen that owns the list, name its storage key.
 */
public class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    enum AdvanceMode { MANUAL }

    enum PlaylistSource { AUTOMATIC }

    private static Random random;

    public final String id;
    public final String name;
    public String folder;
    public String description;
    public String version;
    public String author;
    public String language;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;

    private final List<AudioItem> items;
    /** Positions of the items in shuffled play order. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = new ArrayList<>(items);
        for (int index = 0; index < items.size(); ++index) {
            order.add(index);
        }
        if (!items.isEmpty()) {
            currentIndex = 0;
        }
    }

    /** Whether the tracks of these arrays are kept in a file by the screen's playlist manager: any track from the net is. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (!AudioItem.TrackType.ASSET.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /** Makes the random source that shuffling uses. */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int index = 0; index < items.size(); ++index) {
            if (AudioItem.areSame(items.get(index), item)) {
                return index;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int index = 0; index < items.size(); ++index) {
            if (items.get(index).uri.equals(uri)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order, the shuffled one in SHUFFLE mode. After the last
     * track it goes back to the first and returns false.
     */
    boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition() + 1;
        currentIndex = playIndex(position % items.size());
        return position < items.size();
    }

    void previous() {
        if (!items.isEmpty()) {
            currentIndex = playIndex((playPosition() + items.size() - 1) % items.size());
        }
    }

    /** Gives the tracks a new random play order, which starts with the current track. */
    void shuffle() {
        ensureInitialized();
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The same playlist: the same owner. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks. */
    boolean isEqualTo(Object other) {
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && uris(items).equals(uris(((Playlist) other).items));
    }

    /** The same tracks in the same play order. */
    boolean hasSameOrder(Playlist other) {
        return other != null && uris(playOrder()).equals(uris(other.playOrder()));
    }

    private int playPosition() {
        return shuffleMode == PlaylistMode.SHUFFLE ? Math.max(0, order.indexOf(currentIndex)) : Math.max(0, currentIndex);
    }

    private int playIndex(int position) {
        return shuffleMode == PlaylistMode.SHUFFLE ? order.get(position) : position;
    }

    private List<AudioItem> playOrder() {
        List<AudioItem> list = new ArrayList<>();
        for (int position = 0; position < items.size(); ++position) {
            list.add(items.get(playIndex(position)));
        }
        return list;
    }

    private static List<String> uris(List<AudioItem> list) {
        List<String> uris = new ArrayList<>();
        for (AudioItem item : list) {
            uris.add(item.uri);
        }
        return uris;
    }

    /**
     * Builds a playlist: a screen's draft from its key, owner and modes, and its tracks from the
     * track arrays (file, title, description and type of each track).
     */
    static class PlaylistBuilder {
        String key;
        String ownerClassName;
        String description;
        String version;
        String author;
        String language;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            ownerClassName = id;
            key = name;
        }

        PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            for (int index = 0; index < files.length && !cancelled; ++index) {
                tracks.add(new AudioItem(files[index], titles[index], descriptions[index],
                        AudioItem.TrackType.valueOf(types[index].toUpperCase(Locale.US))));
            }
            running = false;
            return this;
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(ownerClassName, key, tracks);
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.language = language;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return running;
        }

        String category;
    }

    /**
     * A playlist in a JSON file of the app's files, with the time it was saved:
     * {"timestamp", "id", "name", "folder", "description", "version", "author", "language",
     * "tracks": [{"uri", "title", "description", "type", "artist", "album", "year"}]}.
     */
    static class PlaylistFile {
        enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        volatile FileState state = FileState.IDLE;
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, bad JSON leaves it failed. */
        void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                finish(FileState.DONE);
            }
            catch (JSONException e) {
                finish(FileState.FAILED);
            }
            catch (IOException e) {
                finish(FileState.FAILED);
                throw e;
            }
        }

        Playlist toPlaylist(Context context) {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int index = 0; index < tracks.length(); ++index) {
                    JSONObject track = tracks.getJSONObject(index);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"), items);
                loaded.folder = json.optString("folder", null);
                loaded.description = json.optString("description", null);
                loaded.version = json.optString("version", null);
                loaded.author = json.optString("author", null);
                loaded.language = json.optString("language", null);
                return loaded;
            }
            catch (JSONException e) {
                state = FileState.FAILED;
                return null;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = FileState.WRITING;
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), filename));
            FileOutputStream out = file.startWrite();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject saved = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("version", playlist.version)
                        .put("author", playlist.author).put("language", playlist.language).put("tracks", tracks);
                out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
                finish(FileState.DONE);
            }
            catch (JSONException | IOException e) {
                file.failWrite(out);
                finish(FileState.FAILED);
                throw new IOException(e);
            }
        }

        /** A cancel from another thread stands. */
        private synchronized void finish(FileState result) {
            if (state != FileState.CANCELLED) {
                state = result;
            }
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean isFailed() {
            return state == FileState.FAILED;
        }

        boolean isReading() {
            return state == FileState.READING;
        }

        boolean isWriting() {
            return state == FileState.WRITING;
        }
    }

    /** A category a playlist manager carries over from the draft to the expanded playlist. */
    String category;
}
