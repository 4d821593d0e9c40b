/*
 * Firestore-mapped door key, family or guest, that ties a door lock and code book serial to an
 * owner, with a lifecycle status, a date validity and nested notification switches. The derived
 * flags below are marked Exclude, so they are computed on read and never written back. They
 * classify the raw status string and key type.
 */
package kr.co.weltalor.home2.entity

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import kr.co.weltalor.home2.widget.DateFormatHelper
import java.text.ParsePosition
import java.util.Date

@IgnoreExtraProperties
open class DoorKey : DocumentEntity {
    @get:PropertyName("type")
    @set:PropertyName("type")
    var keyType: String? = null

    @get:PropertyName("status")
    @set:PropertyName("status")
    var status: String? = null

    @get:PropertyName("name")
    @set:PropertyName("name")
    var doorLockName: String? = null

    @get:PropertyName("createdBy")
    @set:PropertyName("createdBy")
    var createdBy: String? = null

    @get:PropertyName("creatorName")
    @set:PropertyName("creatorName")
    var creatorName: String? = null

    @get:PropertyName("doorlockSerial")
    @set:PropertyName("doorlockSerial")
    var doorLockSerial: String? = null

    @get:PropertyName("codebookSerial")
    @set:PropertyName("codebookSerial")
    var codeBookSerial: String? = null

    @get:PropertyName("ownedBy")
    @set:PropertyName("ownedBy")
    var ownerId: String? = null

    @get:PropertyName("ownerName")
    @set:PropertyName("ownerName")
    var ownerName: String? = null

    @get:PropertyName("phoneNumber")
    @set:PropertyName("phoneNumber")
    var phoneNumber: String? = null

    @get:PropertyName("dateValidity")
    @set:PropertyName("dateValidity")
    var validity: Validity? = null

    @get:PropertyName("notifications")
    @set:PropertyName("notifications")
    var notification: NotificationSettings = NotificationSettings()

    @get:PropertyName("createdAt")
    @set:PropertyName("createdAt")
    var createDate: Date? = null

    var deliveryType: String? = null

    constructor() : super()

    /**
     * Sets only the key type; every other field keeps its default until assigned.
     */
    constructor(type:String) {
        keyType = type
    }

    @get:Exclude
    val isFamily get() = FAMILY.equals(keyType, ignoreCase = true)

    @get:Exclude
    val isUsable get() = status?.let { (status == STATUS_ENABLED || status == STATUS_DISABLED) } ?: false

    @get:Exclude
    val isWaiting get() = status?.let { (status == "waiting") } ?: false

    /**
     * Covers both an explicit removal and an expired delivery status.
     */
    @get:Exclude
    val isRemoved get() = status?.let { (status ==STATUS_REMOVED || status == "delivery_expired") } ?: false

    @get:Exclude
    val isExpired get() : Boolean {
        // The combined date-and-hour string is parsed from position 0 with an hour-precision
        // pattern. A parse that yields null makes the key count as not expired; otherwise the key
        // is expired once the current time passes the start of that hour.
        val formatter = DateFormatHelper.getFormat(DateFormatHelper.DatePattern.YYYYMMDDHH)
        // End date followed by the two-digit end hour
        val validity = this.validity?.endDate + this.validity.getEnd()
        return formatter.parse(validity, ParsePosition(0))?.let { it < Date()} ?: false
    }

    companion object {
        const val STATUS_ENABLED = "enabled"
        const val STATUS_DISABLED = "disabled"
        const val STATUS_REMOVED = "removed"

        const val FIELD_NAME = "name"
        const val FAMILY = "familykey"
        const val GUEST = "guestkey"
    }
}
