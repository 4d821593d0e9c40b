/*
 * Completes a period-OTP update write. It logs whether the Firestore task succeeded and resumes
 * the waiting coroutine with that flag.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kr.co.fenvalix.doorlock.Logger

internal class DoorLockPeriodOtpListener(
        private val continuation: Continuation<Boolean>,
        private val outer: FireStoreManager,
        private val doorLockSerial: String,
        private val otpLength: Int,
        private val startTime: Int
) : OnCompleteListener<Void?> {

    override fun onComplete(task: Task<Void?>) {
        Logger.info(
                Logger.Level.USER,
                "updateDoorLockPeriodOtp " + task.isSuccessful
        )
        // Resuming with the flag rather than throwing means a failed write reaches the caller as
        // false, not as an exception.
        continuation.resume(task.isSuccessful)
    }
}
