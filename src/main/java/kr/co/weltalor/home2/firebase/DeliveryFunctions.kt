/*
 * Calls named Firebase HTTPS callable functions and keeps the parsed results of two of them in
 * shared object state. Every call goes through _request, which logs the payload and attaches four
 * Task listeners. Only the complete and cancel listeners forward to the caller's ResultCallback.
 * getDeliveries and getCancelableDeliveries suspend until their callback's onComplete has stored
 * the response. notifyDelivery, isCancelable and getCancelDeliveryID see data only after the
 * matching fetch has finished.
 */
package kr.co.weltalor.home2.firebase

import android.support.v4.app.FragmentManager
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.HttpsCallableResult
import kr.co.fenvalix.doorlock.Logger
import kr.co.weltalor.home2.castTo
import kr.co.weltalor.home2.library.MobileKeyCode
import kr.co.weltalor.home2.library.MobileKeyRepository
import kr.co.weltalor.home2.toMap
import kr.co.weltalor.home2.widget.MobileKeyDialog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object DeliveryFunctions {

    // 배달 모바일키 조회
    const val GET_DELIVERIES = "getDeliveries"

    // 패밀리키 생성
    const val CREATE_FAMILY_KEY = "createFamilykey"

    const val CREATE_DELIVERY = "createDeliveries"

    // 배달 취소
    const val CANCEL_DELIVERIES = "cancelDeliveries"
    /**
     * Its results are turned by getCancelableDeliveries into the historyID-to-deliveryID map
     * below.
     */
    const val GET_CANCELLABLE_DELIVERY = "getCancellableDeliveries"

    // mobilekey API
    const val DELETE_MOBILEKEY = "deleteMobilekey"
    const val SYNC_MOBILEKEY = "syncMobilekeys"
    const val TOGGLE_MOBILEKEY = "toggleMobilekeys"
    const val REMOVE_MOBILEKEY = "removeMobilekey"

    // 유저 API
    const val DELETE_USER = "deleteUser"
    const val CREATE_USER = "createUser"

    // 게스트키 연장 요청 / 수락 / 거절
    const val GUESTKEY_TO_EXTEND = "requestGuestkeyToExtend"
    const val GUESTKEY_TO_EXTEND_ACCEPT = "acceptGuestkeyToExtend"
    const val GUESTKEY_TO_EXTEND_REJECT = "rejectGuestkeyToExtend"

    const val CREATE_HISTORY = "createHistories"

    /**
     * Last response from getDeliveries. It is cleared before each fetch and again when
     * notifyDelivery consumes it, so its dialog appears at most once per fetch.
     */
    private var responseDelivery: MobileKeyListResponse? = null
    /**
     * Maps a history ID to its cancellable delivery ID, and is rebuilt from empty by each
     * getCancelableDeliveries call.
     */
    private var responseCancelableDelivery = HashMap<String, String>()

    /**
     * The callback gets onComplete once the task finishes, whether it succeeded, failed or was
     * cancelled, and a cancelled call also triggers onCancled.
     */
    private fun _request(function: String, data: Any?, listener: ResultCallback<HttpsCallableResult>) {
        Logger.debug(Logger.Level.USER, "CloudFunction[$function] => $data")
        FirebaseFunctions.getInstance().getHttpsCallable(function)
            .call(data)
            .addOnCompleteListener(LoggingCompleteListener(function, listener))
            .addOnCanceledListener(CancelListener(function, listener))
            .addOnFailureListener(FailureListener(function, listener))
            .addOnSuccessListener(SuccessListener(function, listener))
    }

    /**
     * The stored response is dropped whether or not a dialog was shown, so a repeat call does
     * nothing until the next getDeliveries.
     */
    fun notifyDelivery(manager: FragmentManager) {
        responseDelivery?.run {
            if (mobileKeys.isNotEmpty()) {
                MobileKeyDialog.showMobileKeys(manager, mobileKeys, null)
            }
        }
        responseDelivery = null
    }

    fun isCancelable(historyID: String): Boolean {
        return responseCancelableDelivery.containsKey(historyID)
    }

    fun getCancelDeliveryID(historyID: String): String? {
        return responseCancelableDelivery.get(historyID)
    }

    /**
     * Each element is converted with toMap separately and the list of results is sent as the
     * payload, so an empty list sends an empty list rather than null.
     */
    fun request(function: String, data: List<Any>, listener: ResultCallback<HttpsCallableResult>) {
        val mapList = ArrayList<Any?>()
        data.forEach { element ->
            mapList.add(element.toMap())
        }
        _request(function, mapList, listener)
    }

    /**
     * A null data argument sends a null payload, the same as the overload without data.
     */
    fun request(function: String, data: Any?, listener: ResultCallback<HttpsCallableResult>) {
        val param : Any? = data?.toMap()
        _request(function, param, listener)
    }

    fun request(function: String, listener: ResultCallback<HttpsCallableResult>) {
        _request(function, null, listener)
    }

    /**
     * Clearing first means a failed fetch leaves nothing for notifyDelivery. It resumes with the
     * finished Task in every outcome, so callers must check isSuccessful themselves.
     */
    suspend fun getDeliveries(uid: String): Task<HttpsCallableResult> =
        suspendCoroutine { continuation ->
            responseDelivery = null
            request(GET_DELIVERIES, null, DeliveriesCallback(continuation, uid))
        }

    class DeliveriesCallback(private val continuation: Continuation<Task<HttpsCallableResult>>, private val uid: String) :
        ResultCallback<HttpsCallableResult> {
        override fun onCancled() {

        }

        override fun onComplete(task: Task<HttpsCallableResult>) {
            if (task.isSuccessful) {
                // If castTo yields null, nothing below runs and no keys are saved.
                responseDelivery = task.result?.data.castTo(MobileKeyListResponse::class.java)
                responseDelivery?.also { response ->
                    val keys = ArrayList<MobileKeyCode>()
                    // Keys with a null payload are skipped, so three keys with one missing payload
                    // save two, each tagged with the given uid.
                    response.mobileKeys.forEach { key ->
                        key.getPayload()?.also { payload ->
                            val mobileKey = MobileKeyCode(key.mobileKeyId, payload.doorLockSerial, payload.code, uid, payload.isFamily)
                            keys.add(mobileKey)
                        }
                    }
                    MobileKeyRepository.saveAll(keys)
                }
            }
            // Resumes only after the keys are stored, so the caller sees them when it wakes.
            // Failures resume too, with the unsuccessful task.
            continuation.resume(task)
        }
    }

    suspend fun getCancelableDeliveries(uid: String): Task<HttpsCallableResult> =
        suspendCoroutine { continuation ->
            responseCancelableDelivery.clear()
            request(GET_CANCELLABLE_DELIVERY, null, CancellableDeliveriesCallback(continuation))
        }

    class CancellableDeliveriesCallback(private val continuation: Continuation<Task<HttpsCallableResult>>) :
        ResultCallback<HttpsCallableResult> {
        override fun onCancled() {

        }

        override fun onComplete(task: Task<HttpsCallableResult>) {
            if (task.isSuccessful) {
                val response = task.result?.data.castTo(DeliveryListResponse::class.java)
                response?.run {
                    if (deliveries != null && deliveries.isNotEmpty()) {
                        for (item in response.deliveries) {
                            // The continue skips entries missing either ID, and a repeated
                            // historyID overwrites the earlier deliveryID.
                            responseCancelableDelivery.put(item.historyID ?: continue, item.deliveryID ?: continue)
                        }
                    }
                }
            }

            continuation.resume(task)
        }

    }

    /**
     * Logs only the success flag. Forwarding here is the sole route by which a finished task
     * reaches the callback.
     */
    internal class LoggingCompleteListener(private val function: String, private val callback: ResultCallback<HttpsCallableResult>) : OnCompleteListener<HttpsCallableResult> {
        override fun onComplete(task: Task<HttpsCallableResult>) {
            Logger.verbose(Logger.Level.USER, "CloudFunction[$function] <= ${task.isSuccessful}")
            callback.onComplete(task)
        }
    }

    internal class SuccessListener(private val function: String, private val callback: ResultCallback<HttpsCallableResult>) : OnSuccessListener<HttpsCallableResult> {
        override fun onSuccess(result: HttpsCallableResult?) {
            // Logs the returned data without notifying the callback, which learns of success
            // through LoggingCompleteListener.
            Logger.debug(Logger.Level.USER, "CloudFunction[$function] <= ${result?.data}")
        }
    }

    internal class FailureListener(private val function: String, private val callback: ResultCallback<HttpsCallableResult>) : OnFailureListener {
        override fun onFailure(e: Exception) {
            // Exceptions not of type FirebaseFunctionsException log a null code.
            val ex = e as? FirebaseFunctionsException
            val code = ex?.code
            Logger.warn(Logger.Level.USER, "CloudFunction[$function] <= $code, failure $e")
        }
    }

    internal class CancelListener(private val function: String, private val callback: ResultCallback<HttpsCallableResult>) : OnCanceledListener {
        override fun onCanceled() {
            Logger.warn(Logger.Level.USER, "CloudFunction[$function] <= canceled")
            callback.onCancled()
        }
    }
}
