package com.ixlerel.dev291430.app640530;

/**
 * Told of every state change of a cache entry.
 */
public interface StatusListener
{
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
