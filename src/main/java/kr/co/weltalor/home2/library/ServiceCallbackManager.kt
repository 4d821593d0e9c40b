/*
 * Acts as the door-lock service's callback: registerCallback hands this singleton to
 * DoorLockServiceManager. On the move to the foreground, it reads stored key codes from Realm and
 * fetches the user's mobile keys from Firestore. It then rebuilds the DoorLockState entry list and
 * asks the manager to update its keys. Control results are forwarded to LogIntentService, and
 * results 300 or 302 received while not connected are posted as history events. Those results also
 * stamp the device name as a memo on matching stored codes, which later becomes the key's name.
 * Turning Bluetooth on clears those memos.
 */
package kr.co.weltalor.home2.library

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import io.realm.Realm
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kr.co.fenvalix.doorlock.Logger
import kr.co.fenvalix.doorlock.entity.ControlResult
import kr.co.fenvalix.doorlock.entity.MobileKey
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.fenvalix.doorlock.service.DoorLockState
import kr.co.fenvalix.doorlock.service.ServiceController
import kr.co.weltalor.home2.AppInfo
import kr.co.weltalor.home2.entity.Validity
import kr.co.weltalor.home2.entity.WeekDay
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.DoorLockEvent
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.firebase.ResultCallback
import kr.co.weltalor.home2.firebase.Timestamp
import kr.co.weltalor.home2.launchAsync
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.DateFormatHelper

object ServiceCallbackManager : ServiceController {

    fun registerCallback() {
        DoorLockServiceManager.setServiceCallback(this)
    }

    /**
     * 서비스가 메모리에 의해 회수되지 않고 Foreground가 필요할 경우
     * 상태바에 표시 될 Notification을 생성하기 위해 호출된다.
     *
     * @param context [Context]
     * @return 상태바에 표시할 [Notification]
     */
    override fun createNotification(context: Context): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot across calls
        // instead of creating a new one each time.
        val pi = PendingIntent.getActivity(
            context,
            0,
            Intent(),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The notification is built on channel "Service", and setDefaults(0) turns off default
        // sound, vibration and lights.
        return NotificationCompat.Builder(context, "Service")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setDefaults(0)
            .build()
    }

    /**
     * 그라운드 상태에서 포그라운드 상태로 전환될 때 호출된다.
     *
     * @param context [Context]
     */
    override fun showForeground(context: Context) {
        // Returns early unless the state is idle, so the entries of a session in progress are left
        // untouched.
        if (!DoorLockState.isIdle()) return

        val db = Realm.getDefaultInstance()
        // copyFromRealm detaches the objects so they stay readable after the Realm is closed and
        // inside the IO coroutine below.
        val codes = db.copyFromRealm(db.where(MobileKeyCode::class.java).findAll())
        db.close()

        val instance = DoorLockState.getInstance().apply {
            setListening(true)
            // When any codes are stored, a placeholder entry with a null serial is added at once
            // so listening has an entry before the fetch finishes. The fetched list replaces it
            // later.
            if (codes.size > 0) {
                addEntry(MobileKey.Builder(null).build())
            }
        }

        launchAsync(this, context = Dispatchers.IO) {
            val entries = ArrayList<MobileKey>()
            val keys = FireStoreManager.myMobileKeys()
            if (!keys.isNullOrEmpty()) {
                val dateFormat = DateFormatHelper.getFormat(DateFormatHelper.DatePattern.YYYYMMDDDash)
                // Only keys with status "enabled" whose stored code exists and is non-empty become
                // entries. Keys without a matching MobileKeyCode are skipped.
                keys.filter { it.status == "enabled" }?.forEach { key ->
                    val mobileKeyCode = codes.firstOrNull { it.getMobileKeyId() == key.id }
                    if (!mobileKeyCode?.getCode().isNullOrEmpty()) {
                        val builder = MobileKey.Builder(key.doorLockSerial)
                        // The memo, written from the device name in handleControlResult and
                        // cleared when Bluetooth is enabled, becomes the entry's name.
                        builder.withName(mobileKeyCode?.getMemo()).withCode(mobileKeyCode?.getCode())
                        // Family keys get no restrictions. Guest keys take their period and
                        // schedule from validity, and a guest key with null validity gets neither.
                        if (key.isFamily) {
                            builder.withGuest(false)
                            Logger.info(Logger.Level.USER, "[F:${key.doorLockSerial}], ${key.codeBookSerial}")
                        } else {
                            builder.withGuest(true)
                            key.validity?.let { validity ->
                                val startDate = validity.startDate?.let { dateFormat.parse(it) }
                                // the end date is inclusive up to 23:59:59
                                val endDate = validity.endDate?.let { Date(dateFormat.parse(it).time + Validity.DAY_MILLISECOND) }
                                // A key missing either date gets no valid period.
                                if (startDate != null && endDate != null) builder.withValidPeriod(startDate, endDate)

                                // Each WeekDay constant whose value appears in validity.weekDay is
                                // stored as its 1-based position in enum order; for example,
                                // listing the first and third constants gives {1, 3}.
                                val weekDays = hashSetOf<Int>()
                                val weekDayValues = WeekDay.values()
                                for (i in weekDayValues.indices) {
                                    if (validity.weekDay.contains(weekDayValues[i].value)) {
                                        weekDays.add(i + 1)
                                    }
                                }
                                builder.withSchedule(weekDays, validity.startTime, validity.endTime)

                                Logger.info(Logger.Level.USER, "[G:${key.doorLockSerial}], $startDate, $endDate, $weekDays, ${validity.startTime}, ${validity.endTime}")
                            }
                        }
                        entries.add(builder.build())
                    }
                }
            }

            // wait for the service manager to become available
            for (i in 0..10) {
                // The range 0..10 gives eleven attempts, 500 ms apart, or about 5.5 s in all. If
                // the manager never appears, the fetched entries are dropped and the placeholder
                // remains.
                val manager = DoorLockServiceManager.getInstance()
                if (manager == null) {
                    delay(500)
                } else {
                    // Clearing first removes the placeholder, so with no fetched entries the state
                    // ends up empty.
                    instance.clearEntries()
                    if (entries.size > 0) {
                        entries.forEach { instance.addEntry(it) }
                    }
                    manager.updateMobileKeys()
                    return@launchAsync
                }
            }
        }
    }

