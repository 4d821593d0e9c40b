/*
 * Completes a profile-picture write. It copies the new image value into the in-memory Profile only
 * after success, then resumes the caller with the success flag.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseUser
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.co.weltalor.home2.entity.Profile

internal class UserProfilePictureListener(
        private val profile: Profile,
        private val auth: FirebaseUser,
        private val continuation: Continuation<Boolean>,
        private val outer: FireStoreManager,
        private val image: String?
) : OnCompleteListener<Void?> {

    override fun onComplete(task: Task<Void?>) {
        if (task.isSuccessful) {
            // A null image is applied too, so a successful write with null clears the local
            // picture.
            profile.picture = image
        }
        continuation.resume(task.isSuccessful)
    }
}
