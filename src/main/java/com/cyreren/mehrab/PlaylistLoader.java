package com.cyreren.mehrab;

/** Placeholder until track info lands. */
public class PlaylistLoader extends PendingTask<String> {
    public interface ResultListener { void onResult(PlaylistResult result); }
    public interface LoadListener extends ResultListener { void onError(String url, int code); }
    private final ResultListener listener;
    PlaylistLoader(ResultListener listener) { this.listener = listener; }
    @Override
    protected Object doInBackground(String... urls) { return null; }
}
