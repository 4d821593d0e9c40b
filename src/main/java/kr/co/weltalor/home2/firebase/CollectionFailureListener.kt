/*
 * Logs a failed Firestore read of a door-lock document at user level. The message starts with the
 * collection name, so failures from different collections can be told apart in the log.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.entity.Device
import kr.co.weltalor.home2.entity.DoorKey

internal class CollectionFailureListener(
        private val doorLockId: String,
        private val collection: String,
        private val continuation: Continuation<Device?>,
        private val outer: FireStoreManager,
        private val mobileKey: DoorKey
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        Logger.error(Logger.Level.USER, "$collection : $exception")
    }
}
