package com.cyreren.mehrab;

import android.os.AsyncTask;

/**
 * The cancellable background lookup behind the track info dialogs: PlaylistLoader,
 * AssetMetadataTask and StreamMetadataTask. Each answers its listener from onPostExecute, so a
 * cancelled lookup answers nothing.
 */
public abstract class PendingTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
