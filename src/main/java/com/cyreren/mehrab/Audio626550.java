/*
 * Runs a screen that lists a Playlist of audio tracks in a RecyclerView through PlaylistAdapter,
 * hands playback to a bound AudioService and tracks downloaded copies through a bound
 * AudioCacheService. onStart binds both services and registers three local broadcast receivers.
 * onStop undoes those bindings and registrations, cancels the cache sync and, for an expandable
 * list, saves the playlist unless a save or expansion is under way, so the service fields are
 * meant to be used between those two calls. Loading, expanding and saving go through
 * Audio626550_PlaylistManager, which exchanges lists through its static current playlist and
 * answers with broadcasts. Shuffle and repeat modes live in shared preferences and are copied onto
 * both this screen's list and the service's. Context menu items carry a command in their group id
 * and a playlist index in their item id, and the sound commands pass through write-settings and
 * storage permission requests first.
 */
package com.cyreren.mehrab;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio626550 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Handles the PlaylistManager's answers. A loaded or expanded list is read from the manager's
     * static current playlist, given the repeat and shuffle modes in force now, and pushed to the
     * service and the adapter. A not-loaded answer starts an expansion from the resource arrays
     * instead, and an expansion error only collapses the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the list this screen had until now. A service with no playlist at all
                // also counts as holding it.
                boolean serviceHasThePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Both modes are read before the swap, so the restored list takes the modes the
                // user has now rather than the ones it was saved with. getRepeatMode and
                // getPlaylistMode read preferences first.
                Playlist.RepeatMode loop = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist restoredPlaylist = Audio626550_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = loop;
                    playlist.shuffleMode = shuffle;
                    // Passes the restored list to the service, which carries the service's current
                    // index and player state over when both name the same list.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());

                    updateRepeatIndicator(getRepeatMode());

                    // Writes the restored list back through the manager, now carrying the current
                    // repeat and shuffle modes.
                    savePlaylist();

                    // The service is switched to the new object only when it held the old list or
                    // none, so playback started from another screen keeps its own list; the retry
                    // count restarts at zero with it.
                    if (serviceHasThePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    // Restart the blink while paused
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the list is built again from the resource
                // arrays, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except for savePlaylist and updatePlayerUi;
                // expandPlaylist already asks the manager to save after expanding.
                boolean serviceHasThePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode loop = getRepeatMode();
                Playlist.ShuffleMode shuffle = getPlaylistMode();

                Playlist restoredPlaylist = Audio626550_PlaylistManager.getCurrentPlaylist();

                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    playlist.repeatMode = loop;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());

                    updateRepeatIndicator(getRepeatMode());

                    if (serviceHasThePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The expansion has ended, so the progress view that expandPlaylist put on the
                // refresh item is collapsed and any deferred request to show it is dropped.
                hideRefreshMenuItem();
            } else if ("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore
            } else if ("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.cyreren.mehrab.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name, so the extra must carry an exact constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);

                    switch (status) {
                        // Only a failed expansion needs handling here, because it is the only case
                        // that left the refresh progress running.
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service's playback on the player bar: state changes switch the play and pause
     * buttons, the blink and the seek bar; position changes move the bar and the time; text
     * changes and errors go to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Also true when the service is not bound, since isCurrentPlaylistPlaying needs a
            // service. Dropping these broadcasts keeps another screen's playback from moving this
            // screen's seek bar or title.
            if (!isCurrentPlaylistPlaying()) {
                // Our playlist isn't the current one
                return;
            }

            if ("com.cyreren.mehrab.broadcast.STATE_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.cyreren.mehrab.extra.STATE");
                intent.getIntExtra("com.cyreren.mehrab.extra.PLAYER_TYPE", 0);

                // A missing STATE extra or a string that is not a State name makes valueOf throw,
                // so the service must send the exact constant name.
                AudioService.State state = AudioService.State.valueOf(message);
                switch (state) {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, the blink stops and the bar and time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // updatePlayerUi sets the bar maximum to the track duration and starts
                    // progressUpdater, which reposts itself each second while the service plays.
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        resetBlink();
                        break;

                    // The paused state keeps the play button visible and makes the current time
                    // blink until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start the blink
                        startBlink();
                        break;

                    case Stopped:
                        // onStop clears the cached seek bar, so a Stopped broadcast after a
                        // restart has to find the view again.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetBlink();

                        // If we are currently showing the command message, don't stomp on it since
                        // we are really stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Runs after the switch for every state, so each row is redrawn whether the track
                // began, paused or stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyreren.mehrab.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as getDuration, which updatePlayerUi set as
                    // the bar's maximum, so it goes to setProgress as it is; a missing extra reads
                    // as 0 and shows 0:00.
                    int position = intent.getIntExtra("com.cyreren.mehrab.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.cyreren.mehrab.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.cyreren.mehrab.extra.NOW_PLAYING_TEXT");
                // An empty text means nothing is loaded, so the no_track string is shown and
                // stored in statusText.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    // If we are *currently* stopped, then we are really stopped.
                    // Don't overwrite any message that may have a command response nor the title
                    if (audioService != null) {
                        // While the service is stopped, a status line that is not the no_track
                        // string is treated as a command message and blanked rather than replaced
                        // by a track title.
                        AudioService.State state = audioService.getState();
                        if (state == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                }
                // setTrackTitle also stores the text in statusText, which later decides whether
                // updatePlayerUi may overwrite the title.
                setTrackTitle(message);
            } else if ("com.cyreren.mehrab.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing for now
            } else if ("com.cyreren.mehrab.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a broadcast without the extra leaves the
                // title as it was.
                String message = intent.getStringExtra("com.cyreren.mehrab.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.cyreren.mehrab.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyreren.mehrab.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles every playlist row with the cache service on an AsyncTask worker thread: entries
     * whose files vanished are unpinned, downloaded files are pinned, queued downloads are resumed
     * when online, and the service's current row gets its playback status. The task reads the
     * activity's fields directly, so activity must be set before execute, as runCacheSync does.
     * The Boolean result tells onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by runCacheSync before execute; doInBackground dereferences it at once.
         */
        Audio626550 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // True when the adapter needs a notifyDataSetChanged()
            boolean notifyAdapter = false;

            // With no playlist or no bound cache service there is nothing to compare, and the task
            // returns false so no redraw happens.
            if (activity.playlist != null && activity.cacheService != null) {
                // A read-only mount counts as readable here because the pass only checks whether
                // cached files exist.
                String status = Environment.getExternalStorageState();
                boolean readable = Environment.MEDIA_MOUNTED.equals(status) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(status);

                // Read once per pass; queued downloads are resumed only when this is true.
                boolean connected = NetworkChecker.isConnected();

                // With a service bound the pass also maps playback onto the rows; without one only
                // the pinned and downloaded entries are reconciled, in the loop below.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    // When the service plays another list, currentItem is AudioItem.empty()
                    // instead of the service's track, and isCurrentPlaylist keeps every row from
                    // being treated as current later.
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int length = activity.playlist.size();
                    // Checks isCancelled on each row, so runCacheSync and onStop can stop a pass
                    // part way through the list.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;

                            boolean isCurrentTrack = false;
                            // Both URLs must be present; the comparison then uses normalized URLs
                            // and ignores case, while the cache itself is keyed by the raw item
                            // URL.
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                isCurrentTrack = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(
                                        AudioItem.normalizeUrl(currentItem.url));
                            }

                            // Rows without a cache entry skip the reconciliation but still reach
                            // the playback step below.
                            if (activity.cacheService.isCached(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                // Update the status if the cached copy has been deleted.
                                if (cacheItem.pinned) {
                                    // A pinned entry whose file is gone, or whose storage cannot
                                    // be read, loses its pin so the row no longer shows a cached
                                    // copy.
                                    if (!(readable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(key, false);
                                        notifyAdapter = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (readable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    notifyAdapter = true;
                                }

                                // The status comes from the CacheItem fetched at the top of this
                                // row, before the setters above ran.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued downloads restart only when online, and never for items
                                // that cannot be cached or for live streams.
                                if (connected && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadIfMissing(item.url);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // the service's track becomes STOPPED.
                                    activity.cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    notifyAdapter = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service leaves the row as it is.
                            // This step runs whether or not the row had a cache entry.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                key, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(
                                                key, CacheItem.CacheStatus.PLAYING);
                                    }
                                    notifyAdapter = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            key, CacheItem.CacheStatus.PAUSED);
                                    notifyAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same pinned and downloaded reconciliation as above without a service;
                    // playback statuses on the rows stay untouched.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.isCached(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    // A pinned entry with its file present needs no change, so the
                                    // row is skipped without asking for a redraw.
                                    if (readable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(key, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (readable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                notifyAdapter = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed for the raw AsyncTask signature and unboxed again in
            // onPostExecute.
            return Boolean.valueOf(notifyAdapter);
        }

        /**
         * Runs on the main thread after doInBackground, so it is the only place in the task that
         * touches the adapter.
         */
        @Override
        protected void onPostExecute(Object result) {
            // AsyncTask calls onCancelled instead of this method after a cancel, so the
            // isCancelled test only matters for a cancel that lands between the two.
            Boolean notifyAdapter = (Boolean) result;
            if (!isCancelled() && notifyAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Dialog ID

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this id opens an indeterminate progress dialog; onPrepareDialog for the same id
     * starts the lookup for pendingItem.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Instance state

    private static final String INSTANCE_IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * The parcelled pendingItem is stored under this key; finding it on restore makes onCreate
     * load the playlist with a maximum age of zero.
     */
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_LAST_BAD_URL = "LastBad7Html";
    /**
     * Keeps startProgressWhenReady across recreation, so refresh progress asked for before the
     * menu existed is still shown once onCreateOptionsMenu runs.
     */
    private static final String INSTANCE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH_MENU_ITEM = "NeedRefreshAction";
    private static final String INSTANCE_IS_EXPANDABLE_PLAYLIST = "PlaylistIsExpandable";
    private static final String INSTANCE_STATUS_TEXT = "StatusText";

    // Instance state (track info)

    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    // Shared preferences file name
    private static final String PREFS_NAME = "com.cyreren.mehrab.AudioActivity";

    /**
     * These three keys go to the activity's own preferences through getPreferences, not to
     * PREFS_NAME; of them only PREFS_LIST_INDEX is read back here, by restoreListScroll.
     */
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_LIST_INDEX = "listIndex";
    /**
     * Both modes are stored under PREFS_NAME as enum names and read back with valueOf, so renaming
     * an enum constant breaks stored values.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    // Requests for permission

    private static final int PERMISSION_REQUEST_AUDIO_CONTEXT_RINGTONE = 1;
    /**
     * These codes serve both as request codes for requestPermissions and as values of
     * pendingPermissionRequest; setSoundWithPermission and onRequestPermissionsResult map each one
     * to a RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_AUDIO_CONTEXT_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_AUDIO_CONTEXT_ALARM = 3;

    private static boolean featureEnabled = true;
    /**
     * Shared by every instance; isParentReachable is its only user.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Stays -1 until onCreate finds this class in activity_000_classes, and stays -1 if it is not
     * listed; it is passed to ActivityTitleHelper for the default share text.
     */
    int activityIndex = -1;
    /**
     * Set in onCreate; playTrack, onClick, updatePlayerUi and the receivers call getAdapter on it
     * without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    // Audio playlist
    private Playlist playlist;
    /**
     * Text for the track info dialog, filled by showTrackInfo or the metadata listener before
     * showDialog and copied into the views by onPrepareDialog. All six are saved and restored with
     * the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched: set by the context menu before showDialog, read by
     * onPrepareDialog, cleared when the lookup ends or is cancelled, and parcelled on save so it
     * survives recreation.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    PendingTask pendingTask;
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState, applied by a posted scrollTo
     * in onPrepareDialog, and reset to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Cached view; updatePlayerUi looks it up again on each call and onStop clears it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Audio context menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * Together with the ringtone flag these decide which items onCreateItemContextMenu adds and
     * whether onContextItemSelected acts; as private fields that start true and are never
     * reassigned in this class, they all stay true.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set by serviceConnection once bound and cleared only in onDestroy. Callers test it for null
     * or go through isCurrentPlaylistPlaying, which does, because clicks and broadcasts can arrive
     * before the service connects.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; together with
     * bindRequested it keeps onStart from binding twice.
     */
    private boolean serviceBound;
    /**
     * Adopts the bound AudioService, refreshes the player bar, reconciles the two playlists and
     * runs any pending auto-play. The disconnect callback only clears the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the lists are reconciled, so the seek bar and buttons
            // show the service's state as soon as the connection exists.
            updatePlayerUi();

            // Restart the blink while paused
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            // Update the service to the most up-to-date playlist that we have
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this screen's list, with retries
                // and any pending resume reset.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                } else {
                    // A different list in the service is left alone, so playback started from
                    // another screen keeps running on its own list.
                    boolean isSame = playlist.isSameAs(servicePlaylist);
                    if (isSame) {
                        // Use the service's copy, which has the current properties
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setResumePending(false);

                        // The adapter is pointed at the same object, so its rows follow the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If we have an auto-play request, play it.
                if (autoPlayTrack >= 0) {
                    // Auto-play is consumed here or in refreshPlaylistView, whichever first has
                    // both a playlist and a service; resetting to -1 and false keeps the other
                    // from playing it again. A given track index wins over the first-track
                    // request.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs after the lists are reconciled, so the indicators match the modes of whichever
            // playlist object is now in use.
            updateShuffleIndicator(getPlaylistMode());

            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private StreamMode streamMode = StreamMode.STREAM;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is created on first use and reused by showToast, so a new message replaces the
     * shown text instead of queueing another toast.
     */
    private Toast toast = null;
    // Cache
    private AudioCacheService cacheService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onStart binds the cache
     * service whenever this is false.
     */
    private boolean cacheBound;
    /**
     * On connect, switches the cache service to the shared audio_cache.dat, merges this screen's
     * own cache file into it, and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Switch the cache file to our file
            String filename = "audio_cache.dat";
            if (filename.length() > 0) {
                // Three cases: a map already on the shared file needs nothing; a map with no file
                // name switches with the flag true; a map on another file is stored and saved
                // under that file's name before switching with the flag false.
                if (cacheService.cacheMap != null) {
                    if (!filename.equals(cacheService.currentFileName)) {
                        if (cacheService.currentFileName == null ||
                                cacheService.currentFileName.length() <= 0) {
                            cacheService.switchCacheFile(filename, true);
                        } else {
                            // Save the current cache map before switching
                            AudioCacheService.putCacheMap(cacheService.currentFileName, cacheService.cacheMap);
                            cacheService.saveCache(cacheService.currentFileName);

                            cacheService.switchCacheFile(filename, false);
                        }
                    }
                } else {
                    // No map is loaded yet, so there is nothing to save before switching.
                    cacheService.switchCacheFile(filename, false);
                }
            }

            // Merge the activity's own cache file into the shared one and delete it
            filename = "Audio626550_cache.dat";
            if (filename.length() > 0) {
                // The merge runs only when the per-screen file is found and is not already the
                // current file; AudioCacheLoader is asked to merge it and then delete it.
                if (!AudioCacheService.isNotFound(cacheService, filename)) {
                    if (!filename.equals(cacheService.currentFileName)) {
                        Intent i = new Intent(cacheService, AudioCacheLoader.class);
                        i.putExtra("com.cyreren.mehrab.extra.FILENAME", filename);
                        i.putExtra("com.cyreren.mehrab.extra.MERGE_AND_DELETE", true);
                        cacheService.startService(i);
                    }
                }
            }

            // Runs after the file switch so the sync reads the shared map; with no playlist yet
            // the task simply returns false.
            runCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and cacheLoader are cleared; cacheService keeps its last reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    private SetRingtoneReceiver ringtoneReceiver;
    // Playlist
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Phase of the blink, toggled by each run of the blink runnable.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the current-time text while playback is paused. Each run shows or hides the view once
     * and flips blinkVisible; the runnable posts nothing itself. startBlink schedules it and
     * resetBlink stops it and makes the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first run hides the text and the next one
                // shows it again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set when refresh progress was wanted before onCreateOptionsMenu found refreshMenuItem;
     * onCreateOptionsMenu then shows it, and hideRefreshMenuItem clears the request.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded; decides whether the refresh item stays in the
     * options menu.
     */
    private boolean needRefreshAction;
    /**
     * From Playlist.isExpandable; gates the load in onCreate, the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private AudioCacheApi cacheLoader;

    /**
     * False for null and for the URL stored as lastBadUrl, so a live stream lookup is not started
     * again for a URL already known to fail. With lastBadUrl null, any non-null URL counts as new.
     */
    private boolean isNewUrl(String url) {
        // Don't allow getting track info for a useless URL
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Saved and restored with the instance state; volatile makes a write from another thread
     * visible to the main thread.
     */
    volatile String lastBadUrl;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI thread
     * and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Taken from the AutoPlayTrack extra in onCreate; -1 means no track was asked for, and it
     * returns to -1 once the track has been started.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle. Comparing it with the no_track string decides whether
     * updatePlayerUi and the receiver may replace the title; it is saved and restored with the
     * instance state.
     */
    private String statusText;

    /**
     * Stores the request and item index, then offers the system write-settings screen. The answer
     * comes back through onActivityResult with request code 50, which continues with
     * setSoundWithPermission. Every cancel path clears both pending fields, so onActivityResult
     * then has nothing to continue.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItemIndex = itemIndex;

        // Request permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only BUTTON_POSITIVE keeps the pending fields, since onActivityResult
                        // needs them to continue after the settings screen closes.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel button
                                pendingPermissionRequest = -1;
                                pendingPermissionItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button: go to settings
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's write-settings switch.
                                intent.setData(Uri.parse("package:com.cyreren.mehrab"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                // Cancel button
                                pendingPermissionRequest = -1;
                                pendingPermissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel button
                        pendingPermissionRequest = -1;
                        pendingPermissionItemIndex = -1;
                    }
                }
        );
    }

    // Request permissions
    private int pendingPermissionRequest = -1;
    /**
     * -1 in either field means nothing is pending; onActivityResult continues only when both are
     * set.
     */
    private int pendingPermissionItemIndex = -1;

    /**
     * requestCode selects the sound type and itemIndex is the playlist index of the track. With
     * storage permission the sound is set at once and the pending fields are cleared. Otherwise
     * the fields are kept, so onRequestPermissionsResult can read pendingPermissionItemIndex. An
     * unknown requestCode does nothing but still clears them.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItemIndex = itemIndex;

        // The sound file goes through external storage, so writing it needs this permission even
        // after write-settings access was granted.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Ok, continue
            switch (requestCode) {
                case PERMISSION_REQUEST_AUDIO_CONTEXT_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_AUDIO_CONTEXT_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_AUDIO_CONTEXT_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared only on this direct path; the permission paths keep the fields until
            // onRequestPermissionsResult or a cancel clears them.
            pendingPermissionRequest = -1;
            pendingPermissionItemIndex = -1;
        } else {
            // Check if we need to show the rationale

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show rationale and request the permission

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // The request code is read from pendingPermissionRequest at
                                    // click time, which is the requestCode stored on entry unless
                                    // another request replaced it meanwhile.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK button
                                        ActivityCompat.requestPermissions(Audio626550.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel button
                                        // Fall thru...
                                    default:
                                        // Cancel button
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel button
                                pendingPermissionRequest = -1;
                                pendingPermissionItemIndex = -1;
                            }
                        }
                );
            } else {
                // Request the permission; the result arrives in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, so it switches on the button value; back and outside
     * taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the manager to load Audio626550_playlist.json if the saved copy is newer than maxAge
     * milliseconds; the receiver registered in onStart handles the loaded and not-loaded
     * broadcasts for this screen's actions.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.cyreren.mehrab.Audio626550.PlaylistManager.action.LOAD", null, this,
                Audio626550_PlaylistManager.class);

        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.FILENAME", "Audio626550_playlist.json");
        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Shows info for a live stream from the server's PlaylistResult. The pending fields are
     * cleared at once on the calling thread, while the dialog work is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo;
                    // A null result, or one equal by reference to PlaylistResult.empty(), gives
                    // only the item title and no server lines.
                    if (result != null && result != PlaylistResult.empty()) {
                        String endl = System.getProperty("line.separator");

                        // The stream's own title is appended after a blank line; an item titled
                        // "Radio" with a result titled "Song" shows "Radio", an empty line, then
                        // "Song".
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl +
                                    result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online.
                        shoutcastInfo =
                                getString(result.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline);

                        // The server text has five lines: online state, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined by the
                        // platform line separator.
                        shoutcastInfo = shoutcastInfo + endl;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);

                        shoutcastInfo = shoutcastInfo + endl;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_peak_listeners,
                                result.peakListeners);

                        shoutcastInfo = shoutcastInfo + endl;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_max_listeners,
                                result.maxListeners);

                        shoutcastInfo = shoutcastInfo + endl;
                        shoutcastInfo = shoutcastInfo + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Streams carry no artist, album or year, so the fields are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // onPrepareDialog fills the views only while this flag is true, so it must be
                    // set before showDialog.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Lets code outside this class reach the private showTrackInfo.
     */
    static void accessShowTrackInfo(Audio626550 activity, AudioItem item, PlaylistResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Blanks every track info field and the dialog's scroll offset.
     */
    static void accessClearTrackInfo(Audio626550 activity) {
        activity.trackInfoTitle = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
        activity.trackInfoScrollY = 0;
    }

    /**
     * Drops a track info dialog built for earlier fields, so the next showDialog builds it anew
     * and onPrepareDialog fills it from the current fields.
     */
    static void accessRefreshTrackInfo(Audio626550 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Ends the pending lookup, since the info to show is at hand.
     */
    static void accessPrepareTrackInfo(Audio626550 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    // Indicator colors

    private int accentColor = -536870913;

    /**
     * Both colors keep their initial value until applyToolbarTheme runs, first from onCreate and
     * again from onToolbarSwatchReady.
     */
    private int iconColor = -536870913;
    /**
     * Never changed, so the share action is always shown in the options menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Null until onCreateOptionsMenu finds it, and null again when the refresh item is removed;
     * while null, showRefreshMenuItem only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the info dialog is up; cleared by its OK button or cancel, and saved so a
     * recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;

    /**
     * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog and
     * onSaveInstanceState find the text and scroll views inside it.
     */
    private View trackInfoView;

    /**
     * SEQUENTIAL sets the shuffle drawable with the icon color. SHUFFLE only tints with the accent
     * color and keeps whatever drawable the button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                // No drawable is set here, so the button keeps the one from the layout or from an
                // earlier SEQUENTIAL call.
                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the icon color, ONE_TRACK the repeat-one icon in the
     * accent color, and ALL_TRACKS the plain icon in the accent color; the filter set after the
     * switch is the one that remains.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                // The repeat-one drawable is what sets ONE_TRACK apart from ALL_TRACKS, since both
                // are tinted with the accent color.
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, to this screen's list, to the indicator and to preferences,
     * where getRepeatMode reads it first. The options menu passes null, so only the indicator
     * click shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, updates the indicator and
     * stores the mode in preferences. Turning shuffle on reshuffles this screen's list each time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // A new shuffle order is drawn each time shuffle is turned on, even when it was
            // already on.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
                (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Check if it's the same playlist
                boolean sameList = false;
                // The service's list takes a copy of this screen's shuffle order when the sizes
                // agree or the service has no items; with 5 entries in the shuffle order and 5
                // service items, both lists play in the same order.
                if (playlist != null) {
                    if (playlist.shuffleOrder != null && (servicePlaylist.items == null ||
                            servicePlaylist.items.size() == 0 ||
                            playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                        sameList = true;

                        // Use the original shuffle
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    }
                }

                // Sizes differ, so the service's list draws its own order.
                if (!sameList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast is created on first use and
     * its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created with an empty text; setText fills it for each call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are present, appends the URL for
     * remote items, and wraps the result in the listening_to string. A track with no title uses
     * its URL, or an empty text if it has none.
     */
    private String nowPlayingText(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only present parts are joined: title "Song" with album "A" and artist "B" gives
                // "Song (A, B)", and with only an artist gives "Song (B)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote tracks get their URL after a space, so a shared message lets others open
                // the stream.
                if (item.isRemote()) {
                    // Add the track URL
                    message = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    message = title;
                }
            } else {
                // Use the track URL
                if (item.url != null && item.url.length() > 0) {
                    message = item.url;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }


    /**
     * Sets accentColor from the given toolbar text color, or from the toolbar theme when the color
     * is -1, and derives iconColor from the theme. The play, pause, previous and next buttons and
     * the times use the accent color; the shuffle and repeat indicators use the icon color.
     */
    private void applyToolbarTheme(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int actionBarThemeResource = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (actionBarThemeResource != 0) {
                accentColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemeAttributes(this, actionBarThemeResource));
            }
        } else {
            accentColor = toolbarTextColor;
        }

        // Without a toolbar theme resource the indicators use the accent color as well.
        iconColor = accentColor;

        int actionBarThemeResource = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (actionBarThemeResource != 0) {
            iconColor = ThemeUtils.getIconColor(
                    ThemeUtils.getThemeAttributes(this, actionBarThemeResource), accentColor);
        }

        // Play button
        ImageView image = findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button
        image = findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the track title color
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // Update the current time color
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // Previous button
        image = findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button
        image = findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator
        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator
        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }


    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for ringtones only, that the device has telephony.
     * Each failure shows its own toast; on success SetRingtoneService gets the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set as ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without telephony can still set notification and alarm sounds.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Can't use for ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the set ringtone service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder is sent along with the item, since asset URLs are relative to it.
                    intent.putExtra("com.cyreren.mehrab.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cyreren.mehrab.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyreren.mehrab.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up only once; a missing view is ignored.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * @param position the position in the track list of the item to play
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the service gets the list, so the service starts from the
            // chosen track.
            playlist.setCurrentIndex(position);
        }
        AudioItem selection = null;

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter gives the item at the same position; with no adapter or no item nothing
            // is sent to the service.
            selection = (AudioItem) adapter.getItem(position);
        }

        if (selection != null && audioService != null) {
            // Update the service's playlist in case it is newer
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumePending(false);

            // Start playing the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The same intent, carrying the play action and the index, is also used for
            // bindService below.
            intent.putExtra("com.cyreren.mehrab.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the track title to be found again, as there is a new track
            trackTitleView = null;

            // Connect to the service
            if (!serviceBound) {
                // Marks the bind as started so onStart does not issue a second one before
                // onServiceConnected.
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                // The service is already bound, so we don't get the onServiceConnected event;
                // set up the UI manually here
                updatePlayerUi();
            }
        }
    }

    /**
     * True from the moment a bind is started until onStop; with serviceBound it keeps onStart from
     * binding again while a connection is still pending.
     */
    private boolean bindRequested;
    private int toolbarColor;

    /**
     * Looks the view up only once; a missing view is ignored.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    /**
     * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; setAsSound only passes the ringtone,
     * notification and alarm types.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Any other type is a caller error and throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * statusText is stored even when the view is missing. The view is cached; playTrack and onStop
     * clear it so the next call looks it up again.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts the manager's EXPAND action with the track resource arrays and the playlist file
     * name, after placing a playlist built from the expander's settings, without setTracks, in the
     * manager's static slot. The refresh progress is shown until the PLAYLIST_EXPANDED or ERROR
     * broadcast arrives.
     */
    private void expandPlaylist() {
        // Start the PlaylistManager to expand the playlist
        Intent intent = new Intent("com.cyreren.mehrab.Audio626550.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio626550_PlaylistManager.class);

        // Uses the current shuffle and repeat modes, so the expanded list starts with the modes
        // the user has now.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistPath = "Audio626550/playlist_1073530_853262_626550";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;

        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();

        expander.activityClassName = this.getClass().getName();


        // Set before startService, so the list is in place before the manager can handle the
        // intent.
        Audio626550_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager reads tracks from these four parallel arrays, the same ones onCreate uses
        // for a list that cannot be expanded.
        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio626550_track_files);
        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio626550_track_titles);
        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio626550_track_descriptions);
        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio626550_track_types);

        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.FILENAME", "Audio626550_playlist.json");

        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED branch of the
        // receiver does not call savePlaylist.
        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the progress on the refresh item, or defers it until the options menu exists.
        showRefreshMenuItem();
    }

    /**
     * Runs once the cache service is connected and again whenever the list arrives, so the sync
     * sees both whichever comes first.
     */
    private void runCacheSync() {
        if (cacheSyncTask != null) {
            // The earlier pass is cancelled so two passes never write the same cache entries; the
            // loop stops at its next isCancelled check.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on the first call, then
     * restores the saved scroll position, starts a cache sync if the cache service is bound, and
     * runs a pending auto-play once both the list and the service exist.
     */
    private void refreshPlaylistView() {
        // Update the list

        if (recyclerView == null) {
            return;
        }

        // The activity is passed three times because it implements both adapter listener
        // interfaces.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the index saved by saveListState, so a reload keeps the user's place.
        restoreListScroll();
        if (cacheService != null) {
            runCacheSync();
        }

        // Auto-play starts only when the service is stopped, or paused on a different list. When
        // the service is paused on this same list, nothing plays but the request is still used up.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && !sameList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused() && !sameList))) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so autoPlayPending is left unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Gives newPlaylist to the service. When this screen's list differs from the service's in any
     * field and the service holds the same list as newPlaylist, the service's current track is
     * located in newPlaylist and made current there, and the service's player state is copied onto
     * it. A service holding a different list keeps it untouched and this method returns early.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list; a service without a list just takes
        // newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // instanceof is false for null, so a missing playlist counts as different.
                    if (current instanceof Playlist) {
                        if (!ObjectUtils.equal(servicePlaylist.advanceMode, current.advanceMode)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.title, current.title)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // Any difference means newPlaylist may be a fresh copy whose index does not match
                // the track the service is playing.
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service plays another list; it keeps that list and its retry count.
                        return;
                    }
                    // The service's own index is kept when its item is the track the service
                    // reports as current; with index 3 and item 3 matching, newPlaylist is set to
                    // 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        // Otherwise the track is searched in newPlaylist, first by equals and then
                        // by URL ignoring case; items without a URL never match.
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When the track is not found, index stays -1 and newPlaylist keeps its own
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so saveListState stores the state the service is really in.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the lists match or the service had none; the retry count restarts
            // with the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Mode preferences live in the PREFS_NAME file, apart from the activity's own preferences used
     * for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * The stored mode comes first; the playlist's mode, then the service's, then OFF are used only
     * when getSavedRepeatMode gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode saved = getSavedRepeatMode();
        // getSavedRepeatMode defaults a missing key to OFF, so the fallbacks are reached only when
        // getPrefs gives null.
        if (saved == null) {
            if (playlist != null) {
                saved = playlist.repeatMode;
            } else if (audioService != null) {
                saved = audioService.getRepeatMode();
            } else {
                saved = Playlist.RepeatMode.OFF;
            }
        }
        return saved;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode saved = getSavedPlaylistMode();
        if (saved == null) {
            if (playlist != null) {
                saved = playlist.shuffleMode;
            } else if (audioService != null) {
                saved = audioService.getShuffleMode();
            } else {
                saved = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return saved;
    }

    /**
     * A missing key reads as OFF, so on the first run the mode is OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode saved = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String str = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws for a stored string that is not a RepeatMode name.
            saved = Playlist.RepeatMode.valueOf(str);
        }
        return saved;
    }

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode saved = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String str = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            saved = Playlist.ShuffleMode.valueOf(str);
        }
        return saved;
    }

    /**
     * Uses the activity's own preferences, where saveListState wrote the index; with no saved
     * value it scrolls to the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the player state and current index of the list, to
     * the activity's preferences; nothing is written before onCreate has created the layout
     * manager.
     */
    private void saveListState() {
        // Save the list location
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        // Requires playerState to be set on the list, as updateServicePlaylist
                        // does.
                        editor.putString(PREFS_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the bound service holds a list that isSameAs this one, whatever its playing
     * state; paused and stopped count as well.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(
                        audioService.getPlaylist());
    }

    /**
     * Below Android M apps need no special grant to write settings, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * A missing manager counts as telephony being present, so the ringtone option is still
     * offered.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device that reports PHONE_TYPE_NONE, such as a tablet without a modem, has no
        // telephony here.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Called from CacheSyncTask on a worker thread; an empty or null name, or an unbound cache
     * service, counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A read-only mount does not count here, because setting a sound has to write a file.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists it records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a deferred request, so a menu created later does not show stale progress.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The pause button shows only when playing is true and the service holds this list; exactly
     * one of the two buttons is visible after the call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Rebuilds the player bar from the service: with the service on this list it enables the seek
     * bar, sets duration, position, times and title and keeps progress updates running; otherwise
     * it disables the bar and shows zero times and the no_track title. The seek bar is looked up
     * again on each call, and without it nothing is updated.
     */
    private void updatePlayerUi() {
        // Update the seek bar
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The track may still be preparing, in which case only the bar position is reset and
            // the listener and buttons below are still set up.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing is shown yet or it reads no_track,
                    // so an error or command message stays visible.
                    if (trackTitleView == null ||
                            statusText == null || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the bar and time show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormat.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // progressUpdater reposts itself each second while the service plays and stops
                    // on its own once it does not.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on each call; only moves made by the user seek, and only while the
                // service holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                        boolean fromUser) {
                        // Programmatic setProgress calls from the broadcasts and the updater also
                        // trigger this callback, with fromUser false, so they never seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another list, or no service: the bar is disabled so a drag cannot seek someone
                // else's track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update the play/pause buttons
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                // Turn off the blink
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reads the service position, moves the bar and the time, and posts itself again after 1000 ms
     * while the service plays; nothing happens without a service or a seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // ProgressBar clamps a progress of -1 to its minimum, so the bar shows the
                        // start.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * The list travels through the manager's static current playlist, set just before the SAVE
     * intent; the PLAYLIST_SAVED broadcast that follows is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyreren.mehrab.Audio626550.PlaylistManager.action.SAVE", null, this,
                Audio626550_PlaylistManager.class);
        intent.putExtra("com.cyreren.mehrab.PlaylistManager.extra.FILENAME", "Audio626550_playlist.json");

        // Must be set before startService, so the manager saves this list rather than one left by
        // an earlier request.
        Audio626550_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Schedules the first blink after the timer's delay, only if the timer is not already running,
     * so repeated Paused broadcasts do not stack runs.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.delayMillis);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Needs currentTimeView; before setCurrentTimeText or updatePlayerUi has looked it up, the
     * timer keeps its state.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tapping a row plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        // Play the track
        if (position < 0) {
            return;
        }

        // RecyclerView reports NO_POSITION as -1, which the check above drops before it reaches
        // playTrack.
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's group id is the command and its item id the playlist index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index; info, playback and
     * cache items need an actual item, while the sound and share items only need a valid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty, so onContextItemSelected never receives an
        // index outside the list from here.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
                // Menu header
                menu.setHeaderTitle(selected.title);
                // Group 6 opens the track info lookup for this row.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item is hidden on devices without telephony, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Playback and cache items depend on the item's state, so they are added only when the
            // row has an item.
            if (selected != null) {
                addPlaybackContextMenuItems(menu, position);
                addCacheContextMenuItems(menu, position, selected);
            }
        }
    }

    /**
     * Play (14) unless the row is playing, pause (16) while it plays, stop (17) unless it is
     * stopped, and rewind (18) where onContextItemSelected can act on it.
     */
    private void addPlaybackContextMenuItems(ContextMenu menu, int position) {
        // isCurrentPlaylistPlaying guarantees that playlist and audioService are not null before
        // they are used here.
        boolean isCurrent = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
        // Playing counts only for the service's current row of this list.
        boolean playing = isCurrent && audioService.isPlaying();
        // Every other row counts as stopped; when the service plays row 5 of this list, row 2 gets
        // play and, with a cache service, rewind.
        boolean stopped = !isCurrent || audioService.isStopped();

        if (!playing) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (!stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // A row that is not playing can be rewound only through the saved position in the cache
        // service, so it needs that service bound.
        if (audioService != null && (!stopped || cacheService != null)) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Download and play (11) and download (12) for a cacheable track with no cached copy and no
     * download under way, cancel (13) during a download, delete (19) once a copy is cached.
     */
    private void addCacheContextMenuItems(ContextMenu menu, int position, AudioItem selected) {
        // Streams and items that cannot be cached get no cache items at all.
        if (!selected.isCacheable() || selected.type.isLiveStream()) {
            return;
        }
        // Null when the cache service is not bound or has no entry for the URL; such a row counts
        // as neither downloading nor cached.
        CacheItem cacheItem = cacheService != null && cacheService.isCached(selected.url)
                ? cacheService.getItem(selected.url) : null;
        // QUEUED and DOWNLOADING both count as under way, so the only choice offered is to cancel.
        boolean downloading = cacheItem != null && (cacheItem.status == CacheItem.CacheStatus.QUEUED
                || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING);
        boolean cached = cacheItem != null && cacheItem.pinned;

        if (!downloading && !cached) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626550_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachable only when the app's theme helper reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The result code is not used; the grant is read again with canWriteSettings, and
            // setSoundWithPermission then checks storage permission in turn.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItemIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionItemIndex);
                }
            } else {
                // Permission was not given
                pendingPermissionRequest = -1;
                pendingPermissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play, pause and stop go to the service as intents; previous
     * and next go to the service only when it holds this list, and otherwise just move this list's
     * index locally; the indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Update the service's playlist in case it is newer
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    // Start playing the track
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.cyreren.mehrab.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.cyreren.mehrab.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The service changes tracks only for this list; otherwise only the highlighted
                // row moves, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    // Move to the previous track
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    // Move to the next track
                    if (playlist != null) {
                        // MANUAL marks the move as the user's choice rather than an automatic
                        // advance.
                        playlist.next(Playlist.ChangeReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the click turns it off.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn off shuffle mode
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                // Each click moves one step through OFF, ONE_TRACK and ALL_TRACKS, then back to
                // OFF.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the command in the item's group id on the playlist index in its item id. Groups 1 to 3
     * set sounds after the permission checks, 4 shares, 6 shows info, 11 to 13 and 19 handle the
     * cache, and 14 to 18 control playback. Any other group, or an item id of -1, goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The index comes from the item id set by onCreateItemContextMenu; menu items created with
        // no id report -1 and are passed on.
        int index = item.getItemId();
        if (index != -1) {
            int type = item.getGroupId();
            Intent i = null;
            switch (type) {
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is checked first; setSoundWithPermission then
                        // checks storage permission.
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                    PERMISSION_REQUEST_AUDIO_CONTEXT_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_AUDIO_CONTEXT_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                    PERMISSION_REQUEST_AUDIO_CONTEXT_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_AUDIO_CONTEXT_NOTIFICATION, index);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(
                                    PERMISSION_REQUEST_AUDIO_CONTEXT_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_AUDIO_CONTEXT_ALARM, index);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            // The index came from a row validated when the menu was built.
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null) {
                                // Wrapped in the listening_to string, so a share carries the title
                                // and, for remote tracks, the URL.
                                String message = nowPlayingText(selected);

                                // Use a default message if there is none
                                if (message.length() == 0) {
                                    String activityTitle =
                                            ActivityTitleHelper.getTitle(
                                                    this, activityIndex);
                                    message = getString(R.string.listening_to, activityTitle);
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            // onPrepareDialog starts the lookup for this item when the progress
                            // dialog is shown.
                            pendingItem = selected;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            // Each download gets its own request code, because PendingIntents with
                            // the same request code and matching intents would be merged into one.
                            int requestCode = UniqueIds.nextId();
                            String title = selected.title;

                            // Intent that starts playing the track
                            Intent serviceIntent = new Intent("com.cyreren.mehrab.audio.action.PLAY", null,
                                    this, AudioService.class);
                            // The play intent is not started now; it is wrapped in a PendingIntent
                            // for the cache download, together with the playlist id, the manager's
                            // action prefix, the title when there is one, and a PendingIntent that
                            // loads the saved playlist file.
                            serviceIntent.putExtra("com.cyreren.mehrab.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.cyreren.mehrab.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                serviceIntent.putExtra("com.cyreren.mehrab.extra.PLAYLIST_ID", playlist.id);
                            }

                            serviceIntent.putExtra("com.cyreren.mehrab.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio626550_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.cyreren.mehrab.extra.TITLE",
                                        title);
                            }

                            // A second unique id keeps this PendingIntent separate from the one
                            // carrying the play intent.
                            Intent loadIntent =
                                    Audio626550_PlaylistManager.createLoadIntent(this,
                                            "Audio626550_playlist.json");
                            serviceIntent.putExtra("com.cyreren.mehrab.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            UniqueIds.nextId(),
                                            loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            // FLAG_IMMUTABLE keeps whoever fires it from changing the extras.
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode,
                                    serviceIntent,
                                    PendingIntent.FLAG_IMMUTABLE);

                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(selected.url,
                                            false, true, pendingIntent);
                                } else {
                                    // Without a bound cache service, the same download with
                                    // autoplay is requested through a service intent.
                                    Intent downloadIntent = new Intent("com.cyreren.mehrab.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cyreren.mehrab.extra.FROM_URI", selected.url);
                                    downloadIntent.putExtra("com.cyreren.mehrab.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cyreren.mehrab.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                            String url = selected.url;

                            // Without a bound cache service, the download is requested through a
                            // service intent with autoplay off.
                            if (cacheService == null) {
                                i = new Intent("com.cyreren.mehrab.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.cyreren.mehrab.extra.FROM_URI", url);
                                i.putExtra("com.cyreren.mehrab.extra.AUTOPLAY", false);
                                startService(i);
                            } else {
                                cacheService.downloadIfMissing(url);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String url = selected.url;
                            // Cancel is sent only while the entry is QUEUED or DOWNLOADING; any
                            // other state means there is nothing to cancel.
                            if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                                CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(url);
                                if (status == CacheItem.CacheStatus.QUEUED ||
                                        status == CacheItem.CacheStatus.DOWNLOADING) {
                                    // The cancel intent carries the URL, the current time and the
                                    // current cache file name, and goes to FileDownloader through
                                    // the cache service's context.
                                    Intent cancelIntent = new Intent("com.cyreren.mehrab.FileDownloader.action.CANCEL",
                                            null,
                                            cacheService.getApplicationContext(),
                                            FileDownloader.class);
                                    cancelIntent.putExtra("com.cyreren.mehrab.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.cyreren.mehrab.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.cyreren.mehrab.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFileName);

                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                case 14:
                // Group 15 takes the same path as group 14.
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause the track
                    boolean isOurPlaylist = audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(
                                    audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    // Pause and stop act only on the service's current row of this list, so a
                    // stale menu cannot pause another screen's track.
                    if (isOurPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case 17:
                    // Stop the track
                    isOurPlaylist = audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(
                                    audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isOurPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);
                        i = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(i);
                    }
                    break;

                case 18:
                    // Rewind the track to the start
                    if (audioService != null && playlist != null) {
                        // Redraws happen only when a position was actually reset.
                        boolean changed = false;
                        isOurPlaylist = playlist.isSameAs(
                                audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);
                        // The current row is sought to 0 in the service and, with a cache service,
                        // its saved position becomes 0 too; other rows only get the saved position
                        // reset, and only with a cache service.
                        if (isOurPlaylist) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.savePosition(
                                        playlist.getItemKey(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.savePosition(
                                    playlist.getItemKey(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached copy
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            if (cacheService == null) {
                                i = new Intent("com.cyreren.mehrab.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.cyreren.mehrab.extra.FROM_URI", selected.url);
                                startService(i);
                            } else {
                                cacheService.deleteCachedFile(selected.url);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group reports handled, even when a disabled flag or a missing item meant
            // nothing happened.
            handled = true;
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the player bar and its listeners, the list view and the activity index, restores the
     * saved state, reads the auto-play extra and then loads, expands or builds the playlist before
     * applying the toolbar theme. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is kept for registering and unregistering the three
        // receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626550_activity_title);


        // Bottom Bar
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // With NO_ID the inflated layout keeps the id from its own root view instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                // Failed to inflate: hide the view so that we don't see it.
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton image = findViewById(R.id.prev);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = findViewById(R.id.next);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setOnClickListener(this);
        }

        image = findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setOnClickListener(this);
        }

        // Set up the playlist view
        recyclerView = findViewById(R.id.recycler);
        // The list's size does not change with its content, so the RecyclerView can skip relayout
        // when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find the activity index once, as it won't change
        if (activityIndex == -1) {
            // Looks this class up in activity_000_classes: with package name com.cyreren.mehrab,
            // an entry "Audio626550" matches the class com.cyreren.mehrab.Audio626550.
            String[] activities = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String packageName = this.getPackageName() + ".";

            int index = -1;
            for (int i = 0, length = activities.length; i < length; i++) {
                String activityName = activities[i];

                // Without a match activityIndex stays -1.
                if (className.equals(packageName + activityName)) {
                    index = i;
                    break;
                }
            }

            activityIndex = index;
        }


        boolean justShowedTrackInfo = false;
        // Restores the dialog and status fields saved by onSaveInstanceState before the playlist
        // is loaded, since the load age depends on them.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_IS_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(INSTANCE_LAST_BAD_URL);

            // A restored pendingItem means a lookup was in progress, which also forces a fresh
            // load below.
            pendingItem = savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                justShowedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);

            // The restored status text is shown at once, before the service connects.
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags come back as they were, so the refresh item and its progress
            // reappear in the new menu.
            startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_MENU_ITEM);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_IS_EXPANDABLE_PLAYLIST);
        }


        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The first-track request is always off at creation, so only an AutoPlayTrack extra can
        // start playback here.
        autoPlayPending = false;


        // Load playlist (if needed)

        if (!Audio626550_PlaylistManager.isLoadingOrExpanding(this)) {
            // The PlaylistManager is not active
            playlistExpandable =
                    Playlist.isExpandable(this);
            // An expandable list is loaded from its saved file, and the refresh item is offered.
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is one day, so a saved copy younger than that is loaded as it is.
                // With track info showing or pending, the maximum age is zero.
                long maxAge = 86400000L;
                if (showingTrackInfo || justShowedTrackInfo) {
                    maxAge = 0L;
                }
                // Load the playlist to see if there is a newer version
                loadPlaylist(maxAge);
            } else {
                // Create a new playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistPath = "Audio626550/playlist_1073530_853262_626550";
                expander.sourceType = Playlist.PlaylistExpander.SourceType.RESOURCE_ARRAYS;

                Resources resources = getResources();
                expander.setTracks(
                        resources.getStringArray(R.array.Audio626550_track_files),
                        resources.getStringArray(R.array.Audio626550_track_titles),
                        resources.getStringArray(R.array.Audio626550_track_descriptions),
                        resources.getStringArray(R.array.Audio626550_track_types));
                expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;

                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = getRepeatMode();

                expander.activityClassName = getClass().getName();

                // A list that cannot be expanded is built at once from the four resource arrays
                // with the current modes.
                playlist = expander.build();

                // Runs before any service connection, so a requested auto-play waits until
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so the result will arrive by broadcast; a restored
            // instance keeps its saved flags, and a new one checks expandability itself.
            if (savedInstanceState == null) {
                // Always check if we can expand
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion keeps its progress on the refresh item.
            if (Audio626550_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }

        // Use the volume/media buttons to control the media stream, instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup the content ad
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));

        // Get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is kept in displayRotation.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies a text color.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the info dialog around a freshly inflated audio_track_info view, whose OK button and
     * cancel clear showingTrackInfo, or an indeterminate progress dialog whose cancel stops the
     * lookup. The views are filled later, in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Track information dialog

                LayoutInflater inflater = LayoutInflater.from(this);

                // Stored in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // fields and the scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;


            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel the pending lookup
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;


            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps share as an always-shown action when enabled, and keeps the
     * refresh item only for an expandable list, showing its progress now if it was asked for
     * earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The item found here is what showRefreshMenuItem and hideRefreshMenuItem expand and
        // collapse.
        if (needRefreshAction) {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);

            // Progress asked for before the menu existed is shown now.
            if (startProgressWhenReady) {
                showRefreshMenuItem();
            }
        } else {
            // Clearing the field makes later show requests defer instead of using a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the service reference; the bindings were already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        // Later callbacks that test audioService for null then do nothing.
        audioService = null;

        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the scroll position and expands again;
     * the repeat items need a playlist; share builds a text from the service or the list; stop
     * asks the service to stop.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item is handled by a toast alone, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView can restore it after
                // the expansion.
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the item is not handled here and goes on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so super.onOptionsItemSelected also
                // runs for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.share:
                String message = "";
                // A prepared service supplies the text: its now-playing title unless that is the
                // no_track string, followed by the URL of a remote track.
                if (audioService != null && audioService.isPrepared()) {
                    String playingTitle = audioService.getNowPlayingText();
                    if (playingTitle != null && playingTitle.length() > 0 &&
                            !playingTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, playingTitle);
                    }

                    AudioItem streamingTrack = audioService.getCurrentItem();
                    if (streamingTrack != null && streamingTrack.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += streamingTrack.url;
                    }
                } else {
                    // Without a prepared service, the text comes from this list's current track,
                    // when one is set.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = nowPlayingText(
                                playlist.getCurrentItem());
                    }
                }

                // Use a default message if there is none
                if (message.length() == 0) {
                    String activityTitle =
                            ActivityTitleHelper.getTitle(
                                    this, activityIndex);
                    message = getString(R.string.listening_to, activityTitle);
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(i);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                // Do nothing
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on every pause, so restoreListScroll has a fresh
     * value after any return.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Runs after super.onPause, while the layout manager still holds the list's positions.
        saveListState();

        retainingInstance = false;
    }

    /**
     * Runs before each showing of a dialog. For the info dialog it copies the trackInfo fields
     * into the views and hides every empty section with its heading and line; for the progress
     * dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Without the flag the views keep what they had, which matters for a dialog
                // restored after its fields were cleared.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String trackTitle = trackInfoTitle;
                            // An empty title is shown as the track_has_no_title string rather than
                            // a blank line.
                            if (trackTitle == null || trackTitle.length() <= 0) {
                                trackTitle = getString(R.string.track_has_no_title);
                            }
                            textView.setText(trackTitle);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, server info and description follow the same
                        // pattern: heading, line and text are all visible with a value and all
                        // gone without one.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            // Have artist
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // No artist was given
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Check if we have album information before showing the heading
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            // Have album name
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // No album was found
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Check if we have year information before showing the heading
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            // Have year
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // No year was found
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            // Have Shoutcast data
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // No Shoutcast data was found
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            // Have track description
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the saved offset is applied after this pass, once
                                    // the new description is in place.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            // No track description was found
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Starts the lookup for pendingItem: live streams go to PlaylistLoader unless their
            // URL is known bad, assets to AssetMetadataTask and other URLs to StreamMetadataTask.
            // Results come back on the main thread through the handler, which removes this dialog
            // and opens the info dialog.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    // A URL already known bad shows the info dialog at once with only the item's
                    // own title.
                    if (pendingItem.type.isLiveStream()) {
                        // Streaming URL: don't retry a bad URL
                        if (isNewUrl(pendingItem.url)) {
                            this.pendingItem = pendingItem;
                            PlaylistLoader loader =
                                    new PlaylistLoader(new StreamTrackInfoListener(this, pendingItem));
                            pendingTask = loader;
                            loader.execute(pendingItem.url);
                        } else {
                            // Bad URL
                            showTrackInfo(pendingItem, PlaylistResult.empty());
                        }
                    } else {
                        // Every path other than the live stream case goes through this listener.
                        this.pendingItem = pendingItem;
                        TrackMetadataListener metadataListener = new TrackMetadataListener() {
                            @Override
                            public void onMetadataLoaded(final AudioItem item) {
                                // The pending fields are cleared where the listener runs; the
                                // dialog work is posted to the main thread.
                                pendingTask = null;
                                Audio626550.this.pendingItem = null;

                                if (handler != null) {
                                    // The metadata item fills artist, album and year, which
                                    // streams lack; the server text is blanked.
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = item.album;
                                            trackInfoArtist = item.artist;
                                            trackInfoYear = item.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are read through a file descriptor from the app's assets; other
                        // items are fetched by URL.
                        if (pendingItem.isAsset()) {
                            // Asset file
                            AssetMetadataTask task =
                                    new AssetMetadataTask(metadataListener);
                            pendingTask = task;

                            try {
                                String file = pendingItem.url;
                                // A recreated activity may still wait for its playlist
                                String folder = playlist != null ? playlist.folder : null;

                                // If the folder is defined and not blank, add it to the file name
                                if (folder != null && !"".equals(folder)) {
                                    // The playlist folder is prefixed: folder "music" and URL
                                    // "a.mp3" open "music/a.mp3".
                                    file = folder + "/" + file;
                                }
                                task.execute(getAssets().openFd(file));
                            } catch (IOException e) {
                                // A missing asset ends the lookup: both pending fields are cleared
                                // and the progress dialog is removed without showing any info.
                                e.printStackTrace();

                                pendingTask = null;
                                this.pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Internet URL
                            StreamMetadataTask task =
                                    new StreamMetadataTask(metadataListener);
                            // Stored before execute, so a cancel of the progress dialog can stop
                            // it.
                            pendingTask = task;
                            task.execute(pendingItem.url);
                        }
                    }
                } else {
                    // We don't have a pending item
                    if (handler != null) {
                        // With no pending item there is nothing to look up, so the progress dialog
                        // removes itself.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                // Do nothing
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the modes read from preferences, so
     * the menu always opens on the current choice.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                int check = R.id.shuffle_mode_off;
                // Any mode other than SEQUENTIAL checks the "on" item.
                if (playlistMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    check = R.id.shuffle_mode_on;
                }

                MenuItem checkedItem = subMenu.findItem(check);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int check = R.id.repeat_mode_off;
                // OFF and any unknown mode check the "off" item.
                switch (currentMode) {
                    case ONE_TRACK:
                        check = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        check = R.id.repeat_mode_all;
                        break;

                    default:
                        // Do nothing
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(check);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The playlist index comes from pendingPermissionItemIndex, stored before the request. An empty
     * grantResults means the request was cancelled. Both pending fields are cleared afterwards for
     * every request code, including the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_AUDIO_CONTEXT_RINGTONE:
                // Ignored if the permission was denied or the request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_AUDIO_CONTEXT_NOTIFICATION:
                // Ignored if the permission was denied or the request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_AUDIO_CONTEXT_ALARM:
                // Ignored if the permission was denied or the request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionItemIndex = -1;
    }

    /**
     * Only an expandable list is refreshed on return: an EXPANDED status from the manager means a
     * newer expansion exists, so it is expanded again, and a SAVED status loads the saved file if
     * it is recent enough. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();


        // The ad hook runs only for expandable lists, inside the same check.
        if (playlistExpandable) {
            AdHelper.onRestart();

            // If the expanded version is newer than our version, reload it
            PlaylistStatus status =
                    Audio626550_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check if we should reload according to our age check
                long maxAge = 86400000L;
                // The same one-day maximum age as in onCreate.
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup, the last bad URL, the dialog flag and fields, the menu flags and
     * the status text; onCreate reads each of them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Track info dialog
        if (pendingItem != null) {
            // Written only when a lookup is in progress; onCreate treats its presence as a reason
            // to load the playlist with no age limit.
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(INSTANCE_LAST_BAD_URL, lastBadUrl);

        outState.putBoolean(INSTANCE_IS_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is left out and restores as 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(INSTANCE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(INSTANCE_NEED_REFRESH_MENU_ITEM, needRefreshAction);
        outState.putBoolean(INSTANCE_IS_EXPANDABLE_PLAYLIST, playlistExpandable);

        // Lets onCreate put the same title back before the service reconnects.
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the stream mode, binds the audio and cache services when not already bound or binding,
     * registers the three broadcast receivers that are not yet registered, and refreshes the
     * player bar. Until onServiceConnected runs, the service field may still be empty.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Stored in streamMode.
        streamMode = PodcastPreferences.getStreamMode(this);
        // After playTrack has started a bind, bindRequested is already true, so no second bind is
        // issued.
        boolean requestBind = !serviceBound && !bindRequested;
        if (requestBind) {
            bindRequested = true;
            Intent serviceIntent =
                    new Intent("com.cyreren.mehrab.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.cyreren.mehrab.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection,
                    BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while not bound; onStop releases it.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so registrations never pile up.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyreren.mehrab.broadcast.STATE_CHANGED");
            filter.addAction("com.cyreren.mehrab.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyreren.mehrab.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyreren.mehrab.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyreren.mehrab.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyreren.mehrab.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyreren.mehrab.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Audio playlist
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyreren.mehrab.Audio626550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        // With audioService still null this shows the empty player; onServiceConnected refreshes
        // it once the service arrives.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * sync, releases both services and the three receivers, forgets cached views and collapses the
     * refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A list that cannot be expanded is rebuilt from resources on each creation, so only
        // expandable lists are saved.
        if (playlistExpandable) {
            if (!Audio626550_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stops the pass before the cache service is unbound, since the task reads cacheService on
        // its worker thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound avoids unbindService throwing for a connection that was never
        // made.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Reset so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Playlist

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // Reset the components that we will have to find again
        trackTitleView = null;
        seekBar = null;

        // Also drops any deferred progress request, so the next menu starts without it.
        hideRefreshMenuItem();
    }

    /**
     * Tints the player bar with the toolbar background when one is given, then applies the body
     * color to the controls; -1 for the background keeps the bar's color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int body) {
        // -1 means no background color was supplied.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // A body color of -1 makes applyToolbarTheme read the color from the toolbar theme.
        applyToolbarTheme(body);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Created in onCreate; saveListState and restoreListScroll use it to save and restore the
     * first visible row.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
