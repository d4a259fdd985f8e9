package com.mivorio.dev546104.app966849;

/** A CacheTask that is only its cancel request. */
public class CancelFlag implements CacheTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
