/*
 * Handles a finished Firestore query for one door lock's mobile keys and resumes the waiting
 * coroutine with the task's success flag. On success, every returned document is mapped to a
 * DoorKey and the list is cached in the manager's doorLockMobileKeys map under the lock id.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.entity.DocumentMapper
import kr.co.weltalor.home2.entity.DoorKey

internal class DoorLockMobileKeysListener(
        private val continuation: Continuation<Boolean>,
        private val outer: FireStoreManager,
        private val doorLockId: String
) : OnCompleteListener<QuerySnapshot?> {
    override fun onComplete(task: Task<QuerySnapshot?>) {
        if (task.isSuccessful) {
            Logger.info(
                    Logger.Level.USER,
                    "selectDoorLockMobileKeys = " + task.result?.size()
            )

            val dataDoc = DocumentMapper.toObjectsWithId(task.result, DoorKey::class.java)
            outer.doorLockMobileKeys[doorLockId] = dataDoc
        } else {
            // On failure the cached entry for this lock is dropped, so a failed refresh leaves no
            // stale key list behind.
            outer.doorLockMobileKeys.remove(doorLockId)
        }
        continuation.resume(task.isSuccessful)
    }
}
