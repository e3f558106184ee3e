package com.ixlerel.dev291430.app640530;

import android.webkit.MimeTypeMap;

import com.ixlerel.dev291430.app640530.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: a map from URI to CacheItem holding at most capacity
 * entries. Past that, the least recently used entry is dropped and its file deleted, which is
 * reported through deleteListener. Loader, saver and updater use it from their worker threads,
 * so every method is synchronized.
 * <p>
 * The file format, read by load and written by save, is one line per entry, least recently used
 * first: uri, path, state name, keepOffline and progress, separated by tabs.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDelete(String uri, String filepath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public StatusListener  statusListener;
    public DeleteListener  deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= capacity)
                    return false;
                evicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(final String uri, final CacheItem item)
    {
        if (item.path != null && item.path.length() > 0)
        {
            final File file = new File(item.path);
            if (file.exists())
            {
                final boolean success = file.delete();
                if (deleteListener != null)
                    deleteListener.onDelete(uri, item.path, success);
            }
        }
    }

    private CacheItem obtain(final String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries()
    {
        return new ArrayList<>(items.entrySet());
    }

    /**
     * Copies the other map's entries into this one; on a shared URI the other map's item wins.
     */
    public void merge(final AudioCacheMap other)
    {
        if (other == null || other == this)
            return;
        final List<Map.Entry<String, CacheItem>> entries = other.entries();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized void setProgress(final String uri, final int percent)
    {
        obtain(uri).progress = percent;
    }

    public void setProgress(final String uri, final int percent, final CacheState state)
    {
        setProgress(uri, percent);
        setState(uri, state);
    }

    /**
     * Creates the entry when the URI is new, then tells the status listener.
     */
    public void setState(final String uri, final CacheState state)
    {
        synchronized (this)
        {
            obtain(uri).state = state;
        }
        final StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    public synchronized CacheState getState(final String uri)
    {
        final CacheItem item = items.get(uri);
        return item != null ? item.state : CacheState.NONE;
    }

    public synchronized boolean isTracked(final String uri)
    {
        return items.containsKey(uri);
    }

    /**
     * The entry has a local file path (set as soon as a download is queued).
     */
    public synchronized boolean isCached(final String uri)
    {
        final CacheItem item = items.get(uri);
        return item != null && item.path != null && item.path.length() > 0;
    }

    /**
     * Marks the entry as kept for offline use. The status listener is not told.
     */
    public synchronized void setDirty(final String uri, final boolean dirty)
    {
        obtain(uri).keepOffline = dirty;
    }

    public synchronized String getFilePath(final String uri)
    {
        final CacheItem item = items.get(uri);
        return item != null && item.path != null ? item.path : "";
    }

    public String getFileName(final String uri)
    {
        final String path = getFilePath(uri);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * Downloads go to the "audio" folder of the app's files.
     */
    public String getDirectory()
    {
        return new File(AudioApplication.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * The same URI always gives the same file: a hash of the URI plus the URL's extension.
     */
    public String createFilePath(final String uri)
    {
        String name;
        try
        {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(UTF_8)))
                hex.append(String.format("%02x", b));
            name = hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            name = Integer.toHexString(uri.hashCode());
        }
        final String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null && extension.length() > 0)
            name = name + "." + extension;
        return new File(getDirectory(), name).getAbsolutePath();
    }

    public synchronized void setPath(final String uri, final String path)
    {
        obtain(uri).path = path;
    }

    public synchronized CacheItem getItem(final String uri)
    {
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Adds the entries written by save.
     */
    public void load(final InputStream in) throws IOException
    {
        final BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
        String line;
        while ((line = reader.readLine()) != null)
        {
            if (line.length() == 0)
                continue;
            final String[] fields = line.split("\t", -1);
            if (fields.length != 5)
                throw new IOException("Bad cache entry: " + line);
            final CacheItem item = new CacheItem();
            try
            {
                item.path = fields[1];
                item.state = CacheState.valueOf(fields[2]);
                item.keepOffline = Boolean.parseBoolean(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            }
            catch (IllegalArgumentException e)
            {
                throw new IOException("Bad cache entry: " + line);
            }
            synchronized (this)
            {
                items.put(fields[0], item);
            }
        }
    }

    public void save(final OutputStream out) throws IOException
    {
        final Writer writer = new OutputStreamWriter(out, UTF_8);
        for (Map.Entry<String, CacheItem> entry : entries())
        {
            final CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + (item.path != null ? item.path : "") + "\t" + item.state.name()
                    + "\t" + item.keepOffline + "\t" + item.progress + "\n");
        }
        writer.flush();
    }
}
