/*
 * Renames the door shown for one mobile key. onCreate looks up the key in FireStoreManager's
 * cached list by the id extra. The change button sends the typed name to the repository behind a
 * loading dialog. On a successful update the cached key is renamed in place as well, and the
 * screen finishes with RESULT_OK. A blank entry instead shows an error hint.
 */
package kr.co.weltalor.home2.activity

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import kotlinx.android.synthetic.main.activity_setting_change_name.*
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.LoadingDialog

class SettingChangeNameActivity : BaseActivity() {
    /*******************
     * Attributes
     */
    val firebaseRepository = FireStoreManager.getInstance()
    private lateinit var mobileKey: DoorKey

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_change_name)

        /*******************
         * Init Views
         */
        // Buttons
        button_back.setOnClickListener(onClickListener)
        button_change.setOnClickListener(onClickListener)

        firebaseRepository.myMobileKeys.find {
            it.id == intent.getStringExtra(SendKeySelectShareActivity.EXTRA_MOBILE_KEY)
        }.also {
            if (it != null)
                mobileKey = it
            else finish()
        }
    }

    /*******************
     * Implements or Override Functions
     */
    private val onClickListener = View.OnClickListener {
        when (it.id) {
            R.id.button_back -> onBackPressed()
            R.id.button_change -> {
                val changeName = edit_change_door_name.text.toString()

                //도어 이름이 비었는지 확인
                if (changeName.isNotBlank()) {

                    LoadingDialog.createDialogwithCoroutine(this) {
                        // When the update reports false nothing else happens: the dialog ends and
                        // the user stays on this screen to try again.
                        if (this@SettingChangeNameActivity.firebaseRepository.updateMobileKeyName(
                                mobileKey.id,
                                changeName
                            )
                        ) {
                            // Updates the cached entry with the same id, so later lookups in
                            // myMobileKeys return the new name; if no entry matches, this step is
                            // skipped.
                            this@SettingChangeNameActivity.firebaseRepository.myMobileKeys.find{key->
                                key.id==mobileKey.id
                            }?.also{key->
                                key.doorLockName = changeName
                            }
                            setResult(RESULT_OK)
                            finish()
                        }
                    }

                } else {
                    edit_change_door_name.also { editor ->
                        editor.setHintTextColor(
                            ContextCompat.getColor(
                                this,
                                R.color.color_error_red
                            )
                        )
                        editor.hint = getString(R.string.error_empty_door_name)
                        // Clearing the text makes the red error hint visible in place of the
                        // rejected input.
                        editor.text.clear()
                    }
                }
            }
            else -> {
            }
        }
    }
}
