/*
 * Menu screen for one mobile key that routes to the rename, settings or notice screens and passes
 * the key id along. onCreate loads the key by the intent's id before wiring the buttons, and shows
 * the door name taken from the intent. The rename and settings screens are started for a result,
 * which is passed straight back to this screen's caller before it closes. The notice screen
 * replaces this one and returns no result.
 */
package kr.co.weltalor.home2.activity

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.Button
import android.widget.TextView
import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.oval.R

class SettingTypeActivity : BaseActivity() {

    /**
     * Set by loadMobileKey; the click handlers read its id and doorLockName.
     */
    private lateinit var mobileKey: DoorKey
    private var doorPublicKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_type)

        loadMobileKey()

        findViewById<ConstraintLayout>(ResourceIds.ViewIds.button_back).setOnClickListener(clickListener)
        findViewById<Button>(ResourceIds.ViewIds.button_change_door_name).setOnClickListener(clickListener)
        findViewById<Button>(ResourceIds.ViewIds.button_change_setting).setOnClickListener(clickListener)
        findViewById<Button>(ResourceIds.ViewIds.button_change_alarm).setOnClickListener(clickListener)
    }

    private fun loadMobileKey() {
        val repository = FireStoreManager.getInstance()
        val mobileKeyId = intent.getStringExtra("Extra_MobileKey")
        val key = repository.myMobileKeys.firstOrNull { it.id == mobileKeyId }
        if (key != null) {
            mobileKey = key
            doorPublicKey = repository.myDoorLocks[mobileKey.doorLockSerial]?.publicKey()
        } else {
            finish()
        }

        // Runs whether or not a key matched, since finish() above does not return from this
        // method; the name comes from the intent, not from mobileKey.
        findViewById<TextView>(ResourceIds.ViewIds.text_setting_oval_name).text = intent.getStringExtra("Extra_DoorName")
    }

    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.button_back -> onBackPressed()
            R.id.button_change_door_name -> {
                val intent = Intent(this, SettingChangeNameActivity::class.java).also {
                    it.putExtra("Extra_MobileKey", mobileKey.id)
                }
                // 33 and 32 serve only as request codes; onActivityResult does not check them.
                startActivityForResult(intent, 33)
            }
            R.id.button_change_setting -> {
                val intent = Intent(this, SettingActivity::class.java).also {
                    it.putExtra("Extra_DoorName", mobileKey.doorLockName)
                    it.putExtra("Extra_MobileKey", mobileKey.id)
                }
                startActivityForResult(intent, 32)
            }
            R.id.button_change_alarm -> {
                val intent = Intent(this, SettingChangeNoticeActivity::class.java).also {
                    it.putExtra("Extra_MobileKey", mobileKey.id)
                }
                // Started without a result, and this screen closes at once, so going back from the
                // notice screen does not return to this menu.
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Any result from either child screen is copied to this activity's result with the same
     * resultCode, then the menu closes; data is not forwarded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        setResult(resultCode)
        finish()
    }
}
