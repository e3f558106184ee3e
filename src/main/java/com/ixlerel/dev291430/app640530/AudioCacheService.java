/*
 * Keeps one in-memory audio cache map for the selected cache file and runs the helper services
 * around it. AudioCacheLoader reads a file, AudioCacheSaver writes one, FileDownloader fetches
 * audio into the map's directory, AudioCacheUpdater records downloads tagged with another file,
 * and FileDeleter removes stored files. Requests come through onStartCommand or the public methods
 * reached through the binder. Each helper answers by local broadcast to one of four inner
 * receivers registered in onCreate; these update the map and re-broadcast AudioCache events. The
 * timestamps lastChangeTime and lastSaveTime decide whether a save is due, and foregroundCount
 * decides when to leave the foreground, with a save first.
 */
package com.ixlerel.dev291430.app640530;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.ixlerel.dev291430.app640530.AudioCacheMap.DeleteListener;
import com.ixlerel.dev291430.app640530.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
    extends Service implements AudioCacheController
{
    /**
     * 1 << 10 is 1024; every map this service creates is built with this value, and getCacheSize
     * hands it to package code.
     */
    private final static int CACHE_SIZE = 1 << 10;

    /**
     * Foreground holds still open. startForegroundNotification raises it, counted download results
     * lower it, and it is clamped at zero. Reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int             foregroundCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager         notificationManager;
    /**
     * Name of the cache file the current map belongs to; empty means none is selected yet.
     * Downloads are tagged with it, and FileDownloaderReceiver compares the tag to decide whether
     * an event belongs to the current file.
     */
    private String          currentFile = "";
    /**
     * File now being written by AudioCacheSaver. startSave refuses a second save of this name, and
     * the saver receiver ignores results for other names and clears it on SAVED, CANCELLED or
     * ERROR.
     */
    private String          savingFile;
    /**
     * Registry of maps by cache file name. Being static, it is shared by every instance, so a
     * registered map outlives the service instance that filled it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File now being read by a plain load. loadFile refuses to start the same name again until the
     * loader receiver clears it.
     */
    private String          loadingFile;
    /**
     * File whose load waits for the running save. The saver receiver loads it once any save result
     * arrives, and loadFile clears it when it starts that file itself.
     */
    private String          queuedFile = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * lastChangeTime is stamped on each status change and after a load or merge. lastSaveTime
     * takes the start time of the last save that reported SAVED. hasChanges compares the two.
     */
    private long            lastChangeTime;
    private long            lastSaveTime;
    private long            saveStartTime;
    /**
     * Listener that cacheListener forwards each status change to after broadcasting it; null means
     * none.
     */
    private StatusListener  statusListener;

    static int getCacheSize()
    {
        return CACHE_SIZE;
    }

    /**
     * Built once and reused, so PROGRESS events and download only change the text and bar of the
     * same builder. Its channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Each call adds one hold and reposts under the same notification id, so several downloads
     * share one foreground notification while the count tracks how many still need it.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored, and a null map removes the entry instead of storing it,
     * which keeps nulls away from ConcurrentHashMap, which refuses them. The registry is created
     * on the first put.
     */
    @SuppressWarnings("unused")
    public static void putCacheMap(final String file, final AudioCacheMap cache)
    {
        if (file == null || file.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cache != null)
            cacheMaps.put(file, cache);
        else
            cacheMaps.remove(file);
    }

    /**
     * Returns null for an empty name, before any put has created the registry, or when nothing is
     * registered under the name.
     */
    @SuppressWarnings("unused")
    public static AudioCacheMap getCacheMap(final String file)
    {
        if (file == null || file.length() <= 0)
            return null;
        return cacheMaps != null ? cacheMaps.get(file) : null;
    }

    /**
     * Every map the service creates or adopts reports deletes here, which become a DELETED
     * broadcast or an ERROR carrying the unable_to_delete_file message. It is declared before
     * cache so it is already set when that field's initializer builds the first map.
     */
    private DeleteListener deleteListener = new DeleteListener()
    {
        @Override
        public void onDelete(final String uri, final String filepath, final boolean success)
        {
           if (success)
               broadcastDeleted(uri, filepath);
           else
               broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filepath));
        }
    };

    /**
     * First map, built with the instance. Its status listener is attached in onCreate, because
     * cacheListener is initialized only after this field.
     */
    private AudioCacheMap   cache = new AudioCacheMap(CACHE_SIZE, deleteListener);

    /**
     * The preferences file SP_NAME holds one boolean per cache file under NOT_FOUND plus the name;
     * for file cache2 the key is notfound_cache2.
     */
    private static final String NOT_FOUND = "notfound_";
    private static final String SP_NAME = "AudioCacheService" ;

    /**
     * Sets that flag to true with apply, so the write completes asynchronously. mergeAndDelete
     * reads the flag and does not try a flagged file again.
     */
    private static void markNotFound(final Context context, final String file)
    {
        if (file == null || file.length() <= 0)
            return;
        final SharedPreferences prefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                final String key = NOT_FOUND.concat(String.valueOf(file));
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name first.
     * savingFile and saveStartTime are set before the saver starts so its result broadcast can be
     * matched.
     */
    private void startSave(final String file, final AudioCacheMap cache)
    {
        if (file == null || file.length() <= 0 || cache == null || file.equals(savingFile))
            return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(file, cache);
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.FILENAME", file);
        savingFile = file;
        // The start time, not the finish time, becomes lastSaveTime on SAVED. Example: a save
        // starts at 1000 ms, a status change comes at 1500 and SAVED at 2000. lastSaveTime becomes
        // 1000, and 1500 > 1000, so hasChanges still reports the change made during the save.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map registered under file the current cache. With no registered map, a fresh empty
     * map becomes current (with load set, the current in-memory map is kept instead, so its
     * entries are merged later) and a load is started. The LOADED broadcast for that file then
     * calls back here with load = true.
     */
    private void setCurrentFile(final String file, final boolean load)
    {
        final AudioCacheMap found = getCacheMap(file);
        if (found == null)
        {
            if (!load || cache == null)
                cache = new AudioCacheMap(getCacheSize(), deleteListener);
            cache.statusListener = cacheListener;
            putCacheMap(file, cache);
            // loadFile marks the name as loading; its result comes back through
            // AudioCacheLoaderReceiver as LOADED.
            loadFile(file);
        }
        else
        {
            found.deleteListener = deleteListener;
            found.statusListener = cacheListener;
            // The found != cache test avoids merging a map into itself, which happens when the map
            // registered in the branch above is the one found on LOADED.
            if (load && cache != null && found != cache)
                found.merge(cache);
            cache = found;
        }
        // Assigned last. The load started above finishes by broadcast, so currentFile already
        // names this file when LOADED is matched against it.
        currentFile = file;
    }

    private void save(final String file)
    {
        startSave(file, cache);
    }

    /**
     * True only when a change was stamped after the start of the last successful save. Both start
     * at 0, so an instance with no changes never saves on its own.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean hasChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * With no current file the empty name makes startSave return without saving.
     */
    private void saveIfChanged()
    {
        if (hasChanges())
        {
            startSave(currentFile, cache);
        }
    }

    /**
     * URIs whose downloads this service counts as running. The set is created on the first add and
     * reset to null whenever it empties, so null and empty mean the same to isPending.
     */
    private Set<String> pendingUris;

    private void addPending(final String uri)
    {
        if (pendingUris == null)
            pendingUris = new ArraySet<>();
        pendingUris.add(uri);
    }

    /**
     * False for a null URI or when no set exists.
     */
    final boolean isPending(final String uri)
    {
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    /**
     * Starts AudioCacheLoader as an ordinary service, unlike the saver. AudioCacheLoaderReceiver
     * clears loadingFile when the result arrives.
     */
    final void loadFile(final String file)
    {
        if (file == null || file.length() <= 0 || file.equals(loadingFile))
            return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.FILENAME", file);
        loadingFile = file;
        startService(intent);
        // Starting the queued file directly takes it off the queue, so the saver receiver does not
        // load it a second time.
        if (file.equals(queuedFile))
            queuedFile = "";
    }

    /**
     * These setters forward to the current map and do nothing once onDestroy has cleared it.
     */
    @SuppressWarnings("unused")
    public final void setProgress(final String uri, final int percent)
    {
        if (cache != null)
            cache.setProgress(uri, percent);
    }

    @SuppressWarnings("unused")
    public final void setProgress(final String uri, final int percent, final CacheState state)
    {
        if (cache != null)
            cache.setProgress(uri, percent, state);
    }

    @SuppressWarnings("unused")
    public final void setState(final String uri, final CacheState state)
    {
        if (cache != null)
            cache.setState(uri, state);
    }

    /**
     * Every broadcast helper sends through LocalBroadcastManager, so only receivers in this
     * process get it, and each carries CATEGORY_DEFAULT. They need broadcastManager, which
     * onCreate sets.
     */
    final void broadcastDownloaded(final String uri, final String filepath)
    {
        final Intent intent = new Intent() ;
        intent.setAction("com.ixlerel.dev291430.app640530.AudioCache.broadcast.DOWNLOADED") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", uri) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH", filepath) ;
        broadcastManager.sendBroadcast(intent) ;
    }

    final void broadcastDeleted(final String uri, final String filepath)
    {
        final Intent intent = new Intent() ;
        intent.setAction("com.ixlerel.dev291430.app640530.AudioCache.broadcast.DELETED") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", uri) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH", filepath) ;
        broadcastManager.sendBroadcast(intent) ;
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, for failures with no single file or
     * message to report.
     */
    final void broadcastError()
    {
        final Intent intent = new Intent() ;
        intent.setAction("com.ixlerel.dev291430.app640530.AudioCache.broadcast.ERROR") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.FILE", "") ;
        broadcastManager.sendBroadcast(intent) ;
    }

    final void broadcastErrorMessage(final String filepath, final String message)
    {
        final Intent intent = new Intent() ;
        intent.setAction("com.ixlerel.dev291430.app640530.AudioCache.broadcast.ERROR") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE", message) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.FILE", filepath) ;
        broadcastManager.sendBroadcast(intent) ;
    }

    /**
     * Sent after a plain load of the current file and after a successful merge, with the name of
     * the file that was read.
     */
    final void broadcastLoaded(final String file)
    {
        final Intent intent = new Intent() ;
        intent.setAction("com.ixlerel.dev291430.app640530.AudioCache.broadcast.LOADED") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.FILENAME", file) ;
        broadcastManager.sendBroadcast(intent) ;
    }

    final void broadcastCancelled(final String file)
    {
        final Intent intent = new Intent() ;
        intent.setAction("com.ixlerel.dev291430.app640530.AudioCache.broadcast.CANCELLED") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.FILENAME", file) ;
        broadcastManager.sendBroadcast(intent) ;
    }

    /**
     * Handles AudioCacheUpdater results for downloads tagged with another cache file. A result
     * releases a hold only when its URI is pending, and removing the URI means a repeated result
     * for it releases nothing.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction() ;
            if ("com.ixlerel.dev291430.app640530.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String uri = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.KEY");
                if (uri != null && uri.length() > 0)
                {
                    final String filepath = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
                    // Autoplay fires the caller's PendingIntent. A cancelled PendingIntent is
                    // ignored and the rest of the handling still runs.
                    if (autoplay)
                    {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {}
                    }
                    // Download triggered
                    if (isPending(uri))
                    {
                        pendingUris.remove(uri);
                        if (pendingUris != null && pendingUris.isEmpty())
                            pendingUris = null;
                        // DOWNLOADED is re-broadcast on both branches; only the pending branch
                        // also releases a hold.
                        broadcastDownloaded(uri, filepath);
                        // Running in foreground, so use the counter
                        // to stop foreground when done
                        foregroundCount -= 1;
                        // Example: two downloads leave the count at 2. This result takes it to 1
                        // and the service stays in the foreground. The next counted result takes
                        // it to 0, saves if changed and calls stopForeground(true), which also
                        // removes the notification.
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(uri, filepath);
                }
            }
            else if ("com.ixlerel.dev291430.app640530.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancel and error results from the updater send no AudioCache broadcast; they
                // only drop a pending URI and release its hold.
                final String uri = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    pendingUris.remove(uri);
                    if (pendingUris != null && pendingUris.isEmpty())
                        pendingUris = null;
                    // Running in foreground, so use the counter
                    // to stop foreground when done
                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ixlerel.dev291430.app640530.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri))
                {
                    pendingUris.remove(uri);
                    if (pendingUris != null && pendingUris.isEmpty())
                        pendingUris = null;
                    // Running in foreground, so use the counter
                    // to stop foreground when done
                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Results for any name other than savingFile are dropped, so a result that does not match the
     * save in progress changes nothing.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction() ;
            if ("com.ixlerel.dev291430.app640530.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    // Only SAVED advances lastSaveTime. CANCELLED and ERROR leave it, so
                    // hasChanges stays true and a later saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastManager.sendBroadcast(new Intent()
                        .setAction("com.ixlerel.dev291430.app640530.AudioCache.broadcast.SAVED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.ixlerel.dev291430.app640530.extra.FILENAME", file));
                    // savingFile is cleared before the queued load starts. Each of the three save
                    // outcomes releases the queue, success or not.
                    savingFile = "";
                    // Saving has been processed, start the queued operation
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.ixlerel.dev291430.app640530.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    broadcastCancelled(file);
                    savingFile = "";
                    // Saving has been processed, start the queued operation
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.ixlerel.dev291430.app640530.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FILENAME");
                if (file != null && file.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    // Saving has been processed, start the queued operation
                    if (queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles plain loads started by loadFile and merge loads started by mergeAndDelete, which set
     * MERGE_AND_DELETE. Plain results count only for loadingFile or currentFile. Merge results for
     * LOADED, FILE_NOT_FOUND and ERROR never touch loadingFile.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction() ;
            if ("com.ixlerel.dev291430.app640530.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FILENAME");
                if (file != null && file.length() > 0)
                {
                    final boolean merge = intent.getBooleanExtra("com.ixlerel.dev291430.app640530.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        boolean success = false;
                        // A merge of the current file into itself is refused. Success also needs a
                        // map registered under the other file's name; without one nothing changes
                        // and no LOADED is sent.
                        if (file != null && file.length() > 0 && !file.equals(currentFile))
                        {
                            AudioCacheMap found = getCacheMap(file);
                            if (found != null)
                            {
                                if (found != null)
                                {
                                    found.deleteListener = deleteListener;
                                    found.statusListener = cacheListener;
                                    // merge is called on the other file's map with the current
                                    // map. That map then becomes current and is registered under
                                    // currentFile, so the current name now points to the adopted
                                    // map.
                                    if (found != cache && cache != null)
                                        found.merge(cache);
                                    cache = found;
                                    putCacheMap(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The stored copy of the merged file is deleted there,
                                // and the delete result is not awaited.
                                File mergedFile = getFileStreamPath(file);
                                final String filepath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists())
                                    new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public void onDeleteResult(boolean result)
                                        {
                                            // The result is not used
                                        }
                                    }).execute(filepath);
                                // Flagging the file and dropping its registry entry keep later
                                // mergeAndDelete calls from loading it again, even if the delete
                                // above fails.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(file);
                                success = true;
                            }
                        }
                        if (success)
                        {
                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else
                    {
                        // A plain load is adopted only when it is for the current file. A result
                        // for a file that was loading but is no longer current only frees
                        // loadingFile.
                        if (file.equals(currentFile))
                        {
                            // setCurrentFile runs while loadingFile may still name this file. If
                            // no map is registered, its loadFile call is then refused instead of
                            // starting the same load again. loadingFile is cleared only
                            // afterwards.
                            setCurrentFile(file, true);
                            if (file.equals(queuedFile))
                                queuedFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                        else if (file.equals(loadingFile))
                            loadingFile = "";
                    }
                }
            }
            else if ("com.ixlerel.dev291430.app640530.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FILENAME");
                // Cancels are matched to loadingFile alone, whether or not the load was a merge.
                if (file != null && file.equals(loadingFile))
                {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.ixlerel.dev291430.app640530.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.ixlerel.dev291430.app640530.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so mergeAndDelete skips it next
                // time; no error is broadcast for it.
                if (merge)
                    markNotFound(AudioCacheService.this, file);
                else if (file != null && file.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.ixlerel.dev291430.app640530.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FILENAME");
                final boolean merge = intent.getBooleanExtra("com.ixlerel.dev291430.app640530.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped. A plain load error for the loading file
                // sends a generic ERROR and frees loadingFile.
                if (!merge && file != null && file.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Receives FileDownloader broadcasts. An event is handled when it belongs to the current cache
     * file, or when its URI is tracked in the current map; a cancel or error also when it is pending.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction() ;
            final String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.AUDIO_CACHE_FILENAME");
            // This local boolean shadows the field. It is true when the download was tagged with
            // the file that is current now. A download started for a file that has since been
            // switched away from must pass the isTracked or isPending tests instead.
            final boolean currentFile = file != null && file.equals(AudioCacheService.this.currentFile);
            if ("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String uri = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI");
                // Adding the URI to pendingUris here also lets later cancel or error events for it
                // release a hold, even when the map no longer tracks it.
                if (uri != null && uri.length() > 0 && (currentFile || cache.isTracked(uri)))
                {
                    final String filepath = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH");
                    cache.setState(uri, CacheState.DOWNLOADING);
                    addPending(uri);
                    broadcastDownloading(uri, filepath);
                }
            }
            if ("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String uri = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (currentFile || cache.isTracked(uri))
                    {
                        final String filepath = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH");
                        // The dirty flag set here is cleared again by deleteCachedFile once the
                        // stored file is removed.
                        cache.setDirty(uri, true);
                        cache.setState(uri, CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {}
                        }
                        // Read before the URI is removed below; after the removal isPending would
                        // return false and no hold would be released for a pending download of
                        // another file.
                        final boolean isPending = currentFile || isPending(uri);
                        if (pendingUris != null)
                        {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        broadcastDownloaded(uri, filepath);
                        // Running in foreground, so use the counter
                        // to stop foreground when done
                        if (isPending)
                        {
                            foregroundCount -= 1;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged with another cache file also go to AudioCacheUpdater. A URI
                    // that the current map tracks passes through both this block and the one
                    // above.
                    if (!currentFile)
                    {
                        final String filepath = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH");
                        if (file != null && !file.isEmpty() && uri != null && !uri.isEmpty() && filepath != null && !filepath.isEmpty())
                        {
                            // The updater gets every extra of the downloader's broadcast,
                            // including AUTOPLAY and AUTOPLAY_INTENT, plus the file name, KEY and
                            // PATH. Broadcasts named AudioCacheUpdater.broadcast.* are handled by
                            // AudioCacheUpdaterReceiver.
                            final Intent updaterIntent = new Intent("com.ixlerel.dev291430.app640530.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class) ;
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.ixlerel.dev291430.app640530.extra.AUDIO_CACHE_FILENAME", file);
                            updaterIntent.putExtra("com.ixlerel.dev291430.app640530.extra.KEY", uri);
                            updaterIntent.putExtra("com.ixlerel.dev291430.app640530.extra.PATH", filepath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                         }
                    }
                }
            }
            else if ("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String uri = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (currentFile || cache.isTracked(uri)))
                {
                    final long progress = intent.getLongExtra("com.ixlerel.dev291430.app640530.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.ixlerel.dev291430.app640530.extra.TOTAL_BYTES", 0);
                    final String filepath = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH");
                    int separatorIndex;
                    String filename = "";
                    // Only the last path segment is shown. '/' is tried first and '\\' only when
                    // no '/' exists. Example: /data/audio/track.mp3 shows track.mp3. A path with
                    // neither separator is shown whole, and a missing path shows empty text.
                    if (filepath != null)
                    {
                        separatorIndex = filepath.lastIndexOf('/');
                        if (separatorIndex < 0)
                            separatorIndex = filepath.lastIndexOf('\\');
                        if (separatorIndex >= 0)
                        {
                            filename = filepath.substring(separatorIndex + 1);
                        }
                        else
                            filename = filepath;
                    }
                    // Byte counts become the bar's maximum and current value, so 512000 of 1024000
                    // draws half a bar; both default to 0 when absent. Posting under the
                    // foreground id replaces the foreground notification instead of adding a
                    // second one.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String uri = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI") ;
                // A cancel counts for a pending URI even when the map no longer tracks it, so its
                // hold is released. The entry state changes only when the file is current or the
                // map tracks the URI.
                if (uri != null && uri.length() > 0 && (currentFile || cache.isTracked(uri) || isPending(uri)))
                {
                    if (currentFile || cache.isTracked(uri))
                        cache.setState(uri, CacheState.CANCELLED);
                    if (currentFile || isPending(uri))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        // Running in foreground, so use the counter
                        // to stop foreground when done
                        foregroundCount -= 1;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String uri = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI");
                // Accepted on the same terms as cancels. A non-empty ERROR_MESSAGE is sent with
                // the URI as FILE; otherwise a plain ERROR goes out.
                if (uri != null && uri.length() > 0 && (currentFile || cache.isTracked(uri) || isPending(uri)))
                {
                    if (currentFile || cache.isTracked(uri))
                        cache.setState(uri, CacheState.ERROR);
                    final String message = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE") ;
                    if (message != null && message.length() > 0)
                        broadcastErrorMessage(uri, message);
                    else
                        broadcastError();
                    if (currentFile || isPending(uri))
                    {
                        if (pendingUris != null)
                        {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        // Running in foreground, so use the counter
                        // to stop foreground when done
                        foregroundCount -= 1;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Inside this receiver, calls resolve to this method and not the service's. It sends the
         * URI as FILE and the message as ERROR_MESSAGE, as the service's method does.
         */
        private void broadcastErrorMessage(String uri, String errorMessage)
        {
            final Intent intent = new Intent() ;
            intent.setAction("com.ixlerel.dev291430.app640530.AudioCache.broadcast.ERROR") ;
            intent.addCategory(Intent.CATEGORY_DEFAULT) ;
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.ERROR_MESSAGE", errorMessage) ;
            intent.putExtra("com.ixlerel.dev291430.app640530.extra.FILE", uri) ;
            broadcastManager.sendBroadcast(intent) ;
        }
    }

    // Status listener for caching
    private StatusListener  cacheListener = new StatusListener()
    {
        // Each status change from the map stamps lastChangeTime, so it counts toward hasChanges.
        // It is then broadcast as STATUS_CHANGE, with the state's enum name and the URI as FILE,
        // before reaching statusListener.
        @Override
        public void onStatusChanged(String uri, CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastManager.sendBroadcast(new Intent()
                             .setAction("com.ixlerel.dev291430.app640530.AudioCache.broadcast.STATUS_CHANGE")
                             .addCategory(Intent.CATEGORY_DEFAULT)
                             .putExtra("com.ixlerel.dev291430.app640530.extra.STATUS", state.name())
                             .putExtra("com.ixlerel.dev291430.app640530.extra.FILE", uri));
            if (statusListener != null)
                statusListener.onStatusChanged(uri, state);
        }
    };
    /**
     * Dispatches on the intent action; START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start requests are pending.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        final String action = intent.getAction() ;
        if (action.equals("com.ixlerel.dev291430.app640530.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if (action.equals("com.ixlerel.dev291430.app640530.AudioCache.action.SAVE_CACHE"))
        {
            String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FILENAME");
            // If both the extra and currentFile are empty, the empty name reaches save or
            // loadFile, and both ignore it. With ONLY_IF_CHANGED a save runs only when hasChanges
            // is true.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            final boolean ifchanged = intent.getBooleanExtra("com.ixlerel.dev291430.app640530.extra.ONLY_IF_CHANGED", false);
            if (!ifchanged || hasChanges())
                save(file);
        }
        else if (action.equals("com.ixlerel.dev291430.app640530.AudioCache.action.LOAD_CACHE"))
        {
            String file = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0)
                file = currentFile;
            loadFile(file);
        }
        else if (action.equals("com.ixlerel.dev291430.app640530.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do
        }
        else if (action.equals("com.ixlerel.dev291430.app640530.AudioCache.action.DOWNLOAD"))
        {
            final String uri = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI") ;
            final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev291430.app640530.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", false);
            final PendingIntent pending = intent.getParcelableExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pending);
        }
        else if (action.equals("com.ixlerel.dev291430.app640530.AudioCache.action.DELETE"))
        {
            final String uri = intent.getStringExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI") ;
            deleteCachedFile(uri);
        }
        return START_NOT_STICKY ;
    }

    /**
     * Each bind gets a new ServiceBinder around this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * broadcastManager is set first because the receiver registrations below and every broadcast
     * helper use it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This channel's id must equal
        // audio_cache, which the builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map that is null or the shared EMPTY map is replaced. cacheListener is attached here
        // because the field initializer ran before cacheListener was set.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getCacheSize(), deleteListener);
        cache.statusListener = cacheListener;
        // Register broadcast receivers
        if (downloaderReceiver == null)
        {
            // Each filter lists the actions its receiver handles and requires CATEGORY_DEFAULT,
            // which the helpers' broadcasts must carry to match. Each receiver is created and
            // registered once per instance.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty savingFile lets the first startSave pass its duplicate check;
                // loadingFile is reset the same way below.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev291430.app640530.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev291430.app640530.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(final Intent intent)
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are removed first, so this instance never hears the result of the final save
     * below. The map loses its listeners but keeps any registry entry, where setCurrentFile in a
     * later instance can find it.
     */
    @Override
    public void onDestroy()
    {
        // Unregister broadcast receivers
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this the delegating getters return empty strings, false or CacheItem.empty().
        cache = null;
        super.onDestroy();
    }

    /**
     * Set in onCreate; null before it.
     */
    LocalBroadcastManager broadcastManager ;

    /**
     * Plain download with no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(final String uri)
    {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already stored, or a download was started.
     * Returns false when there is no map, the URI is empty, or NetworkUtils reports no network. A
     * pending URI returns before any hold is taken, so repeating a request for a running download
     * takes no second hold.
     */
    public final boolean download(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent pending)
    {
        if (isPending(uri))
        {
            return true;
        }
        // Foreground starts before any check; the "already in cache" answer and a refused request
        // release its count at once, and every started download releases it when it ends.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        if (cache != null && uri != null && uri.length() > 0)
        {
            // overwrite skips this check. A cached entry whose file no longer exists is downloaded
            // again instead of being reported.
            if (!overwrite && cache.isCached(uri))
            {
                final String filepath = cache.getFilePath(uri);
                final File file = new File(filepath);
                if (file.exists())
                {
                    cache.setState(uri, CacheState.READY);
                    broadcastAlreadyInCache(uri, filepath) ;
                    foregroundCount -= 1;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }
            // The entry is set to QUEUED and given its target path before the downloader starts.
            // The intent reads the path back from the map, so it matches what setPath just stored.
            if (NetworkUtils.isAvailable())
            {
                cache.setState(uri, CacheState.QUEUED);
                // Ensure directory structure exists
                new File(cache.getDirectory()).mkdirs();
                final String filepath = cache.createFilePath(uri);
                cache.setPath(uri, filepath);
                final Intent intent = new Intent(this, FileDownloader.class) ;
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", uri) ;
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH", cache.getFilePath(uri)) ;
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.ACCEPT_HEADER", "audio/*") ;
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY", autoplay) ;
                // Tagging the download with currentFile lets FileDownloaderReceiver tell a
                // download for the current file from one for a file switched away from since.
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.TIMESTAMP", System.currentTimeMillis());
                if (pending != null)
                    intent.putExtra("com.ixlerel.dev291430.app640530.extra.AUTOPLAY_INTENT", pending);
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev291430.app640530.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent) ;
                // Added after startService. From here the hold belongs to this URI until a result
                // for it releases the hold.
                addPending(uri);
                return true;
            }
        }
        // A refused request releases its hold without calling saveIfChanged, unlike the other
        // release points.
        foregroundCount -= 1;
        if (foregroundCount <= 0)
        {
            foregroundCount = 0;
            stopForeground(true);
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL request, tagged with currentFile like the
     * download. Other states, a missing map or an empty URI do nothing.
     */
    public final void cancelDownload(final String uri)
    {
        if (cache != null && uri != null && uri.length() > 0)
        {
            final CacheState state = cache.getState(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING)
            {
                final Intent intent = new Intent("com.ixlerel.dev291430.app640530.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class)
                    .putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", uri)
                    .putExtra("com.ixlerel.dev291430.app640530.extra.TIMESTAMP", System.currentTimeMillis())
                    .putExtra("com.ixlerel.dev291430.app640530.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the checks pass, before the asynchronous delete finishes; the outcome
     * arrives as DELETED or as an ERROR with the unable_to_delete_file message. It needs a map, a
     * non-empty cached URI and NetworkUtils reporting a network. An empty stored path also returns
     * true, with nothing changed.
     */
    public final boolean deleteCachedFile(String uri)
    {
        if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isAvailable() && cache.isCached(uri))
        {
            final String filepath = cache.getFilePath(uri);
            if (filepath != null && filepath.length() > 0)
            {
                final File file = new File(filepath);
                if (file.exists())
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(final boolean success)
                        {
                            // On success the entry goes back to READY and not dirty, undoing what
                            // the DOWNLOADED handling set.
                            if (success)
                            {
                                cache.setDirty(uri, false);
                                cache.setState(uri, CacheState.READY);
                                broadcastDeleted(uri, filepath);
                            }
                            else
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filepath));
                        }
                    })
                    .execute(filepath);
                else
                {
                    // Delete logically if file doesn't exist
                    cache.setDirty(uri, false);
                    // Unlike the file delete, this path sends no DELETED broadcast.
                    cache.setState(uri, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * These lookups delegate to the current map and fall back to an empty string, false or
     * CacheItem.empty() after onDestroy has cleared it.
     */
    @SuppressWarnings("WeakerAccess")
    public final String getDirectory()
    {
        return cache != null ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(final String uri)
    {
        if (cache != null)
            return cache.getItem(uri);
        else
            return CacheItem.empty();
    }

    public final boolean isTracked(final String key)
    {
        if (cache != null)
            return cache.isTracked(key);
        else
            return false;
    }

    public final boolean isCached(final String key)
    {
        if (cache != null)
            return cache.isCached(key);
        else
            return false;
    }

    public final String getFilePath(final String key)
    {
        if (cache != null)
            return cache.getFilePath(key);
        else
            return "";
    }

    @SuppressWarnings("unused")
    public final String getFileName(final String key)
    {
        if (cache != null)
            return cache.getFileName(key);
        else
            return "";
    }

    final void broadcastDownloading(final String uri, final String filepath)
    {
        final Intent intent = new Intent() ;
        intent.setAction("com.ixlerel.dev291430.app640530.AudioCache.broadcast.DOWNLOADING") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", uri) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH", filepath) ;
        broadcastManager.sendBroadcast(intent) ;
    }

    /**
     * Sent by download when the cached file exists, with its stored path.
     */
    private void broadcastAlreadyInCache(final String uri, final String filepath)
    {
        final Intent intent = new Intent() ;
        intent.setAction("com.ixlerel.dev291430.app640530.AudioCache.broadcast.ALREADY_IN_CACHE") ;
        intent.addCategory(Intent.CATEGORY_DEFAULT) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.FROM_URI", uri) ;
        intent.putExtra("com.ixlerel.dev291430.app640530.extra.TO_PATH", filepath) ;
        broadcastManager.sendBroadcast(intent) ;
    }

    /**
     * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE set.
     * AudioCacheLoaderReceiver then merges it with the current map, deletes its stored file and
     * flags it. Flagged files and the current file are skipped. The request bypasses loadingFile,
     * so it can run alongside a plain load.
     */
    public final void mergeAndDelete(final String file)
    {
        if (file.length() > 0)
        {
            boolean notfound = false;
            if (file.length() > 0)
            {
                final SharedPreferences prefs = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    final String key = NOT_FOUND.concat(String.valueOf(file));
                    notfound = prefs.getBoolean(key, false);
                }
            }
            if (!notfound && !file.equals(currentFile))
            {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.FILENAME", file);
                intent.putExtra("com.ixlerel.dev291430.app640530.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @SuppressWarnings("unused")
    public final void setDirty(final String uri, final boolean dirty)
    {
        if (cache != null)
            cache.setDirty(uri, dirty);
    }

    /**
     * With a current file, the map is registered and saved under the old name first, so replacing
     * cache afterwards does not change the map registered there; then a fresh map is loaded for
     * file. Without a current file the in-memory map is kept for the load. Example: currentFile
     * empty, two downloads tracked; switchCache("a") registers that map under a and loads a.
     */
    @SuppressWarnings("unused")
    public final void switchCache(final String file)
    {
        if (file.length() > 0)
        {
            if (cache != null)
            {
                if (file.equals(currentFile))
                    return;
                if (currentFile != null && currentFile.length() > 0)
                {
                    putCacheMap(currentFile, cache);
                    save(currentFile);
                }
                else
                {
                    setCurrentFile(file, true);
                    return;
                }
            }
            setCurrentFile(file, false);
        }
    }
}
