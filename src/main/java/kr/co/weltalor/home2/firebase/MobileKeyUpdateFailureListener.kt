/*
 * Stateless singleton that logs the exception from a failed mobile-key update at user level,
 * prefixed with the operation name.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnFailureListener
import kr.co.fenvalix.doorlock.Logger

internal object MobileKeyUpdateFailureListener : OnFailureListener {

    override fun onFailure(exception: Exception) {
        Logger.error(
                Logger.Level.USER,
                "updateMobileKey $exception"
        )
    }
}
