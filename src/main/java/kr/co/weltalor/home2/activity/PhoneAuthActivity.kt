/*
 * Verifies a phone number by SMS code for three modes read from the intent: sign-in, sign-up
 * ("Extra_SignUp") and profile change ("Extra_Profile"). The request button builds a number from
 * the country picker and the phone field, and startVerification resets the countdown and asks
 * PhoneAuthManager for a code. PhoneAuthManager answers through verificationCallback, which starts
 * the timer, shows errors or expires the code. The confirm button submits the code, and the result
 * comes back to SignInCallback, which checks Firestore and routes to MainActivity or
 * SignUpActivity, or to signUpResultCallback. remainingSeconds is shared by the timer,
 * startVerification and updateTimerText, and onCreate must build the manager and loading dialog
 * before any click can use them.
 */
package kr.co.weltalor.home2.activity

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.hbb20.CountryCodePicker
import java.util.concurrent.TimeUnit
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.firebase.PhoneAuthManager
import kr.co.weltalor.home2.firebase.PhoneVerificationCallbacks
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.launchAsync
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.DuplicateDialog
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.PopUpListener
import kr.co.weltalor.home2.widget.formatE164

class PhoneAuthActivity : BaseActivity() {

    /**
     *  액티비티 타입
     */
    private var isSignUp = false
    /**
     * Both flags are set only in onCreate from the intent extras; they choose the titles, the
     * submit call (updateVerifyCode or responseVerifyCode) and where SignInCallback navigates, and
     * SignInCallback reads them directly through its activity reference.
     */
    private var isProfile = false

    /**
     *   핸드폰 인증 매니저
     */
    private lateinit var phoneAuthManager: PhoneAuthManager


    /**
     *   로딩 다이얼로그
     */
    private lateinit var loadingDialog: Dialog

    /**
     *   타이머 남은 시간 (초 단위)
     */

    private var remainingSeconds = TimeUnit.SECONDS.toSeconds(PhoneAuthManager.TIME_OUT_SECOND)

    /**
     * 인증 코드 유효기간 타이머
     */
    val timer = object : CountDownTimer(TimeUnit.SECONDS.toMillis(remainingSeconds), 1000) {

        // Each tick runs once per second out of a countdown fixed at construction to
        // TIME_OUT_SECOND, where remainingSeconds starts.
        override fun onTick(millisUntilFinished: Long) {
            // The view is redrawn from this counter, not from millisUntilFinished, so it shows the
            // right value only because startVerification resets the counter to the full timeout
            // before each new countdown.
            --remainingSeconds
            updateTimerText()
        }

        override fun onFinish() {
            // Expiry is handed to the manager rather than updating views here; the screen changes
            // for a timed-out code are made in verificationCallback.onCodeAutoRetrievalTimeOut.
            phoneAuthManager.onCodeAutoRetrievalTimeOut("")
        }
    }

    /**
     *      리스너 모음
     */

    private val clickListener = object : View.OnClickListener {

        override fun onClick(view: View) {

            when (view.id) {
                R.id.button_back -> onBackPressed()
                R.id.button_request -> {
                    val countryCode: CountryCodePicker = findViewById(R.id.text_country_code)
                    // The picker's code with its plus sign is joined to the typed digits, and
                    // formatE164 is applied to the result; matchesCurrentUser applies the same
                    // function to the account's number, so both sides are compared in one format.
                    val number = countryCode.selectedCountryCodeWithPlus + findViewById<EditText>(R.id.edit_phone_number).text.toString()
                    val formattedNumber = number.formatE164()

                    /**
                     * 프로필 변경: 본인 번호와 다르고 사용자 정보가 있을 때만 인증 요청, 아니면 에러 표시
                     * 프로필 변경이 아닐 경우: 바로 인증 요청
                     */

                    if (isProfile) {

                        // In profile mode a code is requested only for a number other than the
                        // signed-in account's and only while FireStoreManager holds a user;
                        // clearing the field is what makes the red error hint visible.
                        if (!matchesCurrentUser(formattedNumber) && FireStoreManager.getInstance().user != null) {
                            startVerification(formattedNumber)
                        } else {
                            val editView: EditText = findViewById(R.id.edit_phone_number)
                            editView.setHintTextColor(ContextCompat.getColor(this@PhoneAuthActivity, R.color.color_error_red))
                            editView.hint = getString(R.string.error_my_number)
                            editView.text.clear()
                        }

                    } else {
                        startVerification(formattedNumber)
                    }

                }
                R.id.button_action -> {
                    // The loading dialog stays up until a callback dismisses it: SignInCallback,
                    // signUpResultCallback or onVerificationFailed.
                    loadingDialog.show()
                    val code = findViewById<EditText>(R.id.edit_verification_code).text.toString().trim()
                    if (isProfile) {
                        phoneAuthManager.updateVerifyCode(code)
                    } else {
                        phoneAuthManager.responseVerifyCode(code)
                    }
                    hideKeyboard()
                }
            }
        }
    }

