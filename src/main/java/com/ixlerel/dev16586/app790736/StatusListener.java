package com.ixlerel.dev16586.app790736;

import com.ixlerel.dev16586.app790736.CacheItem.CacheState;

/**
 * Told of each change of a cache record's state.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheState status);
}
