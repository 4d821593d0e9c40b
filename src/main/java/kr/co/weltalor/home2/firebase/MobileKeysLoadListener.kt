/*
 * Turns a completed mobile-key query into a result for a suspended caller. Success yields the
 * documents mapped to DoorKey objects and failure yields null, so callers can tell an empty
 * collection from an error.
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

internal class MobileKeysLoadListener(
        private val continuation: Continuation<List<DoorKey>?>
) : OnCompleteListener<QuerySnapshot?> {

    override fun onComplete(task: Task<QuerySnapshot?>) {
        if (task.isSuccessful) {
            Logger.info(
                    Logger.Level.USER,
                    "user_mobilekeys = " + task.result?.size()
            )
            // If a successful task has a null snapshot, the result falls back to an empty list,
            // keeping null reserved for failure.
            val dataDoc: MutableList<DoorKey> =
                    task.result?.let { DocumentMapper.toObjectsWithId(it, DoorKey::class.java) }
                            ?: ArrayList()
            continuation.resume(dataDoc)
        } else {
            continuation.resume(null)
        }
    }
}
