/*
 * Declares four phone verification events an implementer receives: completion with a credential,
 * failure, code sent with a resend token, and auto-retrieval timeout.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.FirebaseException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

interface PhoneVerificationCallbacks {
    fun onVerificationCompleted(credential: PhoneAuthCredential)
    fun onVerificationFailed(e: FirebaseException)
    fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken)
    fun onCodeAutoRetrievalTimeOut(verificationId: String)
}
