/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread, and
 * shares the resulting playlist through a static field. Each request moves a PlaylistStatus
 * through its stages. setStatus keeps the status in a volatile field and persists it to shared
 * preferences, so static helpers can query progress from any context. Results go out as local
 * broadcasts carrying filename, playlist id or status extras. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running store or expander while
 * onHandleIntent is still busy; onDestroy does the same for unfinished work except during a save.
 */
package com.cyreren.mehrab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyreren.mehrab.Playlist.PlaylistExpander;
import com.cyreren.mehrab.Playlist.PlaylistStore;
import com.cyreren.mehrab.Playlist.PlaylistStore.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio626550_PlaylistManager extends IntentService {

    /**
     * Shared by all instances and callers; LOAD and EXPAND replace it on success, and EXPAND and
     * SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read by onHandleIntent on the worker
     * thread, hence volatile, like store, expander and status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStore store;
    private volatile PlaylistExpander expander;

    public Audio626550_PlaylistManager() {
        super("Audio626550_PlaylistManager");
    }

    /**
     * A maximum age of 0 turns off the staleness check in readPlaylist, so the stored playlist is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.cyreren.mehrab.Audio626550.PlaylistManager.action.LOAD", null, context,
                Audio626550_PlaylistManager.class
            );

        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, the data is stale or reading fails, and leaves the
     * reason in status; a cancelled load leaves the status unchanged. FileNotFoundException must
     * be caught before IOException because it is a subclass.
     */
    private Playlist readPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Each call replaces the shared store field so that onStartCommand and onDestroy can
        // cancel this particular load.
        store = new PlaylistStore();

        if (store != null) {
            try {
                final long before = System.currentTimeMillis();

                store.load(this, filename);

                if (store.isCancelled() || store.state == StoreState.CANCELLED) {
                    return result;  // cancelled
                }

                // The age is measured from before the load started. A negative age means the
                // stored timestamp lies in the future, and it also counts as stale when a limit is
                // set. With a limit of 1000, before at 5000 and a timestamp of 3500, the age of
                // 1500 is stale.
                final long age = before - store.timestamp;

                if (maxAgeMillis > 0 && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                } else {
                    result = new Playlist(store, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent updates
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status persisted by setStatus, so it works without a running service instance; the
     * stored string must be a PlaylistStatus constant name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.cyreren.mehrab.Audio626550.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return "com.cyreren.mehrab.Audio626550.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A missing playlist or an empty filename ends as ERROR_SAVING with an error broadcast, which
     * is how a SAVE with no current playlist is reported.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || filename.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the shared field so onDestroy can see it, although onDestroy skips cancelling
        // while the status is SAVING.
        store = new PlaylistStore(p);

        if (store != null) {
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the in-memory status before persisting it; broadcastError reads the field, so
     * callers set the status first.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.cyreren.mehrab.Audio626550.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously before returning, so the new status is stored by the
                // time setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Each optional extra is added only when it is non-null; the status extra reports whatever
     * status was set just before the call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a pending or running load is marked
        // CANCELLING.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && ((store.state == StoreState.PENDING)
                        || (store.state == StoreState.RUNNING))) {
                store.state = StoreState.CANCELLING;
            }
        }

        if (expander != null && ((expander.state == PlaylistExpander.ExpanderState.PENDING)
                    || (expander.state == PlaylistExpander.ExpanderState.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents arrive here one at a time on the worker thread, in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.cyreren.mehrab.Audio626550.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(
                "com.cyreren.mehrab.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86,400,000 ms, one day; createLoadIntent always
            // passes 0 instead.
            long maxAgeMillis = intent.getLongExtra(
                    "com.cyreren.mehrab.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
                );

            if (filename == null || filename.equals("")) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist p = readPlaylist(filename, maxAgeMillis);

            // Cancellation wins over any result, so a playlist read before the cancel arrived is
            // discarded.
            if (cancelled || (store != null && store.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (p == null) {
                Intent i = new Intent();
                i.setAction("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.cyreren.mehrab.PlaylistManager.extra.STATUS",
                        status.name());
                i.putExtra("com.cyreren.mehrab.PlaylistManager.extra.FILENAME",
                        filename);
                localBroadcastManager.sendBroadcast(i);
            } else {
                if (p != null) {
                    Intent i = new Intent();
                    i.setAction("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    i.putExtra("com.cyreren.mehrab.PlaylistManager.extra.FILENAME",
                            filename);
                    i.putExtra("com.cyreren.mehrab.PlaylistManager.extra.PLAYLIST_ID",
                            p.id);
                    localBroadcastManager.sendBroadcast(i);
                }
            }
        } else if ("com.cyreren.mehrab.Audio626550.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist p = null;
            // Works on a local snapshot, so reassigning currentPlaylist during the expansion does
            // not change this request's input.
            Playlist existingPlaylist = currentPlaylist;

            if (existingPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String existingPlaylistId = existingPlaylist.id;
            // All four resource ids must be supplied; they default to 0, and getStringArray throws
            // Resources.NotFoundException for an id that does not exist.
            int filesResId = intent.getIntExtra(
                "com.cyreren.mehrab.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(
                "com.cyreren.mehrab.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                "com.cyreren.mehrab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(
                "com.cyreren.mehrab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(
                "com.cyreren.mehrab.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;

            // A null filename passes this check, in which case a requested save ends in
            // ERROR_SAVING inside savePlaylist.
            if (!"".equals(filename))
                saveAfterExpanding = intent.getBooleanExtra(
                        "com.cyreren.mehrab.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false
                    );

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylist.id);
                return;
            } else {
                if (existingPlaylist != null) {
                    Resources appResources = getResources();

                    if (appResources != null) {
                        expander = new PlaylistExpander(
                                existingPlaylist.id, existingPlaylist.name
                            );

                        if (expander != null) {
                            // Copies the existing playlist's id, name, storage path and metadata
                            // onto the expander before expand builds the new playlist from the
                            // four string arrays.
                            expander.playlistPath = existingPlaylist.folder + "/" + existingPlaylist.id;
                            final String[] appFiles = appResources.getStringArray(filesResId);
                            final String[] appTitles = appResources.getStringArray(titlesResId);
                            final String[] appDescriptions = appResources.getStringArray(descriptionsResId);
                            final String[] appTrackTypes = appResources.getStringArray(trackTypesResId);
                            expander.version = existingPlaylist.version;
                            expander.description = existingPlaylist.description;
                            expander.author = existingPlaylist.author;
                            expander.created = existingPlaylist.created;
                            p = expander.expand(
                                    appFiles, appTitles, appDescriptions, appTrackTypes
                                ).build();
                        }
                    }
                }
            }

            // An expander cancelled through onStartCommand or onDestroy ends here, even if expand
            // returned a playlist.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, existingPlaylistId);
            } else if (p == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, existingPlaylistId);
            } else {
                if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist; currentPlaylist switches to p
                    // after this call.
                    AudioService.onPlaylistExpanded(p);
                    Intent i = new Intent();
                    i.setAction("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = p;
                    i.putExtra("com.cyreren.mehrab.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    localBroadcastManager.sendBroadcast(i);
                }

                // Saving runs after EXPANDED has been broadcast and moves the status on to SAVING,
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(p, filename);

                return;
            }
        } else if ("com.cyreren.mehrab.Audio626550.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(
                    "com.cyreren.mehrab.PlaylistManager.extra.FILENAME"
                );
            savePlaylist(currentPlaylist, filename);
        } else if ("com.cyreren.mehrab.Audio626550.PlaylistManager.action.CANCEL".equals(action)) {
            // We handle cancelling in onStartCommand()
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still being handled. stopSelf asks the system to destroy the service,
     * which calls onDestroy. The CANCEL intent itself is still queued by super and does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.cyreren.mehrab.Audio626550.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (store != null)
                    store.state = StoreState.CANCELLING;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
