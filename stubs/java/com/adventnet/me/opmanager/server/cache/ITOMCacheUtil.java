// Stand-in for the hosting server's ITOMCacheUtil: named in-memory caches of key and value.
package com.adventnet.me.opmanager.server.cache;

import java.util.concurrent.ConcurrentHashMap;

public class ITOMCacheUtil {

    private static final ITOMCacheUtil util = new ITOMCacheUtil();

    private final ConcurrentHashMap<String, ConcurrentHashMap<Object, Object>> caches = new ConcurrentHashMap<>();

    public static ITOMCacheUtil getInstance() {
        return util;
    }

    private ConcurrentHashMap<Object, Object> cache(String name) {
        return caches.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
    }

    public void put(String cacheName, Object key, Object value) {
        cache(cacheName).put(key, value);
    }

    public Object get(String cacheName, Object key) {
        return cache(cacheName).get(key);
    }

    public Object remove(String cacheName, Object key) {
        return cache(cacheName).remove(key);
    }
}
