/*
 * Completes a service-type write. It logs the outcome and the new type, sets the manager's current
 * user service type only on success, and resumes the caller with the success flag.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.co.fenvalix.doorlock.Logger

internal class UserServiceTypeListener(
        private val continuation: Continuation<Boolean>,
        private val outer: FireStoreManager,
        private val serviceType: Int
) : OnCompleteListener<Void?> {

    override fun onComplete(task: Task<Void?>) {
        Logger.error(
                Logger.Level.USER,
                "users = " + task.isSuccessful + ", " + serviceType + ""
        )
        if (task.isSuccessful) {
            // If the manager holds no user, the ?. skips the update, but the caller still receives
            // the write's result.
            outer.user?.serviceType = serviceType
        }
        continuation.resume(task.isSuccessful)
    }
}
