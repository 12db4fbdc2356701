package ir.oblenix.clubico.webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ir.oblenix.clubico.enums.ConnectionType;

public class NetworkUtil {

    /**
     * Returns one of the ConnectionType names: NOT_CONNECT when there is no active network, else
     * WIFI or MOBILE_NUMBER. Any other connected network type counts as mobile.
     */
    public static String getConnectivityStatusString(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network and a network that is not yet connected both give NOT_CONNECT.
        if (info == null || !info.isConnected())
            return ConnectionType.NOT_CONNECT;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return ConnectionType.CONNECT_TO_WIFI;
        // Ethernet, Bluetooth and any other connected type are reported as mobile here.
        return ConnectionType.CONNECT_TO_MOBILE;
    }
}
