/*
 * Stateless singleton that logs a task failure at user level, prefixed with "exception = ".
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnFailureListener
import kr.co.fenvalix.doorlock.Logger

internal object ExceptionLogListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Logger.error(
                Logger.Level.USER,
                "exception = $exception"
        )
    }
}
