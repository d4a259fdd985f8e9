package com.mivorio.dev546104.app966849;

/** Hears each state change of a cache item. */
public interface CacheStatusListener {
    void onStatusChange(String file, CacheItem.CacheState status);
}
