package com.torrotix.launcher;

/**
 * Hears each lookup event of a ClassCache, by class name. The cache's caller hands one in.
 */
public interface ClassCacheDebugger {
    /**
     * Called once with the cache, before any register call.
     */
    public void setCache(ClassCache cache);

    public void registerCacheHit(String className);

    public void registerCacheMiss(String className);

    public void registerCachePositive(String className);

    public void registerCacheNegative(String className);

    public void registerUncacheable(String className);

    /**
     * For a name rejected before any load is tried.
     */
    public void registerInvalidName(String className);
}
