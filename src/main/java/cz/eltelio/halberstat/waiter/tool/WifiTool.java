/*
 * Reports whether the device's active network is Wi-Fi; it returns false when there is no active
 * network or when the active network is of any other type, such as mobile data.
 */
package cz.eltelio.halberstat.waiter.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiTool {

    public static boolean checkConnection(Context context) {
        boolean connection = false;
        ConnectivityManager connManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo currentNetwork = connManager.getActiveNetworkInfo();

        if (currentNetwork != null) {
            if (currentNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                connection = true;
            }
        }

        return connection;
    }
}
