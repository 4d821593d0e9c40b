/*
 * Connects a Firebase callable-function task to a suspended coroutine. It resumes the coroutine
 * with true when the task succeeded and false otherwise.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class CompletionListener(
        private val continuation: Continuation<Boolean>
) : ResultCallback<HttpsCallableResult> {
    override fun onComplete(result: Task<HttpsCallableResult>) {
        continuation.resume(result.isSuccessful)
    }

    override fun onCancled() {

    }
}
