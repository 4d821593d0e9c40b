/*
 * Logs a failed update of a mobile key's notification setting at user level, naming the key id and
 * the exception. As a failure callback, it runs only when the Firestore task ends with an
 * exception.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kr.co.fenvalix.doorlock.Logger

internal class MobileKeyNotificationFailureListener(
        private val continuation: Continuation<Boolean>,
        private val outer: FireStoreManager,
        private val id: String,
        private val field: String,
        private val value: Boolean
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Logger.error(
                Logger.Level.USER,
                "updateMobileKeyNotification $id, $exception"
        )
    }
}
