/*
 * Lets the user choose how to share a mobile key: as a family key, as a guest key or as a period
 * code. onCreate resolves the key from FireStoreManager's cached keys by the id extra and shows
 * its door name. The buttons then forward that id to the next screen. Family and guest shares go
 * through SendKeyShareActivity under request code 19, and its outcome is passed back to this
 * screen's caller before this screen closes.
 */
package kr.co.weltalor.home2.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.activity_send_key_type.*
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.LoadingDialog

class SendKeyTypeActivity : BaseActivity() {
    /*******************
     * Attributes
     */
    private lateinit var mobileKey: DoorKey

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_key_type)

        /*******************
         * Init Views
         */
        // Buttons
        button_back.setOnClickListener(clickListener)
        button_send_key_family.setOnClickListener(clickListener)
        button_send_key_guest.setOnClickListener(clickListener)
        button_send_key_period_code.setOnClickListener(clickListener)

        FireStoreManager.getInstance().myMobileKeys.find {
            it.id == intent.getStringExtra(SendKeySelectShareActivity.EXTRA_MOBILE_KEY)
        }.also {
            if (it != null)
                mobileKey = it
            else {
                // Without a matching key the screen closes and returns early, so mobileKey is
                // never read uninitialised below.
                finish()
                return
            }
        }

        //TextView
        text_send_key_oval_name.text = mobileKey.doorLockName
    }

    /*******************
     * Implements or Override Functions
     */
    private val clickListener = View.OnClickListener {
        when (it.id) {
            R.id.button_back -> onBackPressed()
            R.id.button_send_key_family -> moveSendKeyShareActivity(false)
            R.id.button_send_key_guest -> moveSendKeyShareActivity(true)

            R.id.button_send_key_period_code -> {
                val intent = Intent(applicationContext, SendKeyPeriodCodeActivity::class.java)
                intent.putExtra(SendKeySelectShareActivity.EXTRA_MOBILE_KEY, mobileKey.id)
                startActivity(intent)
                // Reports success to the caller as soon as the period code screen is started, then
                // removes this screen from the stack.
                setResult(RESULT_OK)
                finish()
            }
            else -> {
            }
        }
    }

    private fun moveSendKeyShareActivity(guestKey: Boolean) {
        // Runs behind a loading dialog: the door lock's key list is selected first, and the next
        // screen opens only after that call returns.
        LoadingDialog.createDialogwithCoroutine(this) {
            // Skipped when the key has no door lock serial; the next screen still opens.
            mobileKey.doorLockSerial?.also {
                FireStoreManager.getInstance().selectDoorLockMobileKeys(it)
            }

            val intent = Intent(applicationContext, SendKeyShareActivity::class.java)
            // The guest flag is only put when true; receivers read it with a false default, so a
            // family share simply omits it.
            if (guestKey) intent.putExtra(
                SendKeySelectShareActivity.EXTRA_GUEST_KEY,
                guestKey
            )
            intent.putExtra(SendKeySelectShareActivity.EXTRA_MOBILE_KEY, mobileKey.id)
            startActivityForResult(intent, 19)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result from the share flow closes this screen. Only RESULT_OK is forwarded;
        // otherwise no result is set here and the default canceled result stands.
        if (requestCode == 19) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK)
            }
            finish()
        }
    }
}
