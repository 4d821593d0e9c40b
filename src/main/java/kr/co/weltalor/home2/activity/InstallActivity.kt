/*
 * Runs the on-site door-lock setup screen in one of two modes. It either installs a new lock as a
 * family key or, when started with contacts and a mobile key, creates one access code per contact
 * to share. showFragment swaps the screens, and the searching screen starts the door-lock service.
 * The local broadcast receiver then follows a chain of replies: version, period read or set, a
 * code-book list checked against the server, deletion of unused code books, then one code-book
 * install per key. Each step re-arms a 10-second UiHandler timeout that stops the service and
 * returns to searching. Whether publicKey is blank decides which mode every step follows.
 */
package kr.co.weltalor.home2.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import kr.co.fenvalix.doorlock.Actions
import kr.co.fenvalix.doorlock.Logger
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.fenvalix.doorlock.service.DoorLockState
import kr.co.weltalor.home2.castTo
import kr.co.weltalor.home2.launchAsync
import kr.co.weltalor.home2.entity.Contact
import kr.co.weltalor.home2.entity.DeviceSettings
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.DeliveryPayload
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.firebase.MobileKeyDocument
import kr.co.weltalor.home2.firebase.RequestDelivery
import kr.co.weltalor.home2.firebase.RequestDoorLock
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.firebase.SyncStatusDocument
import kr.co.weltalor.home2.library.MobileKeyCode
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.formatE164

class InstallActivity : BaseActivity() {

    companion object {
    }

    /**
     * Name of the screen last passed to showFragment. onBackPressed reads it to block Back while
     * installing and to report RESULT_OK from the finish screen.
     */
    private var currentFragment = ""

    /**
     * Set through setDoorName. It is sent as the lock name by createFamilyKey and shown by the
     * finish screen.
     */
    private var doorName : String = ""

    /**
     * Created in onResume and dropped in onPause, so the receiver's code-book lists and serial
     * start empty on every resume.
     */
    private var doorLockReceiver: DoorLockBroadcastReceiver? = null

    private lateinit var uiHandler : UiHandler

    private val dataRepository = FireStoreManager.instance

    /**
     * One entry per access code received in send-key mode. Its size is also the index of the next
     * contact, so each added delivery moves on to the next contact.
     */
    private val deliveries = ArrayList<RequestDelivery>()

    /**
     * Non-blank only when onCreate found the selected key's door lock with a public key. A blank
     * value means a new installation, and a non-blank one means sending keys to contacts.
     */
    private var publicKey : String? = null

    /**
     * Set false when the lock connects (status 1) and true once the version reply arrives. A
     * status 2 before the version reply restarts the search, and after it only the timeout is
     * renewed.
     */
    private var installing = AtomicBoolean()

    /**
     * Assigned only in send-key mode. It is read only when publicKey is non-blank, and publicKey
     * can be set only after this list is assigned.
     */
    private lateinit var contactList : ArrayList<Contact>

    private var installingFragment : InstallingFragment? = null

    private var selectedMobileKey : DoorKey? = null

    private lateinit var doorLockMobileKeys : ArrayList<DoorKey>

    private var sendKeyMode : Boolean = false

    /**
     * Passed to the guide and searching fragments. It stays null in install mode.
     */
    private var sendKeyExtra : String? = null

