package com.cyreren.mehrab;

import android.content.res.AssetFileDescriptor;

/** Placeholder until track info lands. */
public class AssetMetadataTask extends PendingTask<AssetFileDescriptor> {
    AssetMetadataTask(TrackMetadataListener listener) { }
    @Override
    protected Object doInBackground(AssetFileDescriptor... files) { return null; }
}
