package com.cyreren.mehrab;

import android.os.AsyncTask;

/** Placeholder until the cache lands. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback { void onComplete(boolean result); }
    private final DeleteCallback callback;
    FileDeleteTask(DeleteCallback callback) { this.callback = callback; }
    @Override
    protected Boolean doInBackground(String... paths) { return new java.io.File(paths[0]).delete(); }
    @Override
    protected void onPostExecute(Boolean result) { callback.onComplete(result); }
}
