/*
 * Drives phone number verification over SMS and then either signs the user in or changes the
 * signed-in user's phone number. A caller first calls requestVerifyCode; the provider answers
 * through the overridden callbacks, and onCodeSent stores the verification id that
 * responseVerifyCode and updateVerifyCode both need to build a credential. Each provider event is
 * logged and forwarded to authCallback, sign-in results go to resultCallback, and phone number
 * changes go to updateCallback. Once auto-retrieval times out, the stored id is cleared, so the
 * user must request a new code before submitting one.
 */
package kr.co.weltalor.home2.firebase

import android.app.Activity
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.widget.PhoneNumberHelper
import java.util.concurrent.TimeUnit

class PhoneAuthManager(
    val activity: Activity,
    private val authCallback: PhoneVerificationCallbacks,
    private val resultCallback: ResultCallback<AuthResult>,
    private val updateCallback: ResultCallback<Void?>
) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

    /**
     * Set by onCodeSent and cleared by onCodeAutoRetrievalTimeOut; while it is null, both submit
     * methods fall through to their cancel branch.
     */
    private var verificationId: String? = null

    companion object {
        /**
         * Passed to verifyPhoneNumber together with TimeUnit.SECONDS, so the provider waits up to
         * 120 seconds for auto-retrieval.
         */
        const val TIME_OUT_SECOND = 120L
        /**
         * Kept in the companion object, so every PhoneAuthManager instance shares it and the token
         * outlives the instance that received it. It stays null until the first onCodeSent, and
         * later requests from any instance pass it on.
         */
        private var resendingToken: PhoneAuthProvider.ForceResendingToken? = null
    }


    /**
     * Request verification Code to SMS Server
     */
    fun requestVerifyCode(phoneNumber: String) {
        // The region code derived from the number becomes the Firebase Auth language code before
        // the request is sent.
        val phoneLanguage = PhoneNumberHelper.getRegionCode(phoneNumber)

        Logger.info(Logger.Level.USER, "PhoneAuthManger => requestVerifyCode $phoneNumber, Language = $phoneLanguage")

        FirebaseAuth.getInstance().setLanguageCode(phoneLanguage)

        // Results arrive asynchronously through this object's overridden callbacks, which are
        // bound to the given activity.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
            phoneNumber,                        // Phone number to verify
            TIME_OUT_SECOND,                    // Timeout duration
            TimeUnit.SECONDS,                   // Unit of timeout
            activity,                            // Activity (for callback binding)
            this,
            resendingToken
        )                         // OnVerificationStateChangedCallbacks
    }

    /**
     * Submit Verification Code which is reponsed from SMS Server to Firebase
     */
    fun responseVerifyCode(code: String) {
        Logger.info(Logger.Level.USER, "PhoneAuthManger => responseVerifyCode $verificationId")
        val verificationId = this.verificationId
        // A blank code, or no id from onCodeSent (none sent yet or auto-retrieval timed out),
        // skips the sign-in and reports onCancled at once.
        if (verificationId != null && code.isNotBlank()) {
            val credential = PhoneAuthProvider.getCredential(verificationId, code)

            val auth = FirebaseAuth.getInstance()
            // onComplete fires for success, failure and cancellation alike, so
            // resultCallback.onComplete receives every outcome. A cancelled task also triggers
            // onCancled, so the caller gets both calls. The failure and success listeners only
            // log.
            auth.signInWithCredential(credential).addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                override fun onComplete(task: Task<AuthResult>) {
                    Logger.info(Logger.Level.USER, "PhoneAuthManger <= ${task.isSuccessful}")
                    resultCallback.onComplete(task)
                }
            }).addOnCanceledListener(object :
                OnCanceledListener {
                override fun onCanceled() {
                    Logger.info(Logger.Level.USER, "PhoneAuthManger <= canceled")
                    resultCallback.onCancled()
                }
            }).addOnFailureListener(PhoneAuthFailureLogger).addOnSuccessListener(PhoneAuthSuccessLogger)
        } else {
            resultCallback.onCancled()
        }
    }

    /**
     * Uses the same stored verification id and the new code to replace the phone number of the
     * user who is currently signed in.
     */
    fun updateVerifyCode(code: String) {
        Logger.info(Logger.Level.USER, "PhoneAuthManger => updateVerifyCode $verificationId")
        val verificationId = this.verificationId
        if (verificationId != null && code.isNotBlank()) {
            val credential = PhoneAuthProvider.getCredential(verificationId, code)

            val firebaseAuth = FirebaseAuth.getInstance()
            // When no user is signed in, the safe call chain ends here and neither callback is
            // invoked.
            firebaseAuth.currentUser?.updatePhoneNumber(credential)
                ?.addOnCompleteListener(object : OnCompleteListener<Void?> {
                    // Runs for both success and failure, so updateCallback always receives the
                    // finished task.
                    override fun onComplete(task: Task<Void?>) {
                        Logger.error(Logger.Level.USER, "PhoneAuthManger UpdatePhoneNumber <= complete ${task.isSuccessful}")
                        updateCallback.onComplete(task)
                    }
                })
                ?.addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(exception: Exception) {
                        Logger.error(Logger.Level.USER, "PhoneAuthManger UpdatePhoneNumber <= failure $exception")
                        // Only a collision, where the number already belongs to another account,
                        // also triggers onCancled; any other failure is just logged here and
                        // reaches the caller through onComplete.
                        if (exception is FirebaseAuthUserCollisionException) {
                            updateCallback.onCancled()
                        }
                    }
                })
        } else {
            resultCallback.onCancled()
        }

    }

    /**
     * This callback will be invoked in two situations:
     * 1 - Instant verification. In some cases the phone number can be instantly verified without needing to send or
     * enter a verification code.
     * 2 - Auto-retrieval. On some devices Google Play services can automatically detect the incoming verification SMS
     * and perform verification without user action.
     */
    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        Logger.info(Logger.Level.USER, "PhoneAuthManger <= $credential")
        authCallback.onVerificationCompleted(credential)
    }

    override fun onVerificationFailed(exception: FirebaseException) {
        Logger.error(Logger.Level.USER, "PhoneAuthManger <= $exception")
        authCallback.onVerificationFailed(exception)
    }

    override fun onCodeSent(
        verificationId: String,
        forceResendingToken: PhoneAuthProvider.ForceResendingToken
    ) {
        Logger.info(Logger.Level.USER, "PhoneAuthManger <= $verificationId, $forceResendingToken")
        // Stored before authCallback is notified, so the callback can already submit a code from
        // inside onCodeSent.
        this.verificationId = verificationId
        // Replaces the shared token, so the next requestVerifyCode from any instance sends it
        // along.
        resendingToken = forceResendingToken
        authCallback.onCodeSent(verificationId, forceResendingToken)
    }

    override fun onCodeAutoRetrievalTimeOut(verificationId: String) {
        Logger.debug(Logger.Level.USER, "PhoneAuthManger <= $verificationId")
        authCallback.onCodeAutoRetrievalTimeOut(verificationId)
        // Cleared after notifying authCallback; any code submitted from then on takes the cancel
        // branch until a new code is sent.
        this.verificationId = null
    }

}
