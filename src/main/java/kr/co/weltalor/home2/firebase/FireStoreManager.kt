package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.CancellableContinuation
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.TypeConverter
import kr.co.weltalor.home2.entity.DoorLockHistory
import kr.co.weltalor.home2.entity.MobileKey
import kr.co.weltalor.home2.entity.PublicDoorLock
import kr.co.weltalor.home2.entity.SnapshotConverter
import kr.co.weltalor.home2.entity.UserProfile
import kotlin.Result
import kotlin.coroutines.Continuation

/**
 * Holds in-memory caches filled by Firestore listeners; most listeners also resume a coroutine
 * continuation with a plain success value rather than an exception.
 */
class FireStoreManager {

    /**
     * Keyed by uid; after a permission-denied read a uid maps to an empty UserProfile.
     */
    var profiles: MutableMap<String, UserProfile> = HashMap()
    /**
     * Keyed by door lock id; an entry is replaced on each successful fetch and removed on a failed
     * one.
     */
    var doorLockHistories: MutableMap<String, MutableList<DoorLockHistory>> = HashMap()
    /**
     * Null until the first snapshot arrives, then replaced whole by each later snapshot.
     */
    var myMobileKeys: List<MobileKey>? = null
    /**
     * Keyed by the id given to PublicDoorLockCallback, not by its doorLockId.
     */
    var myPublicDoorLocks: MutableMap<String, PublicDoorLock> = HashMap()

    inner class UserProfileCallback internal constructor(private val continuation: CancellableContinuation<Any?>, private val uid: String) : OnCompleteListener<DocumentSnapshot> {

        override fun onComplete(@androidx.annotation.NonNull task: Task<DocumentSnapshot>) {

            Logger.info(Logger.Level.USER, "user_profiles = ${task.isSuccessful}, $uid")

            if (task.isSuccessful) {
                val profile = TypeConverter.castTo(task.result?.data, UserProfile::class.java)

                // Only a profile that converts to non-null is cached and resumed with.
                if (profile != null) {
                    profiles[uid] = profile
                    continuation.resumeWith(Result.success(profile))
                    return
                }
            }
        }
    }

    inner class UserProfileErrorHandler internal constructor(private val continuation: CancellableContinuation<Any?>, private val uid: String) : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.error(Logger.Level.USER, "user_profiles : $exception")
            // Only permission-denied caches an empty profile; other errors leave the cache as it
            // was.
            if ((exception as? FirebaseFirestoreException)?.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                profiles[uid] = UserProfile()
            }
            // Failure reaches the caller as null, not as a thrown exception.
            continuation.resumeWith(Result.success(null))
        }
    }

    inner class PublicDoorLockCallback internal constructor(private val id: String, private val continuation: Continuation<Any?>, private val doorLockId: String) : OnCompleteListener<DocumentSnapshot> {

        override fun onComplete(task: Task<DocumentSnapshot>) {
            var publicDoorLock: PublicDoorLock? = null
            if (task.isSuccessful) {
                Logger.info(Logger.Level.USER, "doorlock_public_profiles = " + task.result?.data)
                publicDoorLock = task.result?.let { SnapshotConverter.toObjectWithId(it, PublicDoorLock::class.java) }
                if (publicDoorLock != null) {
                    myPublicDoorLocks[id] = publicDoorLock
                }
            }
            // Resumes on success and failure alike; null means the task failed or conversion gave
            // null.
            continuation.resumeWith(Result.success(publicDoorLock))
        }
    }

    /**
     * Logs only; the completion callback still resumes the continuation.
     */
    object PublicDoorLockErrorLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.error(Logger.Level.USER, "doorlock_public_profiles : $exception")
        }
    }

    inner class DoorLockHistoriesCallback<TResult> internal constructor(private val continuation: Continuation<Any?>, private val doorLockId: String) : OnCompleteListener<QuerySnapshot> {

        override fun onComplete(task: Task<QuerySnapshot>) {
            if (task.isSuccessful) {
                Logger.info(Logger.Level.USER, "selectHistories = " + task.result?.b())

                val histories = SnapshotConverter.toObjectsWithId(task.result, DoorLockHistory::class.java)

                doorLockHistories.put(doorLockId, histories)
            } else {
                // Dropping the entry keeps readers from seeing an older list after a failed fetch.
                doorLockHistories.remove(doorLockId)
            }
            // Resumes with the success flag only; the list itself is read from doorLockHistories.
            continuation.resumeWith(Result.success(task.isSuccessful))
        }
    }

    object DoorLockHistoriesErrorLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.error(Logger.Level.USER, exception.toString())
        }
    }

    inner class MobileKeysFetchCallback internal constructor(private val continuation: Continuation<Any?>) : OnCompleteListener<QuerySnapshot> {

        override fun onComplete(task: Task<QuerySnapshot>) {
            if (task.isSuccessful) {
                Logger.info(Logger.Level.USER, "user_mobilekeys = " + task.result?.b())
                // A missing result becomes an empty list, so null is left to mean failure.
                val mobileKeys = task.result?.let { SnapshotConverter.toObjectsWithId(it, MobileKey::class.java) } ?: ArrayList()
                continuation.resumeWith(Result.success(mobileKeys))
            } else {
                continuation.resumeWith(Result.success(null))
            }
        }
    }

    object MobileKeysErrorLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.error(Logger.Level.USER, "user_mobilekeys : $exception")
        }
    }

    inner class MobileKeysSnapshotListener internal constructor(private val continuation: Continuation<Any?>) : EventListener<QuerySnapshot> {

        override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
            // An error keeps the previously stored keys.
            if (e != null) {
                Logger.error(Logger.Level.USER, "user_mobilekeys : $e")
                return
            }

            if (snapshot != null) {
                Logger.info(Logger.Level.USER, "user_mobilekeys = " + snapshot.b())
                myMobileKeys = SnapshotConverter.toObjectsWithId(snapshot, MobileKey::class.java)
            }
        }
    }

    /**
     * Resumes with true or false, never with an exception.
     */
    inner class DisplayNameUpdateCallback internal constructor(private val continuation: Continuation<Any?>) : OnCompleteListener<Void> {

        override fun onComplete(@androidx.annotation.NonNull task: Task<Void>) {
            Logger.debug(Logger.Level.USER, "updateDisplayName = " + task.isSuccessful)
            continuation.resumeWith(Result.success(task.isSuccessful))
        }
    }

    object DisplayNameErrorLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.debug(Logger.Level.USER, "updateDisplayName = $exception")
        }
    }

    inner class DeviceSessionRegisterCallback internal constructor(private val continuation: Continuation<Any?>, private val publicKey: String, private val pushToken: String, private val deviceSession: String) : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            continuation.resumeWith(Result.success(task.isSuccessful))
        }
    }

    object UsersErrorLogger : OnFailureListener {
        override fun onFailure(exception: Exception) {
            Logger.error(Logger.Level.USER, "users : $exception")
        }
    }
}
