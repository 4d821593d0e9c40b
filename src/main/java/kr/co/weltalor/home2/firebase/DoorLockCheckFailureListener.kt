package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Any failure reads as "does not exist" (false), never null.
 */
internal class DoorLockCheckFailureListener(
        private val continuation: Continuation<Boolean>
) : OnFailureListener {

    override fun onFailure(task: Exception) {
        continuation.resume(false)
    }
}
