/*
 * Shared success listener for phone sign-in tasks that only logs the AuthResult and passes nothing
 * on to callers.
 */
package kr.co.weltalor.home2.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.AuthResult
import kr.co.fenvalix.doorlock.Logger

object PhoneAuthSuccessLogger : OnSuccessListener<AuthResult> {
    override fun onSuccess(result: AuthResult?) {
        Logger.info(Logger.Level.USER, "PhoneAuthManger <= success $result")
    }

}
