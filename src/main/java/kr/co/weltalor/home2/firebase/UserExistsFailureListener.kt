/*
 * Resumes a suspended existence check with false when the Firestore read fails, so a read error
 * looks the same as a missing user.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class UserExistsFailureListener(
        private val continuation: Continuation<Boolean>
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        continuation.resume(false)
    }
}
