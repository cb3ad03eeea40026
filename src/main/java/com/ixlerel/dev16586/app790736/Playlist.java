package com.ixlerel.dev16586.app790736;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import com.ixlerel.dev16586.app790736.AudioService.PlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one player screen with the current index and the repeat and shuffle rules. The
 * screen and AudioService may share one instance, and with it one current index.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * AUTOMATIC plays on into the next track when one ends; MANUAL stops after each track.
     */
    public enum PlaylistLoadMode {AUTOMATIC, MANUAL}

    /**
     * MANUAL is the next button; COMPLETION is the end of a track, where ONE_TRACK repeats it.
     */
    public enum AdvanceTrigger {MANUAL, COMPLETION}

    private static Random random;

    /**
     * Names the playlist: the asset folder of the screen it belongs to.
     */
    String playlistId;
    String title;
    /**
     * The folder in assets that holds the playlist's asset tracks.
     */
    String folder;
    /**
     * The screen that shows the playlist; the playback notification reopens it.
     */
    String className;
    PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    PlaybackState playbackState = PlaybackState.Stopped;
    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * The play order while shuffling, as indexes into items; the list itself keeps its order.
     */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Sets up the random source that shuffle uses.
     */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when a track type names a feed with an address, so the list is expanded by its playlist
     * manager.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesResId);
        final String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioSourceType.fromName(types[i]) == AudioSourceType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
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

    String getUrl(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list is ignored.
     */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two playlists match when they have the same id, whatever their tracks.
     */
    boolean matches(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * The same tracks in the same order.
     */
    boolean sameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean sameAs(Playlist other) {
        return other == this || (matches(other) && sameTracks(other));
    }

    /**
     * Draws a new random play order that starts with the current track.
     */
    void shuffle() {
        ensureInitialized();
        final List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        if (isValidIndex(currentIndex)) {
            rest.add(0, currentIndex);
        }
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = rest.get(i);
        }
    }

    /**
     * The index of the track at a place in the play order: the list's order, or the random one
     * in SHUFFLE mode.
     */
    private int trackAt(int place) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return place;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[place];
    }

    private int placeOfCurrent() {
        for (int place = 0; place < items.size(); place++) {
            if (trackAt(place) == currentIndex) {
                return place;
            }
        }
        return -1;
    }

    /**
     * Moves to the track to play next and returns false when there is none: at the end of the
     * play order with repeat OFF. Without a current track the first one is next.
     */
    boolean advance(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        final int place = placeOfCurrent();
        if (place < 0) {
            currentIndex = trackAt(0);
        } else if (trigger == AdvanceTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        } else if (place + 1 < items.size()) {
            currentIndex = trackAt(place + 1);
        } else if (repeatMode == RepeatMode.OFF) {
            return false;
        } else {
            currentIndex = trackAt(0);
        }
        return true;
    }

    /**
     * Moves to the track before; from the first track to the last with ALL_TRACKS, else it stays
     * on the first.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final int place = placeOfCurrent();
        if (place > 0) {
            currentIndex = trackAt(place - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(items.size() - 1);
        } else {
            currentIndex = trackAt(0);
        }
        return true;
    }

    /**
     * Builds a playlist from track arrays. Feed entries are expanded into their episodes over HTTP;
     * cancel() stops that from another thread.
     */
    static class PlaylistExpander {

        private enum State {PENDING, RUNNING, DONE, CANCELLED}

        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;
        private final List<AudioItem> items = new ArrayList<>();
        private final String playlistId;
        private final String title;
        /**
         * The asset folder of the tracks, which also names the playlist.
         */
        String fileName;
        PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;

        PlaylistExpander(Context context) {
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : "");
        }

        PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
            this.fileName = playlistId;
        }

        PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * A feed that cannot be fetched or read adds no tracks; the other entries stay.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioSourceType type = AudioSourceType.fromName(entry(trackTypes, i));
                if (type == AudioSourceType.FEED) {
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        private static String entry(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        private void addFeed(String url) {
            try {
                final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                connection = c;
                try {
                    if (!isCancelled()) {
                        readFeed(c.getInputStream());
                    }
                } finally {
                    c.disconnect();
                    connection = null;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the items of an RSS feed; each with an enclosure is an episode, with the feed's
         * title as its album, the item's author as its artist and the year of its date.
         */
        private void readFeed(InputStream in) throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String channelTitle = "";
            String itemTitle = null;
            String description = "";
            String author = null;
            String date = null;
            String enclosure = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                final String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        itemTitle = "";
                        description = "";
                        author = null;
                        date = null;
                        enclosure = null;
                    } else if ("enclosure".equals(name)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        if (itemTitle == null) {
                            channelTitle = parser.nextText();
                        } else {
                            itemTitle = parser.nextText();
                        }
                    } else if (itemTitle != null && "description".equals(name)) {
                        description = parser.nextText();
                    } else if (itemTitle != null && "author".equals(name)) {
                        author = parser.nextText();
                    } else if (itemTitle != null && "pubDate".equals(name)) {
                        date = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    if (enclosure != null && enclosure.length() > 0) {
                        final AudioItem episode = new AudioItem(enclosure, itemTitle, description, AudioSourceType.STREAM);
                        episode.artist = author;
                        episode.album = channelTitle;
                        episode.year = date != null ? date.replaceAll(".*\\b(\\d{4})\\b.*", "$1") : null;
                        items.add(episode);
                    }
                    itemTitle = null;
                }
            }
        }

        Playlist build() {
            final Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.playlistId = playlistId != null ? playlistId : fileName;
            playlist.title = title;
            playlist.folder = fileName;
            playlist.className = className;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
            final HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in the app's files, with the time it was written.
     */
    static class PlaylistFile {

        enum PlaylistFileState {NONE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED}

        volatile PlaylistFileState state = PlaylistFileState.NONE;
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that is not a playlist
         * leaves the state FAILED.
         */
        void load(Context context, String fileName) throws IOException {
            state = PlaylistFileState.LOADING;
            final String text;
            final InputStream in = context.openFileInput(fileName);
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                }
                text = out.toString("UTF-8");
            } finally {
                in.close();
            }
            try {
                final JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(PlaylistFileState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(PlaylistFileState.FAILED);
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = PlaylistFileState.SAVING;
            timestamp = System.currentTimeMillis();
            final byte[] data;
            try {
                data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            finish(PlaylistFileState.SAVED);
        }

        private synchronized void finish(PlaylistFileState result) {
            if (state != PlaylistFileState.CANCELLED) {
                state = result;
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        boolean hasFailed() {
            return state == PlaylistFileState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("url", item.url)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.sourceType.name())
                        .putOpt("artist", item.artist)
                        .putOpt("album", item.album)
                        .putOpt("year", item.year));
            }
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .putOpt("playlistId", playlist.playlistId)
                    .putOpt("title", playlist.title)
                    .putOpt("folder", playlist.folder)
                    .putOpt("className", playlist.className)
                    .put("loadMode", playlist.loadMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final AudioItem item = new AudioItem(o.getString("url"), o.optString("title"),
                        o.optString("description"), AudioSourceType.valueOf(o.getString("type")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            final Playlist playlist = new Playlist(items);
            playlist.playlistId = json.optString("playlistId", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.className = json.optString("className", null);
            playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
