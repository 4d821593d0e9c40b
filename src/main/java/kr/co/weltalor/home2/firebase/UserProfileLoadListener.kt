/*
 * Loads a profile document into the manager's shared state. On success the raw data is cast to
 * Profile and stored as the manager's current profile; if that profile is non-null, it is also
 * cached in the profiles map under the uid. The caller is resumed with the task's success flag in
 * every case.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.castTo
import kr.co.weltalor.home2.entity.Profile

internal class UserProfileLoadListener(
        private val continuation: Continuation<Boolean>,
        private val outer: FireStoreManager,
        private val uid: String
) : OnCompleteListener<DocumentSnapshot?> {
    override fun onComplete(task: Task<DocumentSnapshot?>) {
        if (task.isSuccessful) {
            outer.profile = task.result?.data.castTo(Profile::class.java)
            outer.profile?.also { outer.profiles.put(uid, it) }
            Logger.info(
                    Logger.Level.USER, "user_profiles = " + task.result?.data
            )
        }

        // Resuming after the state writes means the caller sees the updated profile as soon as it
        // continues.
        continuation.resume(task.isSuccessful)
    }
}
