/*
 * Answers whether a user document exists. A successful read resumes the caller with the snapshot's
 * exists flag, and a null snapshot counts as false. A failed read is only logged at system level.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.co.fenvalix.doorlock.Logger

internal class UserExistsListener(
        private val continuation: Continuation<Boolean>
) : OnCompleteListener<DocumentSnapshot?> {

    override fun onComplete(task: Task<DocumentSnapshot?>) {
        if (task.isSuccessful)
            continuation.resume(task.result?.exists() ?: false)
        else
            Logger.error(Logger.Level.SYSTEM, task.exception.toString())
    }
}
