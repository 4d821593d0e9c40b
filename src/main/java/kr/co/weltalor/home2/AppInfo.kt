/*
 * Holds app-wide shared values: a broadcast action name built from the package name, an atomic
 * flag that starts false, and a check for a live network connection.
 */
package kr.co.weltalor.home2

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.atomic.AtomicBoolean

object AppInfo {
    /**
     * This is taken from this class's package, so realTimeLogAction is
     * "kr.co.weltalor.home2.ACTION_REAL_TIME_LOG".
     */
    private val packageName = AppInfo::class.java.`package`.name

    val realTimeLogAction = packageName + ".ACTION_REAL_TIME_LOG"

    val logUploadFlag = AtomicBoolean(false)

    fun isNetworkConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network reads as not connected.
        return cm.activeNetworkInfo?.isConnected ?: false
    }
}
