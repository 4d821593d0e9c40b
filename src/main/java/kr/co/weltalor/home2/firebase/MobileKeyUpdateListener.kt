/*
 * Reports the end of a mobile-key update write. It logs the outcome and resumes the suspended
 * caller with true on success or false on failure.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.co.fenvalix.doorlock.Logger

internal class MobileKeyUpdateListener(
        private val continuation: Continuation<Boolean>,
        private val outer: FireStoreManager,
        private val id: String,
        private val name: String
) : OnCompleteListener<Void?> {

    override fun onComplete(task: Task<Void?>) {
        Logger.info(
                Logger.Level.USER,
                "updateMobileKey " + task.isSuccessful
        )
        // Completion listeners also run on failure, so the coroutine is resumed whatever the
        // outcome.
        continuation.resume(task.isSuccessful)
    }
}
