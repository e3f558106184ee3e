/*
 * Every path given to execute is tried in the background. One failed delete makes the result false
 * but does not stop the rest, and the callback, when set, gets that single result.
 */
package com.ixlerel.dev291430.app640530;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on the main thread whether all were deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // File.delete also returns false for a path that no longer exists, so an already
            // missing file counts as a failure.
            if (!new File(path).delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success)
    {
        if (callback != null)
            callback.onDeleteResult(success);
    }
}
