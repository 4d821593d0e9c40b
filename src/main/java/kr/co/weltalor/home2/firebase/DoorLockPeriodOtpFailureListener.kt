/*
 * Stateless singleton that only logs a failed period-OTP update at user level, with the exception
 * text.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnFailureListener
import kr.co.fenvalix.doorlock.Logger

internal object DoorLockPeriodOtpFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Logger.error(
                Logger.Level.USER,
                "updateDoorLockPeriodOtp $exception"
        )
    }
}
