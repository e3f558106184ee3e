package com.ixlerel.dev291430.app640530;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network state of the active connection, read through the application context.
 */
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    private static ConnectivityManager getConnectivityManager()
    {
        return (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Some network is connected.
     */
    public static boolean isAvailable()
    {
        final ConnectivityManager cm = getConnectivityManager();
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * The connected network is Wi-Fi.
     */
    public static boolean isWifi()
    {
        final ConnectivityManager cm = getConnectivityManager();
        final NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Queued downloads may start: a network is connected and it is not metered.
     */
    public static boolean isDownloadAllowed()
    {
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }
}