    /**
     * Inner receiver that drives the install protocol, one reply at a time, from the broadcasts of
     * the door-lock service. Its state lasts only as long as the instance that onResume creates.
     */
    private inner class DoorLockBroadcastReceiver : BroadcastReceiver() {

        private var doorLockSerial = ""

        /**
         * Names of code books requested during this receiver's life. Its size numbers the next
         * request.
         */
        private var codeBooks = ArrayList<String>()

        /**
         * Code books installed on the lock that the server's sync reply does not list. Each one is
         * deleted before a new code book is requested.
         */
        private var unusedCodeBooks = ArrayList<String>()

        /**
         * Built from the version reply (type 2). Replies 130, 129 and 17 read it, so the version
         * reply must be handled before them.
         */
        private lateinit var doorLockSetting : DeviceSettings


        /**
         * Calls the server's syncMobilekeys function with the lock serial and the code books
         * installed on it. It suspends until onComplete and resumes with the parsed
         * SyncStatusDocument, or null when the call fails or the data does not cast.
         */
        private suspend fun syncMobileKeys(codes : List<String>) = suspendCoroutine<SyncStatusDocument?> { continuation ->
            DeliveryFunctions.request("syncMobilekeys", RequestDoorLock(doorLockSerial = doorLockSerial, codeBookSerials = codes), object : ResultCallback<HttpsCallableResult> {
                override fun onComplete(task: Task<HttpsCallableResult>) {
                    var resultDocument : SyncStatusDocument? = null
                    if(task.isSuccessful) {
                        val response = task.result?.data
                        resultDocument = response.castTo(SyncStatusDocument::class.java)
                    }

                    continuation.resume(resultDocument)
                }

                override fun onCancled() {

                }
            })
        }

        private fun requestCodeBook() {
            // Numbers code books by how many were requested before, padded to two digits. For
            // example, the first request gives "Code_00" and the third gives "Code_02".
            val keyCode = String.format("%02d", codeBooks.size)
            val codeBook = "Code_$keyCode"
            // Added before the install call, so the next request always gets the next number.
            codeBooks.add(codeBook)
            Logger.debug(Logger.Level.USER, "Request CodeBook : $codeBook, $publicKey")
            DoorLockServiceManager.getInstance().installCodebook(codeBook, publicKey)
            // Drops any pending timeout and starts a fresh 10-second one for the install reply.
            uiHandler.removeCallbacksAndMessages(null)
            uiHandler.sendEmptyMessageDelayed(1, 10000L)

        }

        /**
         * Deletes unused code books one at a time. The type 18 reply removes the deleted name and
         * calls back here. With unused [Code_03, Code_05], Code_03 is deleted, then Code_05, and
         * only then is a new code book requested.
         */
        private fun handleCodeBook(serviceManager: DoorLockServiceManager?) {
            val unusedCodeBook = unusedCodeBooks.getOrNull(0)
            if(unusedCodeBook == null) {
                requestCodeBook()
            } else {
                serviceManager?.deleteCodebook(unusedCodeBook)
                uiHandler.removeCallbacksAndMessages(null)
                uiHandler.sendEmptyMessageDelayed(1, 10000L)
            }
        }

        /**
         * Clears all pending timeouts and stops the service before showing the searching screen.
         * That screen restarts the search and posts a new timeout.
         */
        private fun retrySearch() {
            uiHandler.removeCallbacksAndMessages(null)
            DoorLockServiceManager.stop()
            showFragment("Fragment_Searching", true)
        }

        /**
         * CONTROL and SERVICE broadcasts are registered too but match no branch here, so they have
         * no effect.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                Actions.READ -> {
                    uiHandler.removeCallbacksAndMessages(null)
                    uiHandler.sendEmptyMessageDelayed(1, 10000L)
                }
                Actions.STATUS -> {
                    // A missing extra defaults to 0, which matches no branch.
                    val status = intent?.getIntExtra("Extra_Status", 0)
                    when(status) {
                        1 -> {
                            // Lock connected. The install screen is shown with commitNow so
                            // installingFragment exists for setProgress, and Back is hidden until
                            // the finish screen.
                            uiHandler.removeCallbacksAndMessages(null)
                            uiHandler.sendEmptyMessageDelayed(1, 10000L)
                            showFragment("Fragment_Installing")
                            findViewById<ConstraintLayout>(R.id.button_back).visibility = ConstraintLayout.INVISIBLE
                            installing.set(false)
                        }
                        2 -> {
                            uiHandler.removeMessages(1)
                            uiHandler.removeMessages(2)
                            uiHandler.sendEmptyMessageDelayed(1, 10000L)
                            if(!installing.get()) {
                                retrySearch()
                            }
                        }
                    }
                }
                Actions.RESULT -> {
                    val serviceManager = DoorLockServiceManager.getInstance()
                    // Nothing is done when the service has no result to read.
                    val response = serviceManager?.actionResult ?: return
                    when(response.type) {
                        // version
                        2 -> {
                            Logger.debug(Logger.Level.SYSTEM, "Version = ${response.firmwareVersion}, ${response.lockState}, ${response.scanCount}, Rtc = ${response.errorText}, ${response.rtcTime}")
                            doorLockSerial = response.serial
                            doorLockSetting = DeviceSettings(response.firmwareVersion, response.type, response.scanCount)
                            uiHandler.removeCallbacksAndMessages(null)
                            installingFragment?.setProgress(10)
                            installing.set(true)
                            // In install mode a lock the user already holds a usable or waiting
                            // key for is refused, and the search starts again with the "installed"
                            // error.
                            if(publicKey.isNullOrBlank()) {
                                val mobileKey = dataRepository.myMobileKeys.firstOrNull {
                                    it.doorLockSerial == response.serial && (it.isUsable || it.isWaiting)
                                }
                                if(mobileKey != null) {
                                    DoorLockServiceManager.stop()
                                    showFragment("Fragment_Searching", true, R.string.install_error_installed)
                                    return
                                }
                            }
                            serviceManager.readPeriod()
                        }
                        // period read
                        130 -> {
                            if(response.isFailure) {
                                retrySearch()
                                return
                            }
                            // The flags of the period read become the OTP period length, and
                            // installation moves straight on to listing code books.
                            doorLockSetting.periodOtpLength = response.flags
                            serviceManager.listCodebook()
                        }
                        // period set
                        129 -> {
                            // A rejected reply carries on even if it is also marked as failed.
                            // Only a failure that is not a rejection restarts the search.
                            if(!response.isRejected && response.isFailure) {
                                retrySearch()
                                return
                            }
                            installingFragment?.setProgress(20)
                            // Flags other than 0 and 0xff are taken as the lock's period length.
                            // Otherwise a rejection just moves on, and anything else sends the
                            // stored length again with setPeriod.
                            if(response.flags != 0 && response.flags != 0xff) {
                                doorLockSetting.periodOtpLength = response.flags
                                serviceManager.listCodebook()
                            } else {
                                if(response.isRejected) {
                                    serviceManager.listCodebook()
                                } else {
                                    serviceManager.setPeriod(doorLockSetting.periodOtpLength)
                                }
                            }
                        }
                        // installed code book list
                        19 -> {
                            uiHandler.removeCallbacksAndMessages(null)
                            val installedCodeBook = response.codes
                            launchAsync(this) {
                                val result = syncMobileKeys(installedCodeBook)
                                if(result != null) {
                                    // Every installed code book that the server's sync result does
                                    // not contain is marked unused. If the sync returned null, the
                                    // list keeps its previous contents.
                                    unusedCodeBooks = ArrayList(installedCodeBook.filter {
                                        !result.codeBooks.contains(it)
                                    })
                                }
                                Logger.info(Logger.Level.USER, "unUsedCodeBook : $unusedCodeBooks")

                                // The count of code books still in use is installed minus unused.
                                // For example, 9 installed with 1 unused gives 8, which is full. 5
                                // installed with 0 unused gives 5, which goes on to
                                // handleCodeBook.
                                if(installedCodeBook.size - unusedCodeBooks.size == 8) {
                                    uiHandler.removeCallbacksAndMessages(null)
                                    DoorLockServiceManager.stop()
                                    showFragment("Fragment_Searching", true, R.string.install_error_full)
                                } else {
                                    handleCodeBook(serviceManager)
                                }
                            }


                        }

                        // code book removed
                        18 -> {
                            if(response.isFailure) {
                                retrySearch()
                                return
                            }
                            // Removes the name the reply reports from the unused list before
                            // moving on to the next deletion or request.
                            response.lockSerial?.let {
                                unusedCodeBooks.remove(it)
                            }
                            handleCodeBook(serviceManager)
                        }
                        // access code
                        17 -> {
                            if(response.isFailure) {
                                retrySearch()
                                return
                            }
                            // In send-key mode each access code belongs to the contact at position
                            // deliveries.size. It is wrapped with the E.164-formatted number into
                            // a delivery.
                            if(!publicKey.isNullOrBlank()) {
                                val index = deliveries.size
                                val contact = contactList.getOrNull(index)
                                contact?.let {
                                    selectedMobileKey?.doorLockSerial?.let {
                                        val lockSerial = it
                                        val phoneNumber = contact.phoneNumber.formatE164()
                                        val deliveryPayload = DeliveryPayload(selectedMobileKey?.doorLockName, lockSerial, response.accessCode)

                                        deliveries.add(RequestDelivery(phoneNumber, deliveryPayload))
                                    }

                                    // More contacts remain, so another code book is requested.
                                    // Progress runs from 20 to 90. With 3 contacts, index 0 gives
                                    // 1*70/3+20 = 43 and index 1 gives 86, and the last index
                                    // falls through to the final 90.
                                    if(index < contactList.size -1) {
                                        val progress = ((index.toFloat() + 1) * 70 / contactList.size + 20).toInt()
                                        installingFragment?.setProgress(progress)
                                        requestCodeBook()
                                        return
                                    }
                                }
                            }
                            // Last access code. Timeouts are cleared and the service is stopped
                            // before the server call, so no timeout can interrupt it.
                            installingFragment?.setProgress(90)
                            uiHandler.removeCallbacksAndMessages(null)
                            DoorLockServiceManager.stop()
                            launchAsync(this) {
                                if(publicKey.isNullOrBlank()) {
                                    // Install mode registers the new lock as a family key. On
                                    // success the door-lock data is reloaded, and if a usable
                                    // family key for this serial is then in myMobileKeys, its lock
                                    // is selected.
                                    val result = createFamilyKey(response.serial, response.accessCode, doorLockSetting)
                                    if(result) {
                                        dataRepository.selectDoorLocks()
                                        dataRepository.myMobileKeys.firstOrNull {
                                            it.isFamily && it.isUsable && it.doorLockSerial == response.serial
                                        }?.let { mobileKey ->
                                            dataRepository.selectPublicDoorLocks(mobileKey.doorLockSerial)
                                            dataRepository.selectDoorLocks(mobileKey)
                                        }
                                    } else {
                                        showFragment("Fragment_Searching", true)
                                        return@launchAsync
                                    }

                                } else if(!sendFamilyKey()) {
                                    deliveries.clear()
                                    showFragment("Fragment_Searching", true)
                                    return@launchAsync
                                }
                                installingFragment?.setProgress(100)
                                // Holds the 100% progress for one second before leaving the
                                // screen.
                                delay(1000)
                                finishOrShareKey()
                            }

                        }
                        // general error
                        255 -> {
                            // Any general error from the lock restarts the search.
                            Logger.error(Logger.Level.USER, "GeneralError = ${response.status}")
                            retrySearch()
                        }
                    }
                }
            }
        }
    }

    private val backClickListener = View.OnClickListener { v ->
        when(v.id) {
            R.id.button_back -> {
                onBackPressed()
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install)

        // Send-key mode needs both the contact list and a known mobile key. Without either one the
        // activity finishes.
        intent.getBooleanExtra("Extra_SendKey", false).let {
            sendKeyMode = it
            if(sendKeyMode) {
                sendKeyExtra = "Extra_SendKey"
                findViewById<TextView>(R.id.text_install_title).setText(R.string.send_family_key_title)
                intent.getParcelableArrayListExtra<Contact>("Extra_Contact").let {
                    if(it != null) {
                        contactList = it
                        selectedMobileKey = dataRepository.myMobileKeys.firstOrNull { mobileKey ->
                            mobileKey.id == intent.getStringExtra("Extra_MobileKey")
                        }
                        selectedMobileKey?.let {
                            // Keys of the selected key's door lock, looked up by its serial, with
                            // an empty list when none are stored.
                            doorLockMobileKeys = dataRepository.doorLockMobileKeys[it.doorLockSerial ?: ""] ?: ArrayList()
                            // A public key here switches every later step to send-key mode.
                            publicKey = dataRepository.myDoorLocks[selectedMobileKey?.doorLockSerial]?.publicKey()
                        } ?: run { finish() }

                    } else {
                        finish()
                    }
                }
            }
        }

        findViewById<ConstraintLayout>(R.id.button_back).setOnClickListener(backClickListener)
        // uiHandler is built after this call. That is only safe because neither the name screen
        // nor the guide screen uses it. The searching screen would use it through startSearch.
        showFragment(if (publicKey.isNullOrBlank()) "Fragment_InputName" else "Fragment_Guide")

        uiHandler = UiHandler(this)
        // The door-lock service stays stopped while this screen is up until a search starts it.
        // onDestroy restarts it when the activity finishes.
        DoorLockServiceManager.stopService(this)
    }

    /**
     * Handler bound to the main looper of onCreate. It holds the activity weakly so pending
     * delayed messages do not keep a destroyed activity alive. Messages that arrive after the
     * activity is gone are dropped.
     */
    private class UiHandler(activity: InstallActivity) : Handler() {
        private val activityRef: WeakReference<InstallActivity> = WeakReference(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            activityRef.get()?.apply {
                val message = msg.what
                // What 1 and 2 are the 10-second timeouts posted by the receiver and by
                // startSearch. Either one stops the service and shows the searching screen, which
                // starts a new search, so an idle search repeats every 10 seconds.
                when(message) {
                    1, 2 -> {
                        DoorLockServiceManager.stop()
                        showFragment("Fragment_Searching", true)
                    }
                    4096 -> {
                        startSearch()
                    }
                }
            }

        }

    }
    override fun onResume() {
        super.onResume()
        // A new receiver on every resume. Any code-book progress from before a pause is not
        // carried over.
        doorLockReceiver = DoorLockBroadcastReceiver()
        doorLockReceiver?.apply {
            LocalBroadcastManager.getInstance(this@InstallActivity).registerReceiver(this, IntentFilter().apply {
                addAction(Actions.READ)
                addAction(Actions.STATUS)
                addAction(Actions.RESULT)
                addAction(Actions.CONTROL)
                addAction(Actions.SERVICE)
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels pending timeouts so none fires while the screen is paused.
        uiHandler.removeCallbacksAndMessages(null)
        doorLockReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        doorLockReceiver = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once the screen is left (installed, keys sent, or back), the door-lock service runs
        // again with the keys as they now are.
        if (isFinishing) {
            DoorLockState.reset()
            DoorLockServiceManager.restart(this)
        }
    }

    override fun onBackPressed() {
        // Back is ignored while codes are being written to the lock. On the finish screen it
        // reports success to the caller.
        if(currentFragment == "Fragment_Installing") {
            return
        } else if(currentFragment == "Fragment_Finish") {
            setResult(Activity.RESULT_OK)
        }
        super.onBackPressed()
    }

    /****************************************
     * UI 처리함수 모음
     ****************************************/
    fun showFragment(fragment: String, error: Boolean = false, errorMsg : Int? = null) {
        currentFragment = fragment

        when(fragment) {
            "Fragment_InputName" -> {
                // Replace the fragment
                supportFragmentManager.beginTransaction().run {
                    replace(R.id.fragment_install, InstallNameFragment())
                    commit()
                }
            }
            "Fragment_Guide" -> {
                // Replace the fragment
                supportFragmentManager.beginTransaction().run {
                    replace(R.id.fragment_install, InstallGuideFragment(sendKeyExtra))
                    commit()
                }
            }
            "Fragment_Searching" -> {
                // The search is started before the searching fragment replaces the current one.
                // This also posts the 10-second timeout with What 2.
                startSearch()
                // Replace the fragment
                supportFragmentManager.beginTransaction().run {
                    replace(R.id.fragment_install, SearchingFragment(sendKeyExtra, error, errorMsg))
                    commit()
                }
            }
            "Fragment_Finish" -> {
                // Replace the fragment
                supportFragmentManager.beginTransaction().run {
                    replace(R.id.fragment_install, InstallFinishFragment(doorName))
                    commit()
                }
            }
            "Fragment_Installing" -> {
                val newFragment = InstallingFragment()
                installingFragment = newFragment

                // Replace the fragment
                supportFragmentManager.beginTransaction().run {
                    replace(R.id.fragment_install, newFragment)
                    // commitNow instead of commit, so the new fragment is attached before the
                    // receiver's next setProgress call on it.
                    commitNow()
                }
            }
        }
    }

    private fun finishOrShareKey() {
        if(publicKey.isNullOrBlank()) {
            // Shows Back again after it was hidden when the lock connected.
            findViewById<ConstraintLayout>(R.id.button_back).visibility = ConstraintLayout.VISIBLE
            showFragment("Fragment_Finish")
        } else {
            val intent = Intent(this, SendKeySelectShareActivity::class.java).apply {
                putParcelableArrayListExtra("Extra_Contact", contactList)
                putExtra("Extra_DoorName", selectedMobileKey?.doorLockName)
                putExtra("Extra_MobileKey", selectedMobileKey?.id)
            }
            // Request code 19 is matched in onActivityResult, which passes on RESULT_OK and
            // finishes this screen.
            startActivityForResult(intent, 19)
        }
    }

    /****************************************
     * 네트웍 처리함수 모음
     ****************************************/

    private suspend fun createFamilyKey(serial : String, accessCode : String, doorLockSetting: DeviceSettings) : Boolean {
        // The access code is split on ":". Part 0 is sent as the code-book serial, and part 2 is
        // kept for the saved MobileKeyCode. For example, "a:b:c" gives "a" and "c", and a missing
        // part becomes "".
        val serialFourByte = accessCode.split(":").getOrElse(0, { "" })
        val serialThreeByte = accessCode.split(":").getOrElse(2, { "" })
        var request = RequestDoorLock(name = doorName, doorLockSerial = serial, codeBookSerial = serialFourByte, battery = doorLockSetting.battery, doorLockSetting = doorLockSetting)
        return suspendCoroutine { continuation ->
            DeliveryFunctions.request("createFamilykey", request, object : ResultCallback<HttpsCallableResult> {
                override fun onComplete(task: Task<HttpsCallableResult>) {
                    var result = false
                    if(task.isSuccessful) {
                        val response = task.result

                        val mobileKeyDocument = response?.data.castTo(MobileKeyDocument::class.java)
                        if(mobileKeyDocument != null) {
                            val mobileKeyCode = MobileKeyCode(mobileKeyDocument.mobileKeyId, serial, serialThreeByte, dataRepository.auth?.uid, true)
                            MobileKeyRepository.save(mobileKeyCode)
                        }
                        // Any successful call counts as created. If the data does not cast to
                        // MobileKeyDocument, the key is only not saved in MobileKeyRepository.
                        result = true
                    }
                    continuation.resume(result)
                }

                override fun onCancled() {

                }
            })
        }

    }

    private suspend fun sendFamilyKey() : Boolean {
        return suspendCoroutine<Boolean> { continuation ->
            DeliveryFunctions.request("createDeliveries", deliveries, object : ResultCallback<HttpsCallableResult> {
                override fun onComplete(task: Task<HttpsCallableResult>) {
                    // Suspends until the server answers. On false the caller goes back to
                    // searching with the error.
                    continuation.resume(task.isSuccessful)
                }

                override fun onCancled() {

                }
            })
        }

    }

    /**
     * Sets the name used when the family key is created and on the finish screen.
     */
    fun setDoorName(doorName : String) {
        this.doorName = doorName
    }

    /**
     * Marks the shared DoorLockState as connected and listening, then starts the service. If no
     * status arrives within 10 seconds, message 2 restarts the search.
     */
    private fun startSearch() {
        DoorLockState.getInstance().apply {
            setConnected(true)
            setListening(true)
        }
        DoorLockServiceManager.start(this@InstallActivity)
        uiHandler.sendEmptyMessageDelayed(2, 10000L)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the share screen's reply is handled here. This screen finishes in every case and
        // reports RESULT_OK only when the share screen did.
        if(requestCode == 19) {
            if(resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
            }
            finish()
        }
    }
}
