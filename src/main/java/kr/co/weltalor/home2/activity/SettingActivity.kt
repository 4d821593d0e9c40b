/*
 * Shows a door lock's settings menu, loads the lock's current configuration through the door lock
 * service, and writes buzzer and auto-lock toggles back to the lock. onCreate resolves the user's
 * key and the lock from the FireStoreManager caches, shows the install guide and stops the
 * service; connectDoorLock later starts it under a connection timeout. DoorLockReceiver turns
 * STATUS and RESULT broadcasts into a chain of reads: firmware info, then the code book list, a
 * cloud sync that picks code books to delete one at a time, then setup, user codes, card setup and
 * period code length. The shared `setting` object is filled by that chain, read by
 * updateSettingViews and handed to every sub-page. uiHandler carries the timeouts (what 1 for a
 * command, 2 for the connection), and replaceFragment keeps currentFragment, actionFragment and
 * the menu's visibility in step.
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
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kr.co.fenvalix.doorlock.Actions
import kr.co.fenvalix.doorlock.Logger
import kr.co.fenvalix.doorlock.entity.DoorLockSetup
import kr.co.fenvalix.doorlock.entity.MobileKey
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.fenvalix.doorlock.service.DoorLockState
import kr.co.weltalor.home2.castTo
import kr.co.weltalor.home2.entity.DeviceSettings
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.entity.DoorLockSettings
import kr.co.weltalor.home2.entity.HistoryContext
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.DoorLockEvent
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.firebase.RequestDoorLock
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.firebase.SyncStatusDocument
import kr.co.weltalor.home2.firebase.Timestamp
import kr.co.weltalor.home2.launchAsync
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.CustomDialog
import kr.co.weltalor.home2.widget.LoadingDialog

class SettingActivity : BaseActivity() {

    private var fragmentSwapped = false

    /**
     * restoreFragment re-runs replaceFragment for the current page only while this flag is set.
     */
    private val fragmentChangePending = AtomicBoolean()
    /**
     * Set just before the activity leaves, so a disconnect broadcast arriving during teardown
     * neither stops the service again nor opens the searching page.
     */
    private val backPressed = AtomicBoolean()

    private var doorLockPublicKey: String? = null
    /**
     * The user's own key, chosen in onCreate by the id passed as "Extra_MobileKey"; its
     * doorLockSerial addresses every request made from this screen.
     */
    private lateinit var mobileKey: DoorKey
    /**
     * Every cached key of the same lock; only the family page uses it, and only the usable family
     * keys.
     */
    private lateinit var doorLockMobileKeys: ArrayList<DoorKey>
    /**
     * Settings stored with the lock in the cache; closeSettingFragment rebuilds `setting` from it,
     * discarding whatever the read chain had loaded.
     */
    private lateinit var doorLockSetting: DeviceSettings
    /**
     * Working settings shared by reference with each sub-page and filled by DoorLockReceiver as
     * responses arrive.
     */
    private lateinit var setting: DoorLockSettings
    /**
     * Entry built from the lock serial and the stored code; connectDoorLock adds it to
     * DoorLockState before starting the service.
     */
    private lateinit var doorLockKey: MobileKey

    private var doorLockReceiver: DoorLockReceiver? = null
    private var doorLockService: DoorLockServiceManager? = null
    /**
     * The shown page when it implements DoorLockResponseFilter and was added through
     * replaceFragment; RESULT broadcasts are offered to it first.
     */
    private var actionFragment: DoorLockResponseFilter? = null

    private var updatePending = false

    /**
     * Starts as a bare Fragment. onBackPressed and closeSettingFragment decide what to do from its
     * type.
     */
    private var currentFragment = Fragment()
    private lateinit var uiHandler: UiHandler

    private val firebase = FireStoreManager.getInstance()

    /**
     * Each sub-page receives the same service (null before the connected status arrives), the
     * serial or "" when it is null, and the shared `setting`, so changes a page makes show up when
     * updateSettingViews runs after it closes.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.button_back -> onBackPressed()
                R.id.button_user_code -> {
                    replaceFragment(SettingUserCodeFragment(doorLockService, mobileKey.doorLockSerial ?: "", setting), true)
                    findViewById<TextView>(R.id.text_setting_title).text = getString(R.string.setting_user_code)
                }
                R.id.button_program_code -> {
                    replaceFragment(SettingProgramCodeFragment(doorLockService, mobileKey.doorLockSerial ?: "", setting), true)
                    findViewById<TextView>(R.id.text_setting_title).text = getString(R.string.setting_program_code)
                }
                R.id.button_family_key -> {
                    val parentId = mobileKey.id
                    // Only keys that are both family and usable are passed, copied into a new list
                    // so the page cannot change doorLockMobileKeys.
                    val keys = ArrayList(doorLockMobileKeys.filter { it.isFamily && it.isUsable })
                    replaceFragment(SettingFamilyKeyFragment(doorLockService, parentId, setting, keys), true)
                    findViewById<TextView>(R.id.text_setting_title).text = getString(R.string.family_key)
                }
                R.id.button_card_key -> {
                    replaceFragment(SettingCardKeyFragment(doorLockService, mobileKey.doorLockSerial ?: "", setting), true)
                    findViewById<TextView>(R.id.text_setting_title).text = getString(R.string.setting_card_key)
                }
                R.id.button_period_code_length -> {
                    replaceFragment(SettingSetCodeDigitsFragment(doorLockService, mobileKey.doorLockSerial ?: "", setting), true)
                    findViewById<TextView>(R.id.text_setting_title).text = getString(R.string.setting_set_code_digits)
                }
                R.id.button_door_auto_lock -> {
                    replaceFragment(SettingAutoLockFragment(doorLockService, mobileKey.doorLockSerial ?: "", setting), true)
                    findViewById<TextView>(R.id.text_setting_title).text = getString(R.string.setting_auto_lock)
                }
                R.id.button_mute_door_lock -> {
                    // Nothing happens until the service is connected. The current setup is copied
                    // and only the copy has its buzzer flag flipped; doorLockSetup itself changes
                    // only when a successful type 51 result arrives.
                    doorLockService?.let {
                        setting.interestDoorLockSetup = DoorLockSetup(setting.doorLockSetup)
                        setting.interestDoorLockSetup?.isBuzzerEnabled = !setting.doorLockSetup.isBuzzerEnabled
                        it.setupDoorLock(setting.interestDoorLockSetup)
                    }
                }
                R.id.button_reset -> {
                    // Same pattern as the mute toggle, but the copy's isAutoLock flag is flipped.
                    doorLockService?.let {
                        setting.interestDoorLockSetup = DoorLockSetup(setting.doorLockSetup)
                        setting.interestDoorLockSetup?.isAutoLock = !setting.doorLockSetup.isAutoLock
                        it.setupDoorLock(setting.interestDoorLockSetup)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        // With no key matching the extra, the activity finishes and `return` leaves onCreate
        // before the later lateinit fields are set.
        mobileKey = firebase.myMobileKeys.find { it.id == intent.getStringExtra("Extra_MobileKey") } ?: run {
            finish()
            return
        }

        // A lock with no cached keys gets an empty list, so the family filter still works.
        doorLockMobileKeys = firebase.doorLockMobileKeys[mobileKey.doorLockSerial ?: ""] ?: ArrayList()

        val doorLock = firebase.myDoorLocks[mobileKey.doorLockSerial]
        // Without a cached lock for this serial the screen cannot work, so it finishes. A lock
        // with no stored settings falls back to default DeviceSettings.
        if (doorLock != null) {
            doorLockPublicKey = doorLock.publicKey()
            doorLockSetting = doorLock.setting ?: DeviceSettings()
            setting = DoorLockSettings(doorLockSetting)
        } else {
            finish()
            return
        }

        doorLockKey = MobileKey.Builder(mobileKey.doorLockSerial)
                .apply { withCode(MobileKeyRepository.findCodeById(mobileKey.id)) }
                .build()

        uiHandler = UiHandler(this)

        findViewById<TextView>(R.id.text_oval_name).text = intent.getStringExtra("Extra_DoorName")

        findViewById<ConstraintLayout>(R.id.button_back).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_user_code).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_program_code).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_family_key).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_card_key).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_period_code_length).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_door_auto_lock).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_mute_door_lock).setOnClickListener(clickListener)
        findViewById<Button>(R.id.button_reset).setOnClickListener(clickListener)
        // The install guide is added first. Like every replaceFragment call with hideFragment left
        // true, this flips the menu's visibility.
        replaceFragment(InstallGuideFragment("Extra_Setting"), true)
        // The service stays stopped until connectDoorLock starts it for this lock.
        DoorLockServiceManager.stop()
    }

    override fun onBackPressed() {
        // A hidden menu with a sub-page on top means a page is open.
        // replaceFragment(currentFragment, false) removes that page and flips the menu back to
        // visible. On the menu, the guide or the searching page, Back leaves the activity instead.
        if (findViewById<ConstraintLayout>(R.id.layout_setting_menu).visibility != View.VISIBLE && currentFragment !is InstallGuideFragment && currentFragment !is SearchingFragment) {
            replaceFragment(currentFragment, false)
            findViewById<TextView>(R.id.text_setting_title).text = getString(R.string.setting_title)
        } else {
            // backPressed is set before the activity finishes. The global state is then reset and
            // the service restarted so it runs again outside this screen.
            backPressed.set(true)
            super.onBackPressed()
            DoorLockState.reset()
            DoorLockServiceManager.restart(this)
        }
    }

    override fun onResume() {
        super.onResume()

        // A new receiver is registered on each resume and dropped on pause, so broadcasts are
        // handled only in the foreground and pendingCodeBooks starts empty after each resume.
        val filter = IntentFilter().apply {
            addAction(Actions.STATUS)
            addAction(Actions.RESULT)
        }
        doorLockReceiver = DoorLockReceiver()
        doorLockReceiver?.let {
            LocalBroadcastManager.getInstance(this).registerReceiver(it, filter)
        }
    }

    override fun onPause() {
        super.onPause()
        restoreFragment()

        // Every pending timeout is dropped so none fires while paused.
        uiHandler.removeCallbacksAndMessages(null)
        doorLockReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        doorLockReceiver = null
    }

    /**
     * Marks the state as connected and listening, adds this key's entry and starts the service.
     * Unless status 1 (connected) clears it within 10000 ms, message 2 stops the service and
     * closes to the searching page.
     */
    fun connectDoorLock() {
        DoorLockState.getInstance().apply {
            setConnected(true)
            setListening(true)
            addEntry(doorLockKey)
        }
        DoorLockServiceManager.start(this)
        // connection timeout
        uiHandler.sendEmptyMessageDelayed(2, 10000)
    }

    /**
     * When the flag is set, the current page is removed and the menu's visibility flipped back.
     */
    private fun restoreFragment() {
        if (fragmentChangePending.get()) {
            fragmentChangePending.set(true)
            replaceFragment(currentFragment, false)
        }
    }

    /**
     * Refreshes the menu from `setting`. The mute switch shows the inverse of isBuzzerEnabled, and
     * the reset switch shows isAutoLock.
     */
    private fun updateSettingViews() {
        findViewById<Switch>(R.id.switch_mute).isChecked = !setting.doorLockSetup.isBuzzerEnabled
        findViewById<Switch>(R.id.switch_reset).isChecked = setting.doorLockSetup.isAutoLock


        // count is the number of non-empty user codes minus one. For example, five entries with
        // three filled give 2, and no filled entries give -1. The label uses the inactive string
        // in guest mode and the active string otherwise.
        var count = 0
        setting.userCodes.forEach { code ->
            if (!TextUtils.isEmpty(code)) {
                count++
            }
        }
        count--
        findViewById<TextView>(R.id.text_user_code_use_count).text = getString(when (setting.doorLockSetup.isGuestMode) {
            true -> R.string.setting_inactive
            else -> R.string.setting_active
        }, count)
        // Family keys are counted from the code books read from the lock, cards from
        // getSupportCardItem.
        findViewById<TextView>(R.id.text_family_use_count).text = getString(R.string.setting_active, setting.familyKeys.size)
        findViewById<TextView>(R.id.text_card_use_count).text = getString(R.string.setting_active, setting.getSupportCardItem().size)
        findViewById<TextView>(R.id.text_period_code_length).text = setting.periodOtpLength.toString()
        // isLedEnabled picks the text: the lock delay is shown when it is true, the off text when
        // it is false.
        findViewById<TextView>(R.id.text_door_auto_lock).text = when (setting.doorLockSetup.isLedEnabled) {
            true -> getString(R.string.setting_auto_lock_time, setting.doorLockSetup.lockDelay)
            false -> getString(R.string.setting_change_notice_off)
        }
    }

    /**
     * addToBackStack only chooses between replace (show the page) and remove (close it); nothing
     * is put on the fragment back stack. To close the shown page, callers pass currentFragment
     * with false, which also sets actionFragment to null.
     */
    fun replaceFragment(newfragment: Fragment, addToBackStack: Boolean, hideFragment: Boolean = true) {
        currentFragment = newfragment
        fragmentSwapped = !fragmentSwapped
        // A page that is removed sees no more results.
        actionFragment = when (currentFragment) {
            is DoorLockResponseFilter -> if (addToBackStack) currentFragment as DoorLockResponseFilter else null
            else -> null
        }
        // commitAllowingStateLoss lets this run from onPause or a broadcast after the state has
        // been saved.
        supportFragmentManager.beginTransaction().apply {
            if (addToBackStack) replace(R.id.layout_setting_fragment, currentFragment)
            else remove(currentFragment)
        }.commitAllowingStateLoss()

        // The menu is toggled, not set, so each open must be paired with a close. A call with
        // hideFragment false leaves it as it is. The views are refreshed each time.
        if (hideFragment) {
            val settingMenu = findViewById<ConstraintLayout>(R.id.layout_setting_menu)
            settingMenu.visibility = when (settingMenu.visibility) {
                View.VISIBLE -> View.GONE
                else -> View.VISIBLE
            }
            updateSettingViews()
        }
    }

    private fun showMessageById(id: Int) {
        showPopup(getString(id))
    }

    /**
     * Every popup from this screen has the notice title.
     */
    private fun showPopup(message: String) {
        CustomDialog.showWithTitle(this, getString(R.string.popup_notice), message)
    }

    /**
     * Holds the activity weakly, so delayed timeout messages do not keep a finished activity
     * alive; a message that arrives after collection is ignored. The no-argument Handler binds to
     * the looper of the thread that created it, here the main thread in onCreate.
     */
    private class UiHandler(activity: SettingActivity) : Handler() {

        private val activityRef = WeakReference<SettingActivity>(activity)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val activity = activityRef.get() ?: return
            when (msg.what) {
                // command timeout, connection timeout
                1, 2 -> {
                    DoorLockServiceManager.stop()
                    activity.closeSettingFragment()
                }
                // Message 4096 starts the connection.
                4096 -> activity.connectDoorLock()
            }
        }
    }

    private fun closeSettingFragment() {
        // Only a DoorLockResponseFilter page is removed here. Any other fragment stays until
        // SearchingFragment replaces it.
        if(currentFragment is DoorLockResponseFilter){
            supportFragmentManager.beginTransaction().apply {
                remove(currentFragment)
            }.commitAllowingStateLoss()
        }

        // The menu is hidden outright rather than toggled. The searching page below is shown with
        // hideFragment false, so it stays hidden.
        findViewById<ConstraintLayout>(R.id.layout_setting_menu).visibility = View.GONE

        // Values loaded by the read chain are discarded, and the next connection reloads them into
        // a fresh copy.
        setting = DoorLockSettings(doorLockSetting)
        replaceFragment(SearchingFragment("Extra_Setting", true), true, false)
    }

    inner class DoorLockReceiver : BroadcastReceiver() {

        /**
         * Code books found on the lock but absent from the cloud sync status; they are deleted one
         * at a time from the head.
         */
        private var pendingCodeBooks = ArrayList<String>()

        /**
         * Each delete drops every pending message, including the connection timeout, and arms a
         * 10000 ms command timeout. Once the list is empty, readSetup starts the chain of types
         * 50, 56, 145 and 129.
         */
        private fun processNextCodeBook() {
            val codeBook = pendingCodeBooks.getOrNull(0)
            if (codeBook != null) {
                DoorLockServiceManager.getInstance().deleteCodebook(codeBook)
                uiHandler.apply {
                    removeCallbacksAndMessages(null)
                    // command timeout
                    sendEmptyMessageDelayed(1, 10000)
                }
            } else {
                // The deletes are over: their command timeout ends here.
                uiHandler.removeMessages(1)
                doorLockService?.readSetup()
            }
        }

        /**
         * Clears the timeouts and stops the service, ending the read chain where it stands.
         */
        private fun abortOperation() {
            uiHandler.removeCallbacksAndMessages(null)
            DoorLockServiceManager.stop()
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Actions.STATUS -> {
                    when (intent?.getIntExtra("Extra_Status", 0)) {
                        // connected
                        1 -> {
                            // Connected: the connection timeout is cleared and the service
                            // instance cached. RESULT broadcasts are ignored until this point.
                            uiHandler.removeCallbacksAndMessages(null)
                            doorLockService = DoorLockServiceManager.getInstance()
                        }
                        // disconnected
                        2 -> {
                            // Disconnected: the connection timeout is dropped. Unless the user is
                            // leaving, the service is stopped and the screen falls back to the
                            // searching page.
                            uiHandler.apply {
                                removeMessages(2)
                                if (!backPressed.get()) {
                                    DoorLockServiceManager.stop()
                                    closeSettingFragment()
                                }
                            }
                        }
                    }
                }
                Actions.RESULT -> {
                    val service = doorLockService ?: return
                    val response = service.getActionResult()
                    // A page that matches the response consumes it. Any other failure while a page
                    // is open shows a popup and stops there, so it never reaches the type switch.
                    // With no page, every non-null response goes to the switch.
                    if (actionFragment != null) {
                        val filtered = actionFragment!!.matches(response)
                        if (filtered) {
                            return
                        }
                        if (response != null &&
                                response.isFailure) {
                            showMessageById(R.string.setting_02)
                            return
                        }
                    }
                    if (response == null) {
                        return
                    }

                    when (response.type) {
                        // door lock setup read
                        50 -> {
                            // Step one of the settings read: store the setup, then list user
                            // codes.
                            setting.doorLockSetup = response.setup
                            service.listUserCodes()
                        }
                        // user codes read
                        56 -> {
                            // Codes are appended to the existing list, which is emptied only when
                            // closeSettingFragment rebuilds `setting`.
                            for(item in response.codes){
                                setting.userCodes.add(item)
                            }
                            service.readCardSetup()
                        }
                        // card setup read
                        145 -> {
                            if (response.isFailure) {
                                abortOperation()
                            } else {
                                // On success the card support values are stored and the period
                                // read is the last request of the chain.
                                setting.supportLength = response.bitCount
                                setting.supportCard = response.slotFlags
                                service.readPeriod()
                            }
                        }
                        // installed code books listed
                        19 -> {
                            // All timeouts are cleared while the cloud is asked. familyKeys takes
                            // the listed code books, and pendingCodeBooks becomes the listed ones
                            // missing from the status; listed [A, B, C] with status [A, C] leaves
                            // [B]. When the sync fails, the list keeps its earlier contents, and
                            // deletion or readSetup follows either way.
                            uiHandler.removeCallbacksAndMessages(null)
                            val codeBooks = response.codes
                            setting.familyKeys = codeBooks
                            launchAsync {
                                val status = syncMobileKeys(codeBooks)
                                if (status != null) {
                                    pendingCodeBooks = ArrayList(codeBooks.filter { !status.codeBooks.contains(it) })
                                }
                                Logger.info(Logger.Level.USER, "unUsedCodeBook : $pendingCodeBooks")
                                processNextCodeBook()
                            }
                        }
                        // period code length read
                        129 -> {
                            if (response.isFailure) {
                                abortOperation()
                            } else {
                                // The current page is closed first, which also refreshes the menu.
                                // The views are refreshed again after the period values are
                                // stored. The counter is in seconds: 7200 gives 2 hours, and 5400
                                // truncates to 1.
                                replaceFragment(currentFragment, false)
                                setting.periodOtpLength = response.flags
                                setting.periodStartTime = TimeUnit.SECONDS.toHours(response.counter).toInt()
                                updateSettingViews()
                            }
                        }
                        // door lock setup written
                        51 -> {
                            if (response.isFailure) {
                                abortOperation()
                            } else {
                                // Runs only for a toggle started on this screen. Inside the
                                // loading dialog, each flag that differs is copied into
                                // doorLockSetup, a history entry is recorded, and RESULT_OK is set
                                // so the caller knows a setting changed.
                                setting.interestDoorLockSetup?.let { setup ->
                                    LoadingDialog.createDialogwithCoroutine(this@SettingActivity) {
                                        updatePending = true
                                        if (setting.doorLockSetup.isBuzzerEnabled != setup.isBuzzerEnabled) {
                                            setting.doorLockSetup.isBuzzerEnabled = setup.isBuzzerEnabled
                                            // The buzzer turned on records
                                            // "setting_mute_disabled"; turned off,
                                            // "setting_mute_enabled".
                                            createHistory(when (setting.interestDoorLockSetup!!.isBuzzerEnabled) {
                                                true -> "setting_mute_disabled"
                                                false -> "setting_mute_enabled"
                                            })
                                            setResult(Activity.RESULT_OK)
                                        }
                                        if (setting.doorLockSetup.isAutoLock != setup.isAutoLock) {
                                            setting.doorLockSetup.isAutoLock = setup.isAutoLock
                                            createHistory(when (setting.interestDoorLockSetup!!.isAutoLock) {
                                                true -> "setting_protection_enabled"
                                                false -> "setting_protection_disabled"
                                            })
                                            setResult(Activity.RESULT_OK)
                                        }
                                        setting.interestDoorLockSetup = null
                                        updateSettingViews()
                                    }
                                }
                            }
                        }
                        // general error
                        255 -> {
                            Logger.error(Logger.Level.USER, "GeneralError = ${response.status}")
                            // With no toggle pending, the error stops the service. With one
                            // pending, the toggle is dropped and the switches are redrawn from the
                            // unchanged doorLockSetup.
                            if (setting.interestDoorLockSetup == null) {
                                abortOperation()
                            } else {
                                updateSettingViews()
                                setting.interestDoorLockSetup = null
                            }
                        }
                        // firmware info read
                        2 -> {
                            // First response after connecting: the firmware fields are logged,
                            // then the code book list is requested.
                            Logger.debug(Logger.Level.SYSTEM, "Version = ${response.firmwareVersion}(${response.lockState}, Battery = ${response.scanCount}, Rtc = ${response.errorText}, ${response.rtcTime}")
                            service.listCodebook()
                        }
                        // code book deleted
                        18 -> {
                            // A failed delete stops the service, and `return` prevents the next
                            // delete from being sent.
                            if (response.isFailure) {
                                abortOperation()
                                return
                            }
                            // The deleted code book is taken off the pending list and the lock's
                            // list by the serial in the response before the next one is sent.
                            response.lockSerial?.let { pendingCodeBooks.remove(it); setting.familyKeys.remove(it) }
                            processNextCodeBook()
                        }
                    }
                }
            }
        }

        /**
         * Suspends until the "syncMobilekeys" cloud function completes for this serial and these
         * code books. It resumes with the response data cast to SyncStatusDocument on success and
         * with null on failure.
         */
        suspend fun syncMobileKeys(codebooks: List<String>) = suspendCoroutine<SyncStatusDocument?> {
            DeliveryFunctions.request("syncMobilekeys", RequestDoorLock(null, mobileKey.doorLockSerial, null,
                    codebooks), object : ResultCallback<HttpsCallableResult> {
                override fun onCancled() {
                }

                override fun onComplete(result: Task<HttpsCallableResult>) {
                    val status = when(result.isSuccessful) {
                        true -> result.result?.data.castTo(SyncStatusDocument::class.java)
                        else -> null
                    }
                    it.resume(status)
                }
            })
        }
    }

    /**
     * The event carries the lock serial (asserted non-null with !!), a new Timestamp and an
     * optional context. It is sent as a one-element list to "createHistories", and the caller
     * waits for completion; the success flag is not used.
     */
    suspend fun createHistory(context: String, historyContext: HistoryContext? = null) {
        val doorLockEvent = DoorLockEvent(context, mobileKey.doorLockSerial!!, Timestamp(), historyContext)
        suspendCoroutine<Boolean> {
            DeliveryFunctions.request("createHistories", listOf(doorLockEvent), object : ResultCallback<HttpsCallableResult> {
                override fun onCancled() {
                }

                override fun onComplete(result: Task<HttpsCallableResult>) {
                    it.resume(result.isSuccessful)
                }
            })
        }
    }

    companion object
}
