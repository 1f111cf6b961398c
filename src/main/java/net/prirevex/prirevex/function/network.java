/*
 * Classifies the device's active network as Wi-Fi (1), mobile (2) or not connected (0). It uses
 * NetworkCapabilities from API 23 and the older NetworkInfo below that. Every call to
 * getConnectivityStatus also stores its result in the static previousStatus, which
 * getPreviousStatus returns, so the stored value reflects the latest check. A separate helper
 * reads one field of the current WebView package's PackageInfo by name.
 */
package net.prirevex.prirevex.function;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.webkit.WebViewCompat;

public class network {

    //-------------------------------------------------------------------------//
    // VARIABLE DECLARATION
    //-------------------------------------------------------------------------//
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;
    public static int previousStatus = 0;
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // ONLINE NETWORK
    //-------------------------------------------------------------------------//
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On API 23 and up, the transport flags of the active network decide the result. Wi-Fi is
        // tested before cellular, so a network with both transports reports TYPE_WIFI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            if(network != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if(capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        setPreviousStatus(TYPE_WIFI);
                        return TYPE_WIFI;
                    }
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        setPreviousStatus(TYPE_MOBILE);
                        return TYPE_MOBILE;
                    }
                }
            }
        }
        else {
            // Below API 23 the deprecated NetworkInfo type is compared instead. Any other type,
            // such as ethernet, falls through.
            @SuppressLint("MissingPermission") NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    setPreviousStatus(TYPE_WIFI);
                    return TYPE_WIFI;
                }
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    setPreviousStatus(TYPE_MOBILE);
                    return TYPE_MOBILE;
                }
            }
        }
        // Reached when there is no active network, no capabilities, or a transport other than
        // Wi-Fi or cellular; an ethernet link, for example, reports 0.
        setPreviousStatus(TYPE_NOT_CONNECTED);
        return TYPE_NOT_CONNECTED;
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // PREVIOUS STATUS
    //-------------------------------------------------------------------------//
    public static void setPreviousStatus(int status){
        previousStatus = status;
    }

    /**
     * Returns the stored code without querying again, so it is 0 until getConnectivityStatus first
     * runs.
     */
    public static int getPreviousStatus(){
        return previousStatus;
    }
    //-------------------------------------------------------------------------//

    //-------------------------------------------------------------------------//
    // WEBVIEW PACKAGE INFO
    //-------------------------------------------------------------------------//
    public static String WebViewPackageName(Context context, String value) {
        // WebViewCompat gives the package that provides WebView, or null when none is found, in
        // which case this method returns null.
        PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(context);
        if (packageInfo != null) {
            // value selects the field by exact, case-sensitive name, and any other string returns
            // null. A null value throws from the switch once a package exists.
            switch (value) {
                case "versionCode":
                    // versionCode is the deprecated int field, returned as decimal text.
                    // lastUpdateTime is epoch milliseconds, also returned as text.
                    return String.valueOf(packageInfo.versionCode);
                case "versionName":
                    return packageInfo.versionName;
                case "lastUpdateTime":
                    return String.valueOf(packageInfo.lastUpdateTime);
                case "packageName":
                    return packageInfo.packageName;
            }
        }
        return null;
    }
    //-------------------------------------------------------------------------//

}
