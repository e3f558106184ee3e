package com.ixlerel.dev291430.app640530;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one (NetworkUtils,
 * AudioCacheMap). Registered in the manifest.
 */
public class AudioApplication extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext()
    {
        return context;
    }
}
