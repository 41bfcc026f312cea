/*
 * Reacts to connectivity broadcasts by recomputing whether a Wi-Fi or mobile network is connected.
 * It stores the answer in the application's GlobalVar.hasNetwork, then calls getHtmlData, which
 * sets a static loadingData flag the first time a network is available.
 */
package chiu.hyatt.diningofferstw.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import chiu.hyatt.diningofferstw.model.GlobalVar;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Static, so it persists across broadcasts for the life of the process; once true, getHtmlData
     * returns at once.
     */
    private static boolean loadingData;
    @Override
    public void onReceive(Context context, Intent intent) {
        haveNetworkConnection(context);

    }

    public static void haveNetworkConnection(Context context) {
        //取得系統連線服務
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
        boolean isWifi = false;
        boolean isMobile = false;
        // Only WIFI and MOBILE types count, matched by name without regard to case; any other
        // type, such as Ethernet, leaves hasNetwork false.
        for (NetworkInfo networkInfo : allNetworkInfo) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (networkInfo.isConnected())
                    isWifi = true;
            }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (networkInfo.isConnected())
                    isMobile = true;
            }
        }
        ((GlobalVar)context.getApplicationContext()).hasNetwork = isWifi || isMobile;
        Log.d("CR","ConnectivityReceiver = " + ((GlobalVar)context.getApplicationContext()).hasNetwork);

        getHtmlData(context);

    }

    private static void getHtmlData(Context context){
        if(loadingData) return;
        if(((GlobalVar)context.getApplicationContext()).hasNetwork){
            loadingData = true;
        }


    }
}
