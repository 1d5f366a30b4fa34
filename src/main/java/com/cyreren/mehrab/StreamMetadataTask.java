package com.cyreren.mehrab;

/** Placeholder until track info lands. */
public class StreamMetadataTask extends PendingTask<String> {
    StreamMetadataTask(TrackMetadataListener listener) { }
    @Override
    protected Object doInBackground(String... urls) { return null; }
}
