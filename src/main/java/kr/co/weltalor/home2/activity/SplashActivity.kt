/*
 * Shows the splash screen, checks whether the stored user is still logged in, and then either
 * opens MainActivity or animates the screen into the sign-in layout. checkLogin starts two
 * coroutines. One runs on IO and waits on tokenHandled before calling updateUser; the other
 * registers the push-token listener, waits a second and then joins the first. The
 * CompletableDeferred makes the token write happen before the user check, and the loggedIn field
 * passes the result from one coroutine to the other. Both sign buttons start PhoneAuthActivity
 * with request code 4, and a RESULT_OK result closes the splash.
 */
package kr.co.weltalor.home2.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.transition.TransitionManager
import android.view.View
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.android.synthetic.main.activity_splash.*
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.AppInfo
import kr.co.weltalor.home2.LogUploader
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.launchAsync
import kr.co.weltalor.home2.oval.R

/**
 * 인트로 액티비티
 */
class SplashActivity : BaseActivity() {

    private lateinit var layout: ConstraintLayout
    private var handler: Handler? = null
    /**
     * Written by the IO coroutine and read on the other one only after checkScope.join().
     */
    private var loggedIn = false
    private val startConstraints = ConstraintSet()
    /**
     * Loaded from activity_sign_in and applied to layout in showSignInLayout. ConstraintSet
     * matches views by id, so both layouts need the same ids.
     */
    private val endConstraints = ConstraintSet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        handler = Handler()
        button_sign_in.setOnClickListener(signButtonClickListener)
        button_sign_up.setOnClickListener(signButtonClickListener)
        layout = findViewById(R.id.layout_sign_in)

        startConstraints.clone(layout)
        // layout must be found before the line above clones it.
        endConstraints.clone(this, R.layout.activity_sign_in)

        checkLogin()
    }

    private fun checkLogin() {
        val fireStoreManager = FireStoreManager.getInstance()
        // The network state is passed in before any of the Firestore calls below.
        fireStoreManager.changeNetworkStatus(AppInfo.isNetworkConnected(this))
        // loggedIn is only set inside this scope. When updateUser returns false, the delivery
        // check and door lock selection are skipped.
        // updateUser(true) signs out a user whose stored push token differs from sPushToken, so the
        // check waits until the listener below has handled this device's token.
        val tokenHandled = CompletableDeferred<Unit>()
        val checkScope = launchAsync(this, Dispatchers.IO) {
            tokenHandled.await()
            loggedIn = fireStoreManager.updateUser(true)
            if (!loggedIn) return@launchAsync

            // update delivery
            fireStoreManager.checkDelivery(this@SplashActivity)
            // Runs only after checkDelivery, and only for a logged-in user.
            fireStoreManager.selectDoorLocks()
        }

        launchAsync(this) {
            val instanceId = FirebaseInstanceId.getInstance()

            // The login check above waits for this listener.
            instanceId.instanceId.addOnCompleteListener { task ->
                try {
                    Logger.info(
                        Logger.Level.USER,
                        "sPushToken == " + task.isSuccessful + ", " + task.result?.token
                    )

                    if (task.isSuccessful) {
                        var pushToken: String? = task.result?.token

                        // A successful task with no token stores "". A failed task leaves
                        // sPushToken as it was.
                        if (pushToken == null)
                            pushToken = ""

                        FireStoreManager.sPushToken = pushToken
                    }
                } catch (e: Exception) {
                    Logger.logException(Logger.Level.USER, "Exception : ", e)
                }
                // This sits outside the try, so a thrown exception still releases the waiting
                // check.
                tokenHandled.complete(Unit)
            }

            // keep the splash for a second, then wait for the login check
            delay(1000)
            // The splash lasts for the longer of the delay and the check. A 300 ms check shows it
            // for about 1 s, and a 2.5 s check shows it for about 2.5 s.
            checkScope.join()
            if (loggedIn) {
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                // finish removes the splash so that Back from MainActivity does not return here.
                finish()

                return@launchAsync
            }

            // Reached only when the check did not log the user in.
            FireStoreManager.destroy()
            showSignInLayout()
        }
    }

    private fun showSignInLayout() {
        // beginDelayedTransition must come before applyTo so the constraint change is animated.
        TransitionManager.beginDelayedTransition(layout)
        endConstraints.applyTo(layout)

        text_subtitle.visibility = View.INVISIBLE
        text_subtitle.text = getString(R.string.sign_in_info_1)
        text_subtitle.visibility = View.VISIBLE

        // The long-press log upload is wired only once the sign-in layout is shown.
        main_logo.setOnLongClickListener {
            LogUploader.upload(this, true)
            return@setOnLongClickListener true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // 4 is the request code that signButtonClickListener uses.
            4 -> {
                if (resultCode == RESULT_OK) finish()
            }
        }
    }

    private val signButtonClickListener = View.OnClickListener { view ->
        val intent = Intent(applicationContext, PhoneAuthActivity::class.java)
        if (view.id == R.id.button_sign_up) {
            // Sign-up differs from sign-in only by this extra; both open the same activity.
            intent.putExtra("Extra_SignUp", true)
        }

        startActivityForResult(intent, 4)
    }
}
