package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.functions.n
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes with result.isSuccessful, so a failed call yields false, never null.
 */
class CompletionListener(
        private val continuation: Continuation<Boolean>
) : ResultCallback<n> {
    override fun onComplete(result: Task<n>) {
        continuation.resume(result.isSuccessful)
    }

    override fun onCancled() {

    }
}
