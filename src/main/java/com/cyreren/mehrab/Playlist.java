/*
 * Holds an ordered list of AudioItems with a current index, which next and previous move through a
 * play order chosen by the repeat and shuffle modes. The play order is the plain index order in
 * SEQUENTIAL mode and shuffleOrder in SHUFFLE, which is rebuilt whenever its length no longer
 * matches the item count. PlaylistExpander builds a playlist from parallel resource arrays, and
 * PlaylistStore writes one to a JSON file in the app's private files and reads it back, after
 * which the PlaylistStore constructor copies the loaded fields. Both helpers keep a volatile state
 * that another thread sets to CANCELLING to stop work between items.
 */
package com.cyreren.mehrab;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current position and the repeat and shuffle modes that
 * decide which track comes next.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceMode { AUTOMATIC, MANUAL }

    /**
     * AUTOMATIC is a track that ended by itself, MANUAL a user's next or previous.
     */
    public enum ChangeReason { MANUAL, AUTOMATIC }

    /**
     * Identity used by isSameAs; build takes it from the part of playlistPath after the last
     * slash.
     */
    public String id;
    public String name;
    /**
     * build sets this to the same value as name.
     */
    public String title;
    /** Asset folder of the playlist's asset tracks. */
    public String folder;
    public String version;
    public String description;
    public String author;
    /**
     * Milliseconds since the epoch; build uses the current time when the expander's value is 0.
     */
    public long created;
    public String activityClassName;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** -1 while no track is current. */
    public int currentIndex = -1;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Permutation of item indices used as the play order in SHUFFLE; null until shuffle runs or a
     * store loads one, and replaced by order() when its size differs from the item count.
     */
    public ArrayList<Integer> shuffleOrder;
    /**
     * Neither copied by the store constructor nor written by save, so a playlist built from a
     * store starts as Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    public Playlist() {
    }

    /**
     * The playlist that store read.
     */
    public Playlist(PlaylistStore store, Context context) {
        // Throws NullPointerException unless the store's playlist is set by load or its
        // constructor. items and shuffleOrder are assigned by reference, so this playlist and the
        // store's share the same lists.
        Playlist p = store.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        folder = p.folder;
        version = p.version;
        description = p.description;
        author = p.author;
        created = p.created;
        activityClassName = p.activityClassName;
        advanceMode = p.advanceMode;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        currentIndex = p.currentIndex;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
    }

    /**
     * A playlist can be expanded again from its resources while the network is connected.
     */
    public static boolean isExpandable(Context context) {
        // Checked through NetworkChecker, which looks up the application itself.
        return NetworkChecker.isConnected();
    }

    /**
     * Debugging hook run before playlists are compared; release builds check nothing.
     */
    public static void checkConsistency() {
    }

    public int size() {
        // A null list counts as empty, so the index helpers below never dereference it.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // Any out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked: any value is stored, and getCurrentItem then returns null for an
        // invalid one.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, even when currentIndex is -1, because the index must also be valid.
        return index == currentIndex && isValidIndex(index);
    }

    /**
     * The key under which an item's saved state (such as its resume position) is kept.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // Null for an out-of-range index; two items with the same URL share one key.
        return item != null ? item.url : null;
    }

    /**
     * Two playlists are the same list when they have the same id, whatever their contents.
     */
    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random play order that starts with the current track.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // Moves the current track to the front so that stepping on from position 0 does not replay
        // it; for example, with current index 0, the order [2, 0, 1] becomes [0, 2, 1].
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object), so the value currentIndex is removed, not
            // the element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * In SEQUENTIAL mode each call builds a fresh 0..size-1 list; in SHUFFLE mode the stored
     * shuffleOrder itself is returned.
     */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Only the length is compared: with 3 items and a 2-entry order, for example after an
            // item was added, a new order is shuffled.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track of the play order. A track that ended by itself is repeated in
     * ONE_TRACK; ALL_TRACKS wraps at the end; otherwise there is no next track at the end and
     * false is returned.
     */
    public boolean next(ChangeReason reason) {
        if (size() == 0) {
            return false;
        }
        // Returning true without moving replays the same track. A MANUAL next in ONE_TRACK moves
        // on as in the other modes.
        if (reason == ChangeReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        // indexOf gives -1 when currentIndex is not in the order (for example -1 before any track
        // is chosen), so position + 1 is 0 and the order's first track is picked.
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
            return true;
        }
        // At the end of the order, only ALL_TRACKS wraps to the first entry. Otherwise false is
        // returned and currentIndex stays on the last track.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track of the play order; at the first track only ALL_TRACKS wraps to
     * the last one, otherwise false is returned and the index stays.
     */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex);
        // When there is no current track in the order, previous starts at the order's first track
        // rather than the last.
        if (position < 0) {
            currentIndex = order.get(0);
            return true;
        }
        if (position > 0) {
            currentIndex = order.get(position - 1);
            return true;
        }
        // previous takes no ChangeReason, so here ONE_TRACK behaves like OFF.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
            return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions and
     * track types). playlistPath is "asset folder/playlist id". expand can be cancelled between
     * items from another thread.
     */
    public static class PlaylistExpander {

        public enum SourceType { RESOURCE_ARRAYS }

        /**
         * PENDING until expand runs. cancel requests CANCELLING, and expand turns it into
         * CANCELLED at its next per-item check.
         */
        public enum ExpanderState { PENDING, RUNNING, CANCELLING, CANCELLED, DONE }

        public String playlistPath;
        public SourceType sourceType = SourceType.RESOURCE_ARRAYS;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String version;
        public String description;
        public String author;
        public long created;
        /**
         * Volatile so that a cancel made on another thread is seen by the expand loop without
         * locking.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;

        /**
         * Set only by the (id, name) constructor; build overrides it when playlistPath is set.
         */
        private String id;
        private String name;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /**
         * Takes the name from an activity's title; the id stays null unless playlistPath is set
         * before build.
         */
        public PlaylistExpander(Context context) {
            if (context instanceof Activity) {
                // String.valueOf turns a null title into the text "null".
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Takes the tracks at once, without the cancellation checks of expand.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions,
                              String[] types) {
            // files gives the item count; the other arrays may be null or shorter. state is not
            // touched, so build works after setTracks alone.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(createItem(i, files, titles, descriptions, types));
            }
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            state = ExpanderState.RUNNING;
            // Cleared first so that a repeated expand replaces the earlier items instead of
            // appending to them.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                // Checked before each item, so a cancelled run keeps the items added so far, and
                // build would still use that partial list.
                if (state == ExpanderState.CANCELLING) {
                    state = ExpanderState.CANCELLED;
                    return this;
                }
                items.add(createItem(i, files, titles, descriptions, types));
            }
            state = ExpanderState.DONE;
            return this;
        }

        private static String at(String[] values, int i) {
            // A null array or a position past its end gives an empty string.
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * A track type that is not a Type name is taken from the file: a URL is a remote file,
         * anything else an asset.
         */
        private static AudioItem createItem(int i, String[] files, String[] titles,
                                            String[] descriptions, String[] types) {
            String file = files[i];
            AudioItem.Type type;
            try {
                // valueOf needs the exact constant name; the empty string from at() also throws
                // and takes the fallback.
                type = AudioItem.Type.valueOf(at(types, i));
            } catch (IllegalArgumentException e) {
                type = file.startsWith("http://") || file.startsWith("https://")
                        ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET;
            }
            return new AudioItem(file, at(titles, i), at(descriptions, i), type);
        }

        public void cancel() {
            // Does nothing once the state is CANCELLING, CANCELLED or DONE, so a finished
            // expansion is never marked cancelled.
            if (state == ExpanderState.PENDING || state == ExpanderState.RUNNING) {
                state = ExpanderState.CANCELLING;
            }
        }

        public boolean isCancelled() {
            // True from the request until after expand has stopped.
            return state == ExpanderState.CANCELLING || state == ExpanderState.CANCELLED;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            if (playlistPath != null) {
                // For example, "music/list1" gives folder "music" and id "list1". With no slash,
                // lastIndexOf is -1, so folder is "" and id is the whole path.
                int slash = playlistPath.lastIndexOf('/');
                p.folder = slash >= 0 ? playlistPath.substring(0, slash) : "";
                p.id = playlistPath.substring(slash + 1);
            }
            p.name = name;
            p.title = name;
            p.version = version;
            p.description = description;
            p.author = author;
            // 0 means unset, so the build time is used instead.
            p.created = created != 0 ? created : System.currentTimeMillis();
            p.activityClassName = activityClassName;
            p.advanceMode = advanceMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // Copied so that later expand or setTracks calls on this expander leave the built list
            // alone; the AudioItem objects themselves are shared.
            p.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so the order is fully random with no track moved
                // to the front.
                p.shuffle();
            }
            return p;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files dir, with the time it was written.
     * Setting state to CANCELLING from another thread stops a running load between items.
     */
    public static class PlaylistStore {

        public enum StoreState { PENDING, RUNNING, CANCELLING, CANCELLED, DONE }

        public volatile StoreState state = StoreState.PENDING;
        /**
         * Milliseconds when the file was written: read from the file by load, and set to the
         * current time by save.
         */
        public long timestamp;
        /**
         * Set by a successful load or by the constructor; a cancelled or failed load leaves the
         * previous value.
         */
        Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLING || state == StoreState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                // InputStream.read blocks until it has at least one byte or returns -1, so the
                // loop ends only at the end of the stream.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // The whole file is decoded as UTF-8, matching save.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // timestamp, the three mode names and items are required (get*), as is each item's
                // type; every other field is optional (opt*) with a default.
                timestamp = json.getLong("timestamp");
                Playlist p = new Playlist();
                // With a null default, a missing key reads as null. save never writes a null
                // value, because JSONObject.put with null removes the key, so such fields come
                // back as null here.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.version = json.optString("version", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                // optLong gives 0 when created is missing.
                p.created = json.optLong("created");
                p.activityClassName = json.optString("activityClassName", null);
                // An unknown mode name makes valueOf throw IllegalArgumentException, which is
                // reported below as a bad file.
                p.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // -1 when absent, meaning no current track; the value is not checked against the
                // item count.
                p.currentIndex = json.optInt("currentIndex", -1);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancelled load returns with playlist unchanged, although timestamp already
                    // holds the file's value.
                    if (state == StoreState.CANCELLING) {
                        state = StoreState.CANCELLED;
                        return;
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("url", null),
                            o.optString("title", null), o.optString("description", null),
                            AudioItem.Type.valueOf(o.getString("type")));
                    // album, artist and year are not constructor arguments, so they are set after
                    // construction.
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                // Absent when the saved playlist had no shuffle order. Entries are taken as
                // stored, without checking them against items.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                // Assigned only after every item and the order have been read, so this field never
                // holds a half-read playlist.
                playlist = p;
                state = StoreState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            // playlist must be set; a null one throws NullPointerException at the first field.
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                // Taken before writing, and kept in timestamp even if the write then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // A null value removes the key instead of storing JSON null, so load's opt*
                // defaults apply.
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("title", p.title);
                json.put("folder", p.folder);
                json.put("version", p.version);
                json.put("description", p.description);
                json.put("author", p.author);
                json.put("created", p.created);
                json.put("activityClassName", p.activityClassName);
                json.put("advanceMode", p.advanceMode.name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("url", item.url);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                if (p.shuffleOrder != null) {
                    // The indices are written as JSON numbers, which load reads back with getInt.
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // MODE_PRIVATE truncates any existing file of that name, so it ends up holding
                // only the new JSON.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = StoreState.DONE;
            } catch (JSONException e) {
                throw new IOException("Unable to write playlist " + filename, e);
            }
        }
    }
}
