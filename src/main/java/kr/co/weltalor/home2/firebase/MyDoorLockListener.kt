/*
 * Loads a single door-lock document for a suspended caller. On success the snapshot is mapped to a
 * Device, cached in the manager's myDoorLocks map under the lock id and returned. On failure the
 * caller gets null and the cache is left unchanged.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.entity.DocumentMapper
import kr.co.weltalor.home2.entity.Device
import kr.co.weltalor.home2.entity.DoorKey

internal class MyDoorLockListener(
        private val doorLockId: String,
        private val collection: String,
        private val continuation: Continuation<Device?>,
        private val outer: FireStoreManager,
        private val mobileKey: DoorKey
) : OnCompleteListener<DocumentSnapshot?> {
    override fun onComplete(task: Task<DocumentSnapshot?>) {
        if (task.isSuccessful) {
            Logger.info(
                    Logger.Level.USER,
                    "$collection = ${task.result?.data}"
            )

            // If the snapshot is null, dataDoc is null, so nothing is cached and the caller gets
            // null, the same as on failure.
            val dataDoc = task.result?.let { DocumentMapper.toObjectWithId(it, Device::class.java) }
            dataDoc?.also {
                outer.myDoorLocks[doorLockId] = it
            }

            continuation.resume(dataDoc)
        } else {
            continuation.resume(null)
        }
    }
}
