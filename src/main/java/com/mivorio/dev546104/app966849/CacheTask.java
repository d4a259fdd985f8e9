package com.mivorio.dev546104.app966849;

/** A piece of cache work that another thread may cancel. */
public interface CacheTask {
    void cancel();

    boolean isCancelled();
}
