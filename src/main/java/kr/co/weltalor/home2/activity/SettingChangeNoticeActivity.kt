/*
 * Shows and edits three notification toggles for the mobile key whose id the launching intent
 * passes. onCreate fills two parallel lists, switches and statusTexts, where index 0, 1 and 2
 * stand for the open-history, setting-change and user notices, and updateRow writes one index of
 * both lists from a boolean. Each row button saves the inverted switch state through
 * FireStoreManager inside a LoadingDialog coroutine block, then redraws that row. mobileKey is
 * assigned only when the id matches one of repository.myMobileKeys; otherwise the screen finishes.
 */
package kr.co.weltalor.home2.activity

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.LoadingDialog

class SettingChangeNoticeActivity : BaseActivity() {

    /**
     * Assigned only in onCreate after a matching key is found; every save handler reads its id.
     */
    private lateinit var mobileKey: DoorKey
    private val repository = FireStoreManager.getInstance()
    /**
     * Row views in fixed order: index i of switches and statusTexts belong to the same row, so the
     * add order in onCreate must match the indexes used by updateRow and the click handlers.
     */
    private val switches = ArrayList<Switch>()
    private val statusTexts = ArrayList<TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_change_notice)

        findViewById<ConstraintLayout>(ResourceIds.ViewIds.button_back).setOnClickListener(clickListener)
        findViewById<Button>(ResourceIds.ViewIds.button_door_lock_open_notice).setOnClickListener(clickListener)
        findViewById<Button>(ResourceIds.ViewIds.button_door_lock_change_setting_notice).setOnClickListener(clickListener)
        findViewById<Button>(ResourceIds.ViewIds.button_door_lock_user_notice).setOnClickListener(clickListener)

        switches.add(findViewById<Switch>(ResourceIds.ViewIds.switch_door_lock_open_notice))
        switches.add(findViewById<Switch>(ResourceIds.ViewIds.switch_door_lock_change_setting_notice))
        switches.add(findViewById<Switch>(ResourceIds.ViewIds.switch_door_lock_user_notice))
        statusTexts.add(findViewById<TextView>(ResourceIds.ViewIds.text_door_lock_open_notice))
        statusTexts.add(findViewById<TextView>(ResourceIds.ViewIds.text_door_lock_change_setting_notice))
        statusTexts.add(findViewById<TextView>(ResourceIds.ViewIds.text_door_lock_user_notice))

        // The key is looked up by id among the repository's already loaded myMobileKeys; with no
        // match the screen closes without drawing any row.
        val mobileKeyId = intent.getStringExtra("Extra_MobileKey")
        val key = repository.myMobileKeys.firstOrNull { it.id == mobileKeyId }
        if (key != null) {
            mobileKey = key
            // Notification fields map to rows as history to 0, setting to 1 and user to 2, the
            // same indexes the handlers pass to updateRow.
            updateRow(0, mobileKey.notification.history)
            updateRow(1, mobileKey.notification.setting)
            updateRow(2, mobileKey.notification.user)
        } else {
            finish()
        }
    }

    /**
     * Sets both the switch and its on/off label for one row; getOrNull turns an index outside 0..2
     * into a no-op instead of a crash.
     */
    private fun updateRow(index: Int, enabled: Boolean) {
        switches.getOrNull(index)?.isChecked = enabled
        statusTexts.getOrNull(index)?.text = getText(if (enabled) R.string.setting_change_notice_on else R.string.setting_change_notice_off)
    }

    // The opposite of the switch state is saved; on failure the switch is flipped so that
    // the following row update restores its previous state, on success the row update toggles it.
    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.button_back -> onBackPressed()
            R.id.button_door_lock_open_notice -> {
                val switched = switches.getOrNull(0)
                if (switched != null) {
                    LoadingDialog.createDialogwithCoroutine(this) {
                        // For example, with the switch on, false is sent; if it saves,
                        // updateRow(0, false) turns the switch and label off; if it fails, the
                        // switch is set off here and updateRow(0, true) turns it back on.
                        if (!repository.updateMobileKeyNotification(mobileKey.id, "notifications.openHistories", !switched.isChecked)) {
                            switched.isChecked = !switched.isChecked
                        }
                        updateRow(0, !switched.isChecked)
                    }
                }
            }
            R.id.button_door_lock_change_setting_notice -> {
                val switched = switches.getOrNull(1)
                if (switched != null) {
                    LoadingDialog.createDialogwithCoroutine(this) {
                        // Same flow as the open-history row, writing the settingChanges field for
                        // row 1.
                        if (!repository.updateMobileKeyNotification(mobileKey.id, "notifications.settingChanges", !switched.isChecked)) {
                            switched.isChecked = !switched.isChecked
                        }
                        updateRow(1, !switched.isChecked)
                    }
                }
            }
            R.id.button_door_lock_user_notice -> {
                val switched = switches.getOrNull(2)
                if (switched != null) {
                    LoadingDialog.createDialogwithCoroutine(this) {
                        // Same flow again, writing the userChanges field for row 2.
                        if (!repository.updateMobileKeyNotification(mobileKey.id, "notifications.userChanges", !switched.isChecked)) {
                            switched.isChecked = !switched.isChecked
                        }
                        updateRow(2, !switched.isChecked)
                    }
                }
            }
        }
    }

}
