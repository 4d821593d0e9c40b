/*
 * Finishes a mobile-key notification update. When the Firestore write task completes, whether it
 * succeeded or not, this logs the key id with the outcome and resumes the suspended caller with
 * the success flag.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.co.fenvalix.doorlock.Logger

internal class MobileKeyNotificationListener(
        private val continuation: Continuation<Boolean>,
        private val outer: FireStoreManager,
        private val id: String,
        private val field: String,
        private val value: Boolean
) : OnCompleteListener<Void?> {

    override fun onComplete(task: Task<Void?>) {
        Logger.info(
                Logger.Level.USER,
                "updateMobileKeyNotification $id, ${task.isSuccessful}"
        )
        // A completion listener also runs on failure, so the caller is resumed with false when the
        // write fails.
        continuation.resume(task.isSuccessful)
    }
}
