package com.ixlerel.dev291430.app640530;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL to a file over HTTP(S), reporting progress to a callback that can cancel it.
 * The body goes to a ".part" file next to the target and is renamed only when complete, so a
 * cancelled or failed download leaves no file behind.
 */
public final class DownloadEngine
{
    public interface ProgressCallback
    {
        void setTotalBytes(long totalBytes);

        /**
         * Bytes between two progress reports.
         */
        int getChunkSize();

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long readBytes);
    }

    private DownloadEngine()
    {
    }

    /**
     * Throws an IOException with a readable message when the answer is not 2xx or its content
     * type is one of unacceptableMimeTypes.
     */
    public static void download(final String url, final File to, final String acceptHeader,
            final Collection<String> unacceptableMimeTypes, final ProgressCallback callback) throws IOException
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            final int code = connection.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null)
            {
                if (type.indexOf(';') >= 0)
                    type = type.substring(0, type.indexOf(';'));
                type = type.trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type))
                    throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));

            final File parent = to.getAbsoluteFile().getParentFile();
            if (parent != null)
                parent.mkdirs();
            final File part = new File(to.getPath() + ".part");
            boolean complete = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try
            {
                final byte[] buffer = new byte[8192];
                long read = 0;
                long next = callback.getChunkSize();
                int n;
                while ((n = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, n);
                    read += n;
                    if (read >= next)
                    {
                        if (callback.onProgress(read))
                            return;
                        next = read + callback.getChunkSize();
                    }
                }
                if (callback.onProgress(read))
                    return;
                complete = true;
            }
            finally
            {
                in.close();
                out.close();
                if (!complete)
                    part.delete();
            }
            if (to.exists())
                to.delete();
            if (!part.renameTo(to))
            {
                part.delete();
                throw new IOException("Unable to write " + to);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
