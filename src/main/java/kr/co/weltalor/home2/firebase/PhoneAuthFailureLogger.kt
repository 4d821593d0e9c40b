/*
 * Shared failure listener for phone sign-in tasks that only logs the exception and reports nothing
 * back to callers.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnFailureListener
import kr.co.fenvalix.doorlock.Logger

object PhoneAuthFailureLogger : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Logger.error(Logger.Level.USER, "PhoneAuthManger <= failure $exception")
    }

}
