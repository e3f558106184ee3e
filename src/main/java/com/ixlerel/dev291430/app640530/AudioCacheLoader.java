/*
 * Runs each load request on the IntentService worker thread, one at a time. The static read helper
 * is shared with AudioCacheUpdater, which builds an empty map when the file is missing. Callers
 * learn the outcome only from the local broadcast, whose action ends with the result word.
 */
package com.ixlerel.dev291430.app640530;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from app-private storage into a new AudioCacheMap, registers it with
 * AudioCacheService under the file name, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * with FILENAME and MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it is volatile. A load
     * that finishes after destruction reports CANCELLED and registers nothing.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the file does not exist. A malformed line makes load throw
     * IOException. The stream is closed in every case, and the map has no delete listener.
     */
    static AudioCacheMap read(final Context context, final String file) throws IOException
    {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        final InputStream in = context.openFileInput(file);
        try
        {
            map.load(in);
        }
        finally
        {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FILENAME");
        String result;
        try
        {
            final AudioCacheMap map = read(this, file);
            if (cancelled)
                result = "CANCELLED";
            else
            {
                // Registered before the broadcast, which is how the service finds it.
                AudioCacheService.putCacheMap(file, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch comes before the IOException one because FileNotFoundException is its
            // subclass, so a missing file is reported as its own result instead of ERROR.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
            .setAction("com.ixlerel.dev291430.app640530.AudioCacheLoader.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.ixlerel.dev291430.app640530.extra.FILENAME", file)
            .putExtra("com.ixlerel.dev291430.app640530.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.ixlerel.dev291430.app640530.extra.MERGE_AND_DELETE", false)));
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
