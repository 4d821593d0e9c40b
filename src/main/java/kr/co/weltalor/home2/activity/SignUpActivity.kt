/*
 * Collects a display name and policy consent, checks them, and registers the user through a
 * callable "createUser" request while a loading dialog runs a suspending block. One shared click
 * listener handles back, opening the policy page in WebViewActivity, and the Next button. Failed
 * checks paint the name hint or the checkbox red, and the checkbox's change listener set in
 * onCreate restores the normal colours. After a successful registration SignUpFinishActivity is
 * started for a result. Whatever it returns, this activity sets RESULT_OK and finishes, passing
 * Extra_Profile and the entered name along the way.
 */
package kr.co.weltalor.home2.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import kr.co.fenvalix.api.KeyStoreHelper
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.castTo
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.firebase.ResultResponse
import kr.co.weltalor.home2.firebase.UserAccount
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.LoadingDialog
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SignUpActivity : BaseActivity() {

    /**
     * Both fields are snapshots taken on each Next click. userName is reused by the request and is
     * forwarded to the finish screen.
     */
    private var policyChecked = false
    /**
     * Read from Extra_Profile in onCreate and passed unchanged to SignUpFinishActivity, where it
     * decides whether MainActivity is started.
     */
    private var isProfile = false
    private var userName = ""
    /**
     * One listener serves all three views and dispatches on view id. A null view matches no branch
     * and does nothing.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            when (view?.id) {
                R.id.button_back -> {
                    onBackPressed()
                }
                R.id.button_policy_detail -> {
                    val intent =
                        Intent(this@SignUpActivity, WebViewActivity::class.java)
                    intent.putExtra("Extra_Web", "Web_Policy")
                    startActivity(intent)
                }
                R.id.button_sign_up_next -> {
                    val editName = findViewById<EditText>(ViewIds.edit_sign_up_name)
                    val checkPolicy = findViewById<CheckBox>(ViewIds.check_sign_up_policy)
                    userName = editName.text.toString()
                    policyChecked = checkPolicy.isChecked

                    // The name is checked before the policy, so when both are missing only the
                    // name error is shown. A name made only of spaces is not empty and passes.
                    if (editName.text.isEmpty()) {
                        editName.apply {
                            hint = getString(R.string.error_empty_name)
                            setHintTextColor(
                                ContextCompat.getColor(
                                    this@SignUpActivity,
                                    R.color.color_error_red
                                )
                            )
                            // Clearing the field makes the red error hint visible in place of any
                            // text.
                            text.clear()
                        }
                    } else if (!policyChecked) {
                        checkPolicy.apply {
                            setTextColor(
                                ContextCompat.getColor(
                                    this@SignUpActivity,
                                    R.color.color_error_red
                                )
                            )
                            // The red style stays until the checkbox changes state, when the
                            // listener set in onCreate resets it.
                            setButtonDrawable(R.drawable.background_check_error_button)
                        }
                    } else {
                        // suspendCoroutine keeps the dialog's block suspended until the request
                        // callback resumes it.
                        LoadingDialog.createDialogwithCoroutine(this@SignUpActivity) {
                            // The display name is updated before the request is sent, whether or
                            // not createUser later succeeds.
                            FireStoreManager.instance.updateDisplayName(userName)
                            suspendCoroutine<Boolean> { continuation ->
                                val currentUser = UserAccount(
                                    FireStoreManager.sPushToken,
                                    KeyStoreHelper.getInstance().publicKey,
                                    userName,
                                    findViewById<CheckBox>(ViewIds.check_sign_up_policy).isChecked,
                                    true
                                )
                                // Sends the UserAccount built above under the name "createUser".
                                // The result arrives asynchronously in onComplete.
                                DeliveryFunctions.request(
                                    "createUser",
                                    currentUser,
                                    object : ResultCallback<HttpsCallableResult> {
                                        override fun onComplete(result: Task<HttpsCallableResult>) {
                                            if (result.isSuccessful) {
                                                val response = result.result?.data.castTo(
                                                    ResultResponse::class.java
                                                )
                                                // Moving on needs both a successful task and a
                                                // decoded response whose result is true. A null or
                                                // false response leaves the user on this screen with
                                                // no message.
                                                if (response != null && response.result) {
                                                    val intent =
                                                        Intent(applicationContext, SignUpFinishActivity::class.java)
                                                    intent.putExtra("Extra_UserName", userName)
                                                    intent.putExtra("Extra_Profile", isProfile)
                                                    // Request code 0 is not checked, because
                                                    // onActivityResult reacts to any returning result.
                                                    startActivityForResult(intent, 0)
                                                }
                                            }
                                            // Resumes with task success even when response.result
                                            // was false, so the Boolean reflects only whether the
                                            // call itself succeeded.
                                            continuation.resume(result.isSuccessful)
                                        }

                                        override fun onCancled() {}
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        // Defaults to false when the launching intent has no Extra_Profile.
        isProfile = intent.getBooleanExtra("Extra_Profile", false)
        findViewById<ConstraintLayout>(ViewIds.button_back).setOnClickListener(clickListener)
        findViewById<Button>(ViewIds.button_sign_up_next).setOnClickListener(clickListener)
        findViewById<ConstraintLayout>(ViewIds.button_policy_detail).setOnClickListener(clickListener)
        // Any change of checked state, including unchecking, resets the error styling. It does not
        // re-run validation.
        findViewById<CheckBox>(ViewIds.check_sign_up_policy).apply {
            setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    setTextColor(
                        ContextCompat.getColor(
                            this@SignUpActivity,
                            R.color.color_info_text
                        )
                    )
                    setButtonDrawable(R.drawable.background_check_box)
                }
            })
        }
    }

    /**
     * Sets RESULT_OK and finishes regardless of request code, result code or data, so returning
     * from the finish screen always closes sign-up as well.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
