/*
 * Reports whether the device has a network connection. On Android Q and later it checks the
 * NetworkCapabilities of the active network, and below Q it uses the deprecated NetworkInfo calls.
 * Each call reads the ConnectivityManager again and keeps no result, and isOnline joins the
 * general check with the Wi-Fi one.
 */
package mic.app.gastosdecompras.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

public class NetworkState {
    private static final String TAG = "NETWORK_STATE";
    private final Context context;

    public NetworkState(Context context) {
        this.context = context;
    }

    /**
     * True when there is an active (default) network; none gives false, as below Android Q.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean getNetWorkState(ConnectivityManager connectivityManager) {
        // getNetworkCapabilities returns null when there is no active network, which becomes
        // false.
        boolean connected = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork()) != null;
        Log.i(TAG, "getNetWorkState(): " + connected);
        return connected;
    }

    /**
     * Returns false when the connectivity service is missing or, below Q, when there is no active
     * network info.
     */
    public boolean isNetworkAvailable() {
        Log.i(TAG, "isNetworkAvailable()");

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return getNetWorkState(connectivityManager);
            else {
                @SuppressWarnings("deprecation") NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    Log.i(TAG, "Network: " + networkInfo.isConnected());
                    return networkInfo.isConnected();
                }
            }
        }

        return false;
    }

    /**
     * True when either check finds a network.
     */
    public boolean isOnline() {
        return isNetworkAvailable() || isWiFiAvailable();
    }

    /**
     * On Q and later it is true only if the active network uses Wi-Fi transport. Below Q it asks
     * for the Wi-Fi network's state whatever network is active, and a null result gives false.
     */
    public boolean isWiFiAvailable() {
        Log.i(TAG, "isWiFiAvailable()");

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (networkCapabilities != null) {
                    boolean connected = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    Log.i(TAG, "Wifi: " + connected);
                    return connected;
                }
            } else {
                @SuppressWarnings("deprecation") NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null) {
                    Log.i(TAG, "Wifi: " + networkInfo.isConnected());
                    return networkInfo.isConnected();
                }
            }
        }

        return false;
    }
}
