/*
 * Stateless singleton that logs a failed read of the user's profile document at user level, with
 * the exception text.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnFailureListener
import kr.co.fenvalix.doorlock.Logger

internal object UserProfileFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        exception.let { Logger.error(Logger.Level.USER, "user_profiles : $exception") }
    }
}
