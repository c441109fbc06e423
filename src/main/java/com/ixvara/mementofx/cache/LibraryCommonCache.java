package com.ixvara.mementofx.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Values computed from a library's model (e.g. parsed choice items), one cache per library;
 * cleared whenever the library's model changes. Fields of a library not created yet share the null key.
 */
public enum LibraryCommonCache {
    GET;

    private final Map<String, Cache<String, Object>> caches = Collections.synchronizedMap(new HashMap<>());

    public Cache<String, Object> get(String libUUID) {
        return caches.computeIfAbsent(libUUID, k -> CacheBuilder.newBuilder().build());
    }

    public void clear(String libUUID) {
        caches.remove(libUUID);
    }
}
