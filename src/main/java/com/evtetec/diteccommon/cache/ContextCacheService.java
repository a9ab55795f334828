/*
 * Keeps one in-memory LRU cache per class key, shared through a static map and registered with the
 * Context so the system's memory callbacks can shrink it. Callers get an instance from
 * getInstance, then put and get objects by string key. A put into a full cache raises the capacity
 * by a fixed increment instead of evicting. The low-memory and trim callbacks resize the cache
 * down to the low-memory size, which drops least recently used entries until it fits.
 */
package com.evtetec.diteccommon.cache;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.util.LinkedHashMap;

public class ContextCacheService implements ComponentCallbacks2 {
    private static final LinkedHashMap<Class, ContextCacheService> cacheMap = new LinkedHashMap<>(); //use one cache per class

    private final int cacheLowMemSize;
    private final int cacheIncrementSize;
    private final int initialSize;

    private final LruCache<String, Object> lruCache;

    private ContextCacheService(int initialSize, int cacheIncrementSize, int cacheLowMemSize ){
        this.initialSize=initialSize;
        this.cacheIncrementSize = cacheIncrementSize;
        this.cacheLowMemSize=cacheLowMemSize;

        this.lruCache= new LruCache<>(initialSize);

    }

    /**
     * The three sizes are applied only when the first call for a class creates the instance; later
     * calls get the existing cache with its sizes unchanged.
     */
    public static ContextCacheService getInstance(Context context, Class clazz, int initialSize, int cacheIncrementSize, int cacheLowMemSize) {
        //We use the class as the key for one cache per class
        ContextCacheService contextCacheService = cacheMap.get(clazz);
        if(contextCacheService==null){
            contextCacheService = new ContextCacheService(initialSize, cacheIncrementSize, cacheLowMemSize);
            context.registerComponentCallbacks(contextCacheService);
            cacheMap.put(clazz,contextCacheService);
        }

        return contextCacheService;
    }

    private void trimCache() {
        int trimTarget=cacheLowMemSize;
        Log.d(getClass().getSimpleName(), "APP CACHE trim to:"+trimTarget);
        // Shrinking below the current entry count evicts least recently used entries; later puts
        // can grow the cache again from this size.
        lruCache.resize(trimTarget);
    }

    public Object get(String key) {
        return lruCache.get(key);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public void onLowMemory() {
        trimCache();
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_RUNNING_MODERATE is 5, so the cache is trimmed for running-low,
        // running-critical, UI-hidden and background levels, but not for moderate.
        if(level>TRIM_MEMORY_RUNNING_MODERATE){//level 5
            trimCache();
        }
    }

    public void put(String key, Object value) {
        //this is not thread safe; when full the cache grows instead of evicting entries

        int currentSize = lruCache.size();
        // Entries count as one each, so with maxSize 10, size 10 and increment 5 the capacity
        // becomes 15 before the put and nothing is evicted.
        if (currentSize>= lruCache.maxSize()){
            int newSize = currentSize + cacheIncrementSize;
            lruCache.resize(newSize);
        }
        lruCache.put(key, value);
    }

}
