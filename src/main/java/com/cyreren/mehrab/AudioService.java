package com.cyreren.mehrab;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder until playback lands: holds the playlist and state that the screen reads.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    public int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    public String getPlayAction() { return "com.cyreren.mehrab.audio.action.PLAY"; }
    public String getPauseAction() { return "com.cyreren.mehrab.audio.action.PAUSE"; }
    public String getStopAction() { return "com.cyreren.mehrab.audio.action.STOP"; }
    public String getPreviousAction() { return "com.cyreren.mehrab.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.cyreren.mehrab.audio.action.NEXT"; }
    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
    public State getState() { return state; }
    public AudioItem getCurrentItem() { return playlist != null ? playlist.getCurrentItem() : null; }
    public boolean isPlaying() { return state == State.Playing; }
    public boolean isPaused() { return state == State.Paused; }
    public boolean isStopped() { return state == State.Stopped; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public int getDuration() { return -1; }
    public int getCurrentPosition() { return -1; }
    public void seekTo(int position) { }
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { if (playlist != null) playlist.repeatMode = mode; }
    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }
    public String getNowPlayingText() { return ""; }
    public void setResumePending(boolean pending) { }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
