/*
 * Returns the ConnectivityManager type of the active network only when that network is connected.
 * A network that is present but still connecting also gives TYPE_NOT_CONNECTED.
 */
package edu.pitt.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil
{
    public static final int TYPE_NOT_CONNECTED = -1;

    /**
     * The ConnectivityManager type of the active network, or TYPE_NOT_CONNECTED when there is none.
     */
    public static int getConnectivityStatus(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if(activeNetwork != null && activeNetwork.isConnected())
        {
            return activeNetwork.getType();
        }
        return TYPE_NOT_CONNECTED;
    }
}
