/*
 * Completes a profile-name write. It logs the outcome at debug level, copies the new name into the
 * in-memory Profile only when the write succeeded, then resumes the caller with the success flag.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.entity.Profile

internal class UserProfileNameListener(
        private val continuation: Continuation<Boolean>,
        private val profile: Profile,
        private val auth: FirebaseUser,
        private val outer: FireStoreManager,
        private val name: String
) : OnCompleteListener<Void?> {

    override fun onComplete(task: Task<Void?>) {
        Logger.debug(
                Logger.Level.USER, "user_profiles Update = " + task.isSuccessful
        )
        if (task.isSuccessful) {
            // Updating only on success keeps the local profile in step with the stored one, and a
            // failed write leaves the old name in place.
            profile.name = name
        }
        continuation.resume(task.isSuccessful)
    }
}