    private val verificationCallback = object : PhoneVerificationCallbacks {

        // The dialog is dismissed first so that each branch leaves the screen usable. A network
        // error gets a titled dialog, too many requests gets a message only, and any other
        // exception is shown as a wrong phone number.
        override fun onVerificationFailed(exception: FirebaseException) {

            loadingDialog.dismiss()

            when (exception) {
                is FirebaseNetworkException -> {
                    val title = getString(R.string.popup_network_error_title)
                    val message = getString(R.string.popup_network_error_message)

                    CustomDialog.showWithTitle(this@PhoneAuthActivity, title, message)
                }

                is FirebaseTooManyRequestsException -> {
                    val errorMsg = getString(R.string.error_firebase_many_request)

                    CustomDialog.showMessage(this@PhoneAuthActivity, errorMsg)
                }
                else -> {
                    val editView: EditText = findViewById(R.id.edit_phone_number)
                    editView.setHintTextColor(ContextCompat.getColor(this@PhoneAuthActivity, R.color.color_error_red))
                    editView.hint = getString(R.string.error_wrong_phone_number)
                    editView.text.clear()
                }
            }
        }

        override fun onCodeSent(verificationId: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
            loadingDialog.dismiss()
            // The countdown starts only once a code is actually sent; startVerification has
            // already reset remainingSeconds, so the text and the timer both begin from the full
            // timeout.
            timer.start()
            val textInfo: TextView = findViewById(R.id.text_info)
            textInfo.text = getString(R.string.sign_up_info)
        }

        // After expiry the confirm button is disabled and the number is cleared, so the user must
        // request a new code; startVerification re-enables the button.
        override fun onCodeAutoRetrievalTimeOut(verificationId: String) {
            val buttonAction: Button = findViewById(R.id.button_action)
            buttonAction.isEnabled = false
            val editPhoneNumber: EditText = findViewById(R.id.edit_phone_number)
            editPhoneNumber.setText("")

            val timerView: TextView = findViewById(R.id.text_timer)
            // Both minute and second are passed as zero, so the text shows an expired timer even
            // though no tick reached zero.
            timerView.text = getString(R.string.sign_up_timer, 0, 0)
            val textInfo: TextView = findViewById(R.id.text_info)
            textInfo.text = getString(R.string.sign_up_expiration)
        }

        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            // 인증 성공 시 호출 //
        }
    }

    /**
     * Passed to PhoneAuthManager in onCreate together with the two other callbacks.
     */
    private val firebaseCallback = SignInCallback(this)

    /**
     * Holds the activity to reach its private flags, its loadingDialog and its views, and also
     * serves DuplicateConfirmListener for navigation.
     */
    class SignInCallback(val activity: PhoneAuthActivity) : ResultCallback<AuthResult> {



        // An existing user goes to MainActivity; otherwise the target is SignUpActivity. If the
        // user exists or the mode is profile, this activity sets RESULT_OK and finishes; otherwise
        // it stays and waits in onActivityResult. For example, a new user in sign-in mode opens
        // SignUpActivity while this screen waits for its result.
        fun navigateAfterAuth(userExists: Boolean) {
            val activityClass = when (userExists) {
                true -> MainActivity::class.java
                else -> SignUpActivity::class.java
            }
            val intent = Intent(activity.applicationContext, activityClass)
            if (activity.isProfile) {
                intent.putExtra("Extra_Profile", activity.isProfile)
            }
            if (userExists || activity.isProfile) {
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
            activity.startActivityForResult(intent, 0)
        }


        // Only the loading dialog is closed; the form keeps its contents so the user can retry.
        override fun onCancled() {
            activity.loadingDialog.dismiss()
        }

        // On success the user lookup runs in a coroutine, and on failure the code field shows a
        // wrong-code hint.
        override fun onComplete(result: com.google.android.gms.tasks.Task<AuthResult>) {

            if (result.isSuccessful) {

                launchAsync {

                    val fireStoreManager = FireStoreManager.getInstance()
                    val userExists = fireStoreManager.isExistUser()

                    if (userExists) {

                        // If checkUser fails, the user must confirm in DuplicateDialog before any
                        // data is loaded; DuplicateConfirmListener does the loading after
                        // confirmation.
                        if (!fireStoreManager.checkUser()) {
                            val callback = DuplicateConfirmListener(fireStoreManager, this@SignInCallback, userExists)
                            DuplicateDialog.showDialog(activity, callback)
                        } else {
                            // The user, delivery and door-lock data are refreshed before
                            // navigating. In sign-up mode an existing account is reported first
                            // and the navigation waits for that dialog to close; in profile mode
                            // there is no navigation here at all.
                            LoadingDialog.createDialogwithCoroutine(activity) {
                                fireStoreManager.updateUser()
                                fireStoreManager.checkDelivery(activity)
                                fireStoreManager.checkCancelableDelivery()
                                fireStoreManager.selectDoorLocks()
                                if (activity.isSignUp) {
                                    CustomDialog.showWithDismissListener(activity, activity.getString(R.string.popup_already_sign_up_title), activity.getString(R.string.popup_already_sign_up_message), DialogInterface.OnDismissListener {
                                        navigateAfterAuth(userExists)
                                    })
                                } else if (!activity.isProfile) {
                                    navigateAfterAuth(userExists)
                                }
                            }
                        }
                    }
                    // Closed on every success path, including when the duplicate dialog or the
                    // refresh above is still pending.
                    activity.loadingDialog.dismiss()

                    // If the user is missing in sign-in or profile mode, a not-found dialog is
                    // shown and, once it is closed, the flow goes to SignUpActivity; in sign-up
                    // mode it goes there directly. An existing user was already handled above.
                    if (!userExists && !activity.isSignUp) {
                        CustomDialog.showWithDismissListener(activity, activity.getString(R.string.popup_not_find_user_title), activity.getString(R.string.popup_not),
                                DialogInterface.OnDismissListener {
                                    navigateAfterAuth(userExists)
                                })
                    } else if (!userExists && activity.isSignUp) {
                        navigateAfterAuth(userExists)
                    }
                }

            } else {
                activity.loadingDialog.dismiss()
                Logger.error(Logger.Level.USER, "PhoneAuthActivity <= result ${result.exception}")
                // The error goes on the verification-code field, not the phone field, because the
                // code itself was rejected.
                val editText: EditText = activity.findViewById(R.id.edit_verification_code)
                editText.setHintTextColor(ContextCompat.getColor(activity, R.color.color_error_red))
                editText.hint = activity.getString(R.string.error_wrong_code)
                editText.text.clear()
            }
        }
    }


    /**
     * Carries the lookup result so that navigation after confirmation goes to the same destination
     * as SignInCallback would.
     */
    private class DuplicateConfirmListener(val fireStoreManager: FireStoreManager,val signIn: SignInCallback,val userExists: Boolean) : PopUpListener {

        override fun onCancel() {
            // Do Nothing.
        }

        /**
         * Repeats the refresh sequence from SignInCallback, but without the already-signed-up
         * dialog, and skips navigation in profile mode.
         */
        override fun onConfirm() {
            LoadingDialog.createDialogwithCoroutine(signIn.activity) {
                fireStoreManager.updateUser()
                fireStoreManager.checkDelivery(signIn.activity)
                fireStoreManager.checkCancelableDelivery()
                fireStoreManager.selectDoorLocks()
                if (!signIn.activity.isProfile) {
                    signIn.navigateAfterAuth(userExists)
                }
            }
        }

    }


    /**
     * Closes this screen with RESULT_OK when the task succeeds; an unsuccessful task only closes
     * the loading dialog and shows no message.
     */
    private val signUpResultCallback = object : ResultCallback<Void?> {

        override fun onComplete(result: com.google.android.gms.tasks.Task<Void?>) {


            loadingDialog.dismiss()

            if (result.isSuccessful) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        // A cancelled task is reported with the collision message under the already-signed-up
        // title.
        override fun onCancled() {
            val title = getString(R.string.popup_already_sign_up_title)
            val message = getString(R.string.error_firebase_collision)

            CustomDialog.showWithTitle(this@PhoneAuthActivity, title, message)
        }
    }


    /**
     * 잔여시간을 업데이트 한다.
     */
    private fun updateTimerText() {
        // Splits the total seconds into minutes and seconds. For example, 125 seconds gives 2
        // minutes and 125 - 120 = 5 seconds.
        val minute = TimeUnit.SECONDS.toMinutes(remainingSeconds)
        val second = TimeUnit.SECONDS.toSeconds(remainingSeconds) - TimeUnit.MINUTES.toSeconds(minute)
        val timerView: TextView = findViewById(R.id.text_timer)
        timerView.text = getString(R.string.sign_up_timer, minute, second)
    }

    /**
     * 키보드를 숨기는 함수.
     */
    private fun hideKeyboard() {
        // Both fields are cleared of the keyboard because focus may be on either one when a button
        // is pressed.
        this.imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.edit_phone_number).windowToken, 0)
        this.imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.edit_verification_code).windowToken, 0)
    }


    /**
     * 인증을 시작하는 함수.
     * @param phoneNumber 인증을 요청할 번호
     */
    private fun startVerification(phoneNumber: String) {

        // An empty formatted number gets the wrong-number hint and no request is made.
        if (phoneNumber.isNotEmpty()) {
            val buttonAction: Button = findViewById(R.id.button_action)
            buttonAction.isEnabled = true
            loadingDialog.show()
            // Any value other than TIME_OUT_SECOND means a countdown already ran, so it is
            // cancelled before restarting.
            if (remainingSeconds != PhoneAuthManager.TIME_OUT_SECOND) {
                timer.cancel()
            }
            // The reset happens before the request, so onCodeSent starts the countdown and display
            // from the full timeout.
            remainingSeconds = PhoneAuthManager.TIME_OUT_SECOND
            phoneAuthManager.requestVerifyCode(phoneNumber)

        } else {
            val editText: EditText = findViewById(R.id.edit_phone_number)
            editText.setHintTextColor(ContextCompat.getColor(this, R.color.color_error_red))
            editText.hint = getString(R.string.error_wrong_phone_number)
            editText.text.clear()
        }
        hideKeyboard()
    }


    /**
     * 받아온 전화번호가 본인의 전화번호와 같은지 체크한다.
     * @param phoneNumber 체크할 전화 번호
     */
    private fun matchesCurrentUser(phoneNumber: String): Boolean {
        val firebaseAuth = FirebaseAuth.getInstance()
        val firebaseUser: FirebaseUser? = firebaseAuth.currentUser
        return firebaseUser?.let {

            // With no signed-in user the check is false, so in profile mode the request then
            // depends only on FireStoreManager holding a user.
            phoneNumber == it.phoneNumber.formatE164()
        } ?: false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any findViewById below.
        setContentView(R.layout.activity_phone_auth)

        // The manager gets all three callbacks up front; the mode flags are read afterwards but
        // only used once a button is clicked.
        phoneAuthManager = PhoneAuthManager(this, verificationCallback, firebaseCallback, signUpResultCallback)

        this.isSignUp = intent.getBooleanExtra("Extra_SignUp", false)
        this.isProfile = intent.getBooleanExtra("Extra_Profile", false)

        if (this.isSignUp) {
            findViewById<TextView>(R.id.text_title).setText(R.string.sign_up_title)
            findViewById<Button>(R.id.button_action).setText(R.string.sign_up_confirm)
        } else if (isProfile) {
            findViewById<TextView>(R.id.text_title).setText(R.string.authenticate)
            findViewById<Button>(R.id.button_action).setText(R.string.sign_up_confirm)
        } else {
            findViewById<TextView>(R.id.text_title).setText(R.string.sign_in_title)
            findViewById<Button>(R.id.button_action).setText(R.string.sign_in_button)
        }
        // Confirm stays disabled until startVerification enables it after a code is requested.
        findViewById<Button>(R.id.button_action).isEnabled = false
        findViewById<ConstraintLayout>(R.id.button_back).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_action).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_request).setOnClickListener(clickListener)
        // Links the phone field to the picker so the picker and the field work together on the
        // number.
        findViewById<CountryCodePicker>(R.id.text_country_code).registerCarrierNumberEditText(findViewById<EditText>(R.id.edit_phone_number))

        // Shows the full timeout before any countdown has run.
        updateTimerText()
        loadingDialog = LoadingDialog.createDialog(this@PhoneAuthActivity)
    }

    override fun onStop() {
        super.onStop()
        // Stops the ticks while the screen is not visible; remainingSeconds keeps its partial
        // value, so the next request cancels and resets it.
        timer.cancel()
    }

    /**
     * Any result from the screen opened in navigateAfterAuth ends this one; only in profile mode
     * is the child's result code passed on to the caller.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (isProfile) {
            setResult(resultCode)
        }
        finish()
    }
}