    /**
     * 서비스가 중지될 때 호출된다.
     *
     * @param context [Context]
     */
    override fun stopService() {
        DoorLockState.reset()
    }

    override fun updateRssi(context: Context, rssi: Int) {
        // Nothing
    }

    override fun notifyControlResult(context: Context, controlResult: ControlResult) {
        val intent = Intent(context, LogIntentService::class.java)
        intent.putExtra(AppInfo.realTimeLogAction, controlResult)
        context.startService(intent)
    }

    override fun notifyBluetoothState(context: Context, enabled: Boolean) {
        // Only the enabled case acts: every stored code's memo is set to null inside one
        // transaction on the managed results.
        if (enabled) {
            val db = Realm.getDefaultInstance()
            val results = db.where(MobileKeyCode::class.java).findAll()
            db.beginTransaction()
            results.forEach {
                it.setMemo(null)
            }
            db.commitTransaction()
            db.close()
        }
    }

    /**
     * Returns true at once while connected. Otherwise it returns false, and the launched coroutine
     * calls pendingResult.finish() after its work, keeping the broadcast alive until then.
     */
    override fun handleControlResult(context: Context, controlResult: ControlResult, pendingResult: BroadcastReceiver.PendingResult): Boolean {
        if (DoorLockState.isConnected()) {
            return true
        }

        launchAsync(this, Dispatchers.IO) {
            val result = controlResult.result
            // Only these two result codes produce history. A succeeded result is logged as
            // "guestkey_opened" and a failed one as "familykey_opened".
            if (result == 300 || result == 302) {
                val doorLockId = controlResult.serial
                val event = if (controlResult.isSucceeded) {
                    "guestkey_opened"
                } else {
                    "familykey_opened"
                }
                // Suspends until the callable finishes; the returned success flag is not used.
                createHistories(listOf(
                    DoorLockEvent(
                        event,
                        doorLockId,
                        Timestamp(),
                        null
                    )
                ))

                val db = Realm.getDefaultInstance()
                // Matches stored codes whose doorLock field equals the result's serial, and each
                // gets the reporting device name as its memo.
                val results = db.where(MobileKeyCode::class.java).equalTo("doorLock", doorLockId).findAll()
                db.beginTransaction()
                results.forEach {
                    it.setMemo(controlResult.deviceName)
                }
                db.commitTransaction()
                db.close()
            }

            pendingResult.finish()
        }

        return false
    }

    /**
     * This suspends until the request's onComplete callback resumes it with result.isSuccessful.
     */
    suspend fun createHistories(events: List<DoorLockEvent>): Boolean = suspendCoroutine {
        // Events are sent under the function name "createHistories". A failed task resumes with
        // false rather than throwing.
        DeliveryFunctions.request("createHistories", events, object : ResultCallback<HttpsCallableResult> {
            override fun onComplete(result: Task<HttpsCallableResult>) {
                it.resume(result.isSuccessful)
            }

            override fun onCancled() {
            }

        })
    }

    /**
     * Status reports for a door lock are accepted and ignored.
     */
    override fun notifyStatus(context: Context, doorLock: String, status: Int) {
    }


}
