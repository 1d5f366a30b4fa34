/*
 * Reads the title, artist, album and year of the first asset descriptor given and hands the
 * resulting AudioItem to the listener in onPostExecute. doInBackground opens the retriever on the
 * descriptor's region, builds the item through the static read, and in every case releases the
 * retriever and closes the descriptor. A file the retriever rejects yields an ASSET item with an
 * empty url and no metadata instead of an error.
 */
package com.cyreren.mehrab;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of an asset file; the descriptor is closed afterwards.
 */
public class AssetMetadataTask extends PendingTask<AssetFileDescriptor, AudioItem> {

    private final TrackMetadataListener listener;

    public AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point into the
            // packed application file rather than at a file of its own.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return read(retriever, "", AudioItem.Type.ASSET);
        } catch (RuntimeException e) {
            // Not a file the retriever can read: an item without metadata
            return new AudioItem("", null, null, AudioItem.Type.ASSET);
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(AudioItem item) {
        listener.onMetadataLoaded(item);
    }

    static AudioItem read(MediaMetadataRetriever retriever, String url, AudioItem.Type type) {
        AudioItem item = new AudioItem(url,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, type);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item;
    }

    /**
     * Exceptions from release are printed and swallowed, so this cleanup in a finally block cannot
     * replace the method's result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
