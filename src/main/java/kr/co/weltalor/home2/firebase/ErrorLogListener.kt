/*
 * Stateless singleton that logs any task failure at user level using only the exception's string
 * form, with no prefix.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnFailureListener
import kr.co.fenvalix.doorlock.Logger

internal object ErrorLogListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Logger.error(
                Logger.Level.USER,
                exception.toString()
        )
    }
}
