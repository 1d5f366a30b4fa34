package com.cyreren.mehrab;

import android.os.AsyncTask;

/** Placeholder until track info lands. */
public abstract class PendingTask<P> extends AsyncTask<P, Void, Object> {
}
