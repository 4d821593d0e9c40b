/*
 * Loads the user document for a suspended caller. On success it logs the snapshot and resumes with
 * the document mapped to DeviceInfo; on failure it resumes with null.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.entity.DeviceInfo
import kr.co.weltalor.home2.entity.DocumentMapper

internal class UserLoadListener(
        private val continuation: Continuation<DeviceInfo?>
) : OnCompleteListener<DocumentSnapshot?> {

    override fun onComplete(task: Task<DocumentSnapshot?>) {
        if (task.isSuccessful) {
            Logger.info(
                    Logger.Level.USER, "users = " + task.result
            )
            // The snapshot is passed to the mapper even when it is null, and whatever the mapper
            // returns is handed on unchanged.
            val dataDoc = DocumentMapper.toObjectWithId(task.result, DeviceInfo::class.java)
            continuation.resume(dataDoc)
        } else {
            continuation.resume(null)
        }
    }
}
