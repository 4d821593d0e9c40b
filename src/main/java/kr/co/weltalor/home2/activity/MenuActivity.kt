/*
 * Shows the side menu: a back button, a profile-edit button, a version label that uploads logs on
 * long press, and the user's mobile keys listed newest first. One click listener routes every
 * button by view id, and the same listener is handed to the key list adapter. Logging out, or
 * getting RESULT_OK back from the profile screen, closes this screen with RESULT_OK for the
 * caller. Any other profile result rebuilds the key list.
 */
package kr.co.weltalor.home2.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import kr.co.weltalor.home2.LogUploader
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.LoadingDialog
import kr.co.weltalor.home2.widget.PopUpListener

class MenuActivity : BaseActivity() {
  /**
   * Tags the profile request so onActivityResult reacts only to that screen's result.
   */
  private val requestCode = 10

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_menu)
    overridePendingTransition(R.anim.ani_slide_in_right, R.anim.ani_slide_out_right)

    findViewById<ConstraintLayout>(R.id.button_back).setOnClickListener(clickListener)
    findViewById<ConstraintLayout>(R.id.button_edit_profile).setOnClickListener(clickListener)
    findViewById<TextView>(R.id.text_version).text = String.format("2.0.4_0321823_007bbb7")
    findViewById<TextView>(R.id.text_version).setOnLongClickListener {
      LogUploader.upload(this, true)
      return@setOnLongClickListener true
    }
    setupKeyList()
  }

  private fun setupKeyList() {
    val dbManager = FireStoreManager.instance
    val keyList = FireStoreManager.instance.myMobileKeys
    // Sorting is skipped for zero or one key; otherwise keyList is reordered in place, newest
    // createDate first.
    if (keyList.size > 1) {
      keyList.sortWith(CreateDateComparator())
    }

    val recyclerView = findViewById<RecyclerView>(R.id.recycler_key)
    recyclerView.layoutManager = LinearLayoutManager(this)
    // With no keys, one default DoorKey is given to the adapter so the list still has a row.
    recyclerView.adapter = MenuAdapter(this, if (dbManager.myMobileKeys.isNotEmpty()) keyList else arrayListOf(DoorKey()), clickListener)
  }

  /**
   * Dispatches on view id; an id not listed here does nothing.
   */
  private val clickListener = View.OnClickListener { v ->
    when (v.id) {
      R.id.button_back -> onBackPressed()
      R.id.button_faq -> buttonFaqClicked()
      R.id.button_user_guide -> buttonUserGuideClicked()
      R.id.button_logout -> buttonLogoutClicked()
      R.id.button_edit_profile -> buttonEditProfileClicked()
    }
  }

  /**
   * Arguments are swapped to sort in descending order: for createDate 5 (obj1) and 9 (obj2),
   * compareValues(9, 5) is positive, so the key dated 9 comes first.
   */
  class CreateDateComparator : Comparator<DoorKey> {
    override fun compare(obj1: DoorKey, obj2: DoorKey): Int {
      return compareValues(obj2.createDate, obj1.createDate)
    }
  }

  private fun buttonFaqClicked() {
    val intent = Intent(this, WebViewActivity::class.java)
    intent.putExtra("Extra_Web", "Web_FAQ")
    startActivity(intent)
  }

  private fun buttonUserGuideClicked() {
    val intent = Intent(this, WebViewActivity::class.java)
    intent.putExtra("Extra_Web", "Web_Guide")
    startActivity(intent)
  }

  private fun buttonLogoutClicked() {
    CustomDialog.showWithButtons(this,
      getString(R.string.popup_logout_title),
      getString(R.string.popup_logout_message),
      getString(R.string.popup_ok),
      getString(R.string.popup_cancel),
      object : PopUpListener {
        override fun onConfirm() {
          // Inside the loading dialog, updateDeviceSession runs before signOut, and only then is
          // RESULT_OK set and the screen finished.
          LoadingDialog.createDialogwithCoroutine(this@MenuActivity) {
            val dbManager = FireStoreManager.instance
            dbManager.updateDeviceSession()
            dbManager.signOut()
            setResult(Activity.RESULT_OK)
            finish()
          }
        }

        override fun onCancel() { }
      },
      null
    )
  }

  private fun buttonEditProfileClicked() {
    val intent = Intent(this, ProfileActivity::class.java)
    startActivityForResult(intent, requestCode)
  }

  /**
   * Plays the left-slide pair on exit, the reverse of the right-slide pair used on entry.
   */
  override fun onBackPressed() {
    super.onBackPressed()
    overridePendingTransition(R.anim.ani_slide_in_left, R.anim.ani_slide_out_left)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == this.requestCode) {
      // RESULT_OK from the profile screen is passed to this screen's caller.
      if (resultCode == Activity.RESULT_OK) {
        setResult(resultCode)
        finish()
      }
      else {
        // Any other result reloads the key list, in case the profile screen changed the keys.
        setupKeyList()
      }
    }
  }
}
