package com.ixvara.mementofx.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values computed from a library's model (e.g. parsed choice items), one cache per library;
 * cleared whenever the library's model changes.
 */
public enum LibraryCommonCache {
    GET;

    private final Map<String, Cache<String, Object>> caches = new ConcurrentHashMap<>();

    public Cache<String, Object> get(String libUUID) {
        return caches.computeIfAbsent(libUUID, k -> CacheBuilder.newBuilder().build());
    }

    public void clear(String libUUID) {
        caches.remove(libUUID);
    }
}
