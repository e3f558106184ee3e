package com.ixlerel.dev291430.app640530;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that app-private file, in
 * the format AudioCacheLoader reads, and reports SAVED, CANCELLED or ERROR with FILENAME. It is
 * started as a foreground service, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Writes a temporary file first and renames it over the old one, so a failed write keeps the
     * last good file. One write at a time, since the updater writes cache files too.
     */
    static synchronized void write(final Context context, final String file, final AudioCacheMap map) throws IOException
    {
        final File tmp = context.getFileStreamPath(file + ".tmp");
        final OutputStream out = new FileOutputStream(tmp);
        try
        {
            map.save(out);
        }
        finally
        {
            out.close();
        }
        if (!tmp.renameTo(context.getFileStreamPath(file)))
        {
            tmp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * The foreground notification of the saver and the updater, on the channel AudioCacheService
     * creates.
     */
    static void startForeground(final android.app.Service service)
    {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                    .setContentTitle(service.getString(R.string.status_saving_cache))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        final String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String result;
        if (map == null)
            result = "ERROR";
        else if (cancelled)
            result = "CANCELLED";
        else
        {
            try
            {
                write(this, file, map);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
            .setAction("com.ixlerel.dev291430.app640530.AudioCacheSaver.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra("com.ixlerel.dev291430.app640530.extra.FILENAME", file));
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
