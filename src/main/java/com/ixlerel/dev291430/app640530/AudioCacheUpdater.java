package com.ixlerel.dev291430.app640530;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev291430.app640530.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, or else the one read from that file, gets KEY as
 * DOWNLOADED at PATH and kept offline, and is saved to the file. Reports SAVED, CANCELLED or ERROR
 * with all the request's extras echoed back. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.KEY");
        final String path = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.PATH");
        String result;
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.read(this, file);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            if (cancelled)
                result = "CANCELLED";
            else
            {
                map.setPath(key, path);
                map.setDirty(key, true);
                map.setState(key, CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, file, map);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
            .setAction("com.ixlerel.dev291430.app640530.AudioCacheUpdater.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(intent));
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
