/*
 * Reports whether the device currently has a connected network by reading ConnectivityManager's
 * activeNetworkInfo.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

abstract class NetworkStatus {

    companion object {
        val tag = "NetworkUtils"

        fun isNetworkAvailable(ctx: Context): Boolean {
            Log.d(this.tag, "start check network status")
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // runCatching turns any failure of the lookup into a logged result of false instead of
            // an exception thrown to the caller.
            val networkStatusResult = runCatching { cm.activeNetworkInfo }
            val e = networkStatusResult.exceptionOrNull();
            // false stays the result on both the exception path and the no-network path.
            var networkAvailable = false
            if(e != null){
                Log.e(tag, "failed get network status,", e);

            } else {
                 val ni = networkStatusResult.getOrNull()
                // A null NetworkInfo means there is no active network, so the result stays false.
                if(ni != null){
                    networkAvailable = ni.isConnected
                } else {
                    Log.e(tag, "failed to get networkinfo,,,");
                }
            }
            Log.d(this.tag, "network status available is $networkAvailable");
            return networkAvailable
        }
    }
}
