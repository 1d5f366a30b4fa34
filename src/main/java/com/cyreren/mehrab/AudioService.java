package com.cyreren.mehrab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one playlist with a MediaPlayer: asset items from the playlist's asset
 * folder, remote items from their cached copy when AudioCacheService has one ready, and otherwise
 * streamed from their URL. Started with the START, PLAY, PAUSE, STOP, PREVIOUS and NEXT actions
 * and bound by Audio626550; everything it does is reported through local broadcasts. All of it
 * runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.cyreren.mehrab.audio.action.";
    private static final String BROADCAST_PREFIX = "com.cyreren.mehrab.broadcast.";
    private static final String EXTRA_PREFIX = "com.cyreren.mehrab.extra.";

    /**
     * A failing stream is opened again this many times, RETRY_DELAY_MILLIS apart, before ERROR is
     * broadcast. retryCount counts the attempts; a new track starts it at 0 again.
     */
    private static final int MAX_RETRIES = 2;
    private static final long RETRY_DELAY_MILLIS = 1000L;

    /**
     * The created service, for the playlist manager's callbacks, which arrive on its worker
     * thread and are posted to the main thread from here.
     */
    private static volatile AudioService instance;

    public int retryCount;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private State state = State.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Where the item being prepared starts: its saved position, or where a seek asked for.
     */
    private int startPosition;
    /**
     * Set by a pause: the next PLAY of the paused item continues the paused player. Cleared by
     * setResumePending(false), and then that PLAY starts the item afresh at its saved position.
     */
    private boolean resumePending;
    /**
     * The pending reopening of a failed stream; dropped when another item starts or playback
     * stops.
     */
    private Runnable retry;

    // A PLAY for a playlist this service does not hold, waiting for onPlaylistLoaded
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    /**
     * Called by the playlist manager on its worker thread with each playlist it loads. A PLAY
     * waiting for that playlist's id is carried out with it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPendingTrack(loaded);
                }
            });
        }
    }

    /**
     * Called by the playlist manager on its worker thread with the expanded playlist. A service
     * holding a playlist with its id moves to the expanded one and keeps its current track.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeExpandedPlaylist(expanded);
                }
            });
        }
    }

    public String getStartAction() {
        return ACTION_PREFIX + "START";
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The new playlist takes the service's state (the one it replaces shows Stopped); the item
     * being played stays the current item until another one is played.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = State.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public State getState() {
        return state;
    }

    /**
     * The item last played, kept after it stops; null before anything was played.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the current item comes from its URL, not from an asset or a cached copy.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * -1 while no prepared player exists.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared player (a paused one stores the new position); while the item is still
     * preparing, it starts there instead. Live streams cannot seek.
     */
    public void seekTo(int position) {
        if (currentItem == null || currentItem.type.isLiveStream()) {
            return;
        }
        if (prepared) {
            player.seekTo(position);
            if (state == State.Paused) {
                AudioCacheService.savePosition(this, currentItem.url, position);
            }
            broadcastPosition(position);
        } else {
            startPosition = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacksAndMessages(null);
        savePosition();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * START only brings the service up for binding; the other actions act on the player.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            previous();
        } else if (getNextAction().equals(action)) {
            next();
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX (default: the playlist's current index). A PLAYLIST_ID this service does
     * not hold (started from a notification, with the activity gone) sends PLAYLIST_LOAD_INTENT
     * and waits for onPlaylistLoaded to bring that playlist.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError(pendingTitle != null ? pendingTitle : playlistId);
                }
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (resumePending && state == State.Paused && player != null && item.equals(currentItem)) {
            // Continue the paused player; one paused while preparing starts once prepared
            resumePending = false;
            if (prepared) {
                player.start();
                setState(State.Playing);
            } else {
                setState(State.Preparing);
            }
        } else {
            retryCount = 0;
            prepare(item);
        }
    }

    /**
     * When the playlist is the one a PLAY waits for, it is taken and the track played. Should the
     * list have changed, the track is found again by the TITLE the PLAY carried.
     */
    private void playPendingTrack(Playlist loaded) {
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        pendingPlaylistId = null;
        int index = pendingTrackIndex;
        AudioItem item = loaded.getItem(index);
        if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title))) {
            for (int i = 0; i < loaded.size(); i++) {
                if (pendingTitle.equals(loaded.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        setPlaylist(loaded);
        resumePending = false;
        play(index);
    }

    /**
     * The expanded playlist keeps this service's modes and points at the item being played.
     */
    private void takeExpandedPlaylist(Playlist expanded) {
        if (playlist == null || !expanded.isSameAs(playlist)) {
            return;
        }
        int index = -1;
        if (currentItem != null) {
            for (int i = 0; i < expanded.size() && index == -1; i++) {
                if (AudioItem.isSame(currentItem, expanded.getItem(i))) {
                    index = i;
                }
            }
        }
        if (index != -1) {
            expanded.setCurrentIndex(index);
        }
        expanded.repeatMode = playlist.repeatMode;
        expanded.shuffleMode = playlist.shuffleMode;
        setPlaylist(expanded);
    }

    /**
     * Pausing while the item prepares keeps it paused once prepared; a stream waiting to be
     * reopened is not reopened, and the next PLAY starts it afresh.
     */
    private void pause() {
        if (state == State.Playing || state == State.Preparing) {
            if (state == State.Playing && prepared) {
                player.pause();
            }
            savePosition();
            cancelRetry();
            resumePending = player != null;
            setState(State.Paused);
        }
    }

    private void stop() {
        savePosition();
        releasePlayer();
        cancelRetry();
        resumePending = false;
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void next() {
        if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL)) {
            retryCount = 0;
            prepare(playlist.getCurrentItem());
        }
    }

    /**
     * At the first track of the order, the track starts over instead.
     */
    private void previous() {
        if (playlist != null && playlist.previous()) {
            retryCount = 0;
            prepare(playlist.getCurrentItem());
        } else {
            seekTo(0);
        }
    }

    /**
     * Leaves the item being played (its position is saved) and starts preparing item at its
     * saved position. Live streams always start at their live point.
     */
    private void prepare(AudioItem item) {
        savePosition();
        releasePlayer();
        cancelRetry();

        currentItem = item;
        resumePending = false;
        streaming = false;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title
                : (item.url != null ? item.url : "");
        startPosition = item.type.isLiveStream() ? 0
                : AudioCacheService.getSavedPosition(this, item.url);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);

        try {
            String cachedPath;
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(
                        item.getAssetPath(playlist != null ? playlist.folder : null));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if ((cachedPath = AudioCacheService.getCachedCopy(item)) != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // An unreadable source, or one the player refuses
            onPlaybackError();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            broadcastPosition(startPosition);
        }
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /**
     * The finished item starts at 0 next time. The playlist chooses what follows by its repeat
     * and shuffle modes; with no next item, or a playlist that advances manually, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        releasePlayer();
        if (currentItem != null) {
            AudioCacheService.savePosition(this, currentItem.url, 0);
        }
        if (playlist != null && playlist.advanceMode != Playlist.AdvanceMode.MANUAL
                && playlist.next(Playlist.ChangeReason.AUTOMATIC)) {
            retryCount = 0;
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            onPlaybackError();
        }
        return true;
    }

    /**
     * A stream is retried from the position it reached; anything else (or a stream out of
     * retries) stops, and then ERROR is broadcast, so the Stopped state does not clear its
     * message from the activity's title.
     */
    private void onPlaybackError() {
        final AudioItem item = currentItem;
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            savePosition();
            releasePlayer();
            if (state != State.Preparing) {
                setState(State.Preparing);
            }
            retry = new Runnable() {
                @Override
                public void run() {
                    retry = null;
                    prepare(item);
                }
            };
            handler.postDelayed(retry, RETRY_DELAY_MILLIS);
            return;
        }
        stop();
        broadcastError(nowPlayingText);
    }

    /**
     * Stores where the playing item is, under its key, for the next time it is played. A paused
     * item's position was stored by the pause (or a seek since).
     */
    private void savePosition() {
        if (state == State.Playing && prepared && !currentItem.type.isLiveStream()) {
            AudioCacheService.savePosition(this, currentItem.url, player.getCurrentPosition());
        }
    }

    private void cancelRetry() {
        if (retry != null) {
            handler.removeCallbacks(retry);
            retry = null;
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcastError(String what) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_error_playing, what));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
