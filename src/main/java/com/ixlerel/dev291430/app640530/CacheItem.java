package com.ixlerel.dev291430.app640530;

/**
 * What the audio cache knows of one URI: the local file, whether it is kept for offline use, the
 * download progress and the state. The state names are broadcast, so they must not change.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String       path = "";
    public boolean      keepOffline;
    public int          progress;
    public CacheState   state = CacheState.NONE;

    /**
     * A fresh item for a URI the cache does not know.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
