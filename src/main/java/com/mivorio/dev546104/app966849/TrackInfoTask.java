package com.mivorio.dev546104.app966849;

import android.os.AsyncTask;

/**
 * Looks up what is known of a track off the main thread. The result reaches the listener on the
 * main thread, and never after cancel().
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
