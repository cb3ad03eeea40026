package com.ixlerel.dev16586.app790736;

import com.ixlerel.dev16586.app790736.CacheItem.CacheState;

/**
 * Reads and sets the cache records that the player screen reconciles with what it plays.
 */
public interface CacheStatusController {

    boolean isPending(String uri);

    CacheItem getCacheItem(String uri);

    void setPinned(String uri, boolean pin);

    void setStatus(String uri, CacheState status);
}
