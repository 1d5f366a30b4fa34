package com.cyreren.mehrab;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a remote file by its URL.
 */
public class StreamMetadataTask extends PendingTask<String, AudioItem> {

    private final TrackMetadataListener listener;

    public StreamMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataTask.read(retriever, urls[0], AudioItem.Type.REMOTE);
        } catch (RuntimeException e) {
            // Unreachable, or not a file the retriever can read: an item without metadata
            return new AudioItem(urls[0], null, null, AudioItem.Type.REMOTE);
        } finally {
            AssetMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        listener.onMetadataLoaded(item);
    }
}
