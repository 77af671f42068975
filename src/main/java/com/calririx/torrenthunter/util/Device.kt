/*
 * Checks connectivity in two steps. hasNetworkConnection asks ConnectivityManager whether the
 * active network is connected. hasInternetConnection needs that first, then pings each listed site
 * in turn and returns true on the first ping that succeeds.
 */
package com.calririx.torrenthunter.util

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException

object Device {
    /**
     * "-c 1" sends a single packet, so each ping process ends after one reply or timeout.
     */
    private const val PING_COMMAND = "ping -c 1";
    private val sites: List<String> = listOf("google.com", "amazon.com");

    /**
     * Verifies Internet connection is available by pinging popular websites.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun hasInternetConnection(context: Context): Boolean {
        if (!hasNetworkConnection(context)) {
            return false;
        }

        sites.forEach { site ->
            val runtime = Runtime.getRuntime();

            val ipProcess = runtime.exec("$PING_COMMAND $site");
            // Blocks the calling thread until the ping exits; exit code 0 means a reply came back.
            val exitValue = ipProcess.waitFor()
            ipProcess.destroy()
            if (0 == exitValue) {
                return true;
            }
        }

        // Reached only when every site's ping returned a nonzero exit code.
        return false;
    }

    /**
     * Verifies if device has network connection.
     */
    fun hasNetworkConnection(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
        // A null active network, as in airplane mode, returns false.
        if (connMgr.activeNetworkInfo != null && connMgr.activeNetworkInfo.isConnected) {
            return true;
        }
        return false;
    }
}
