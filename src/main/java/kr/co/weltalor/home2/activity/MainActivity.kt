package kr.co.weltalor.home2.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.google.firebase.firestore.EventListener
import kotlinx.android.synthetic.main.activity_main.*
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.LoadingDialog

/**
 * The main screen: the signed-in user's keys (the add row installs a lock, a key row opens its key
 * screen), the menu, and the keys just received by delivery.
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val manager = FireStoreManager.getInstance()
        val adapter = MainAdapter(this, manager.myMobileKeys, View.OnClickListener { view ->
            // MainAdapter tags a key row with its DoorKey and the add row with null.
            val key = view.tag as DoorKey?
            val screen = when {
                key == null -> InstallActivity::class.java
                key.isFamily -> FamilyKeyActivity::class.java
                else -> GuestKeyActivity::class.java
            }
            // The key's door lock is loaded first: the key screens and the screens after them read
            // it from myDoorLocks.
            LoadingDialog.createDialogwithCoroutine(this) {
                manager.selectDoorLocks(key)
                startActivity(Intent(this, screen).putExtra("Extra_MobileKey", key?.id))
            }
        })
        recycler_key.layoutManager = LinearLayoutManager(this)
        recycler_key.adapter = adapter
        // FireStoreManager's own snapshot listener, registered first, has replaced myMobileKeys.
        manager.addSnapshotMobileKey(EventListener { _, _ -> adapter.updateItems(manager.myMobileKeys) })

        // The door-lock service runs with the signed-in user's keys whatever the service type: the
        // app's start loads them only for a background user.
        DoorLockServiceManager.restart(this)

        button_menu.setOnClickListener { startActivityForResult(Intent(this, MenuActivity::class.java), 1) }

        DeliveryFunctions.notifyDelivery(supportFragmentManager)
    }

    /** The menu answers RESULT_OK after a logout or a withdrawal: back to the sign-in screen. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startActivity(Intent(this, SignInActivity::class.java))
            finish()
        }
    }
}
