/*
 * Shows the newly registered name and, when the user leaves by either button or system back,
 * refreshes user and delivery data from FireStoreManager under a loading dialog before closing.
 * RESULT_OK is set as soon as the screen is created, so every way out reports success to the
 * caller. When Extra_Profile was false, MainActivity is also started.
 */
package kr.co.weltalor.home2.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.Button
import android.widget.TextView
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.LoadingDialog

class SignUpFinishActivity : BaseActivity() {

    private var isProfile = false
    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.button_back, R.id.button_sign_up_finished -> {
                onBackPressed()
            }
        }
    }

    /**
     * Both buttons end up here as well as system back. The FireStoreManager calls are made in
     * order inside the dialog's coroutine block, and only then does the activity close.
     */
    override fun onBackPressed() {
        LoadingDialog.createDialogwithCoroutine(this@SignUpFinishActivity) {
            val instance = FireStoreManager.instance
            instance.updateUser()

            instance.checkDelivery(this@SignUpFinishActivity)
            instance.checkCancelableDelivery()
            instance.selectDoorLocks()
            // With Extra_Profile false, MainActivity is launched first. Otherwise the screen only
            // closes back to SignUpActivity, which then finishes itself.
            if (!isProfile) {
                val intent = Intent(applicationContext, MainActivity::class.java)
                startActivity(intent)
                super.onBackPressed()
                return@createDialogwithCoroutine
            }

            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up_finish)
        // Setting the result here, before any interaction, means even an immediate back press
        // returns RESULT_OK.
        setResult(Activity.RESULT_OK)

        isProfile = intent.getBooleanExtra("Extra_Profile", false)
        findViewById<ConstraintLayout>(ViewIds.button_back).setOnClickListener(clickListener)
        findViewById<Button>(ViewIds.button_sign_up_finished).setOnClickListener(clickListener)

        showUserName()
    }

    private fun showUserName() {
        findViewById<TextView>(ViewIds.text_sign_up_user_name).apply {
            // The name comes from Extra_UserName, set by SignUpActivity from the entered text.
            text = intent.getStringExtra("Extra_UserName")
        }
    }
}
