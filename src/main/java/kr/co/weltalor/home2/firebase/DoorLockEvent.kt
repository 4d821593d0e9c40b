/*
 * Door lock event sent to Firestore with its action, lock serial, optional history context and an
 * event time kept as a string.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import kr.co.weltalor.home2.entity.HistoryContext

@IgnoreExtraProperties
class DoorLockEvent (
    @get:PropertyName ("action")
    val action : String,
    @get:PropertyName ("doorlockSerial")
    val doorLockId : String,
    @get:Exclude
    val _eventTime : Timestamp,
    @get:PropertyName ("context")
    val historyContext : HistoryContext?) {

    @get:PropertyName ("eventedAt")
    /**
     * Computed once at construction from _eventTime, so this string is stored under eventedAt and
     * _eventTime itself is never written.
     */
    val eventTime : String = _eventTime.toIsoString()

}
