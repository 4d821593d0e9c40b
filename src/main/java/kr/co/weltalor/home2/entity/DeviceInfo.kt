/*
 * Firestore-mapped record of one signed-in device: its name, public key, push token, session and a
 * foreground/background service mode, plus creation and sign-in times. Each property's getter and
 * setter carry the same stored field name, so reads and writes use one key. The companion's FIELD_
 * constants expose some of those keys to other code, and its SERVICE_TYPE_ values are the only
 * modes the class itself compares against.
 */
package kr.co.weltalor.home2.entity

import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import java.util.Date

@IgnoreExtraProperties
class DeviceInfo : DocumentEntity() {
    @get:PropertyName("name")
    @set:PropertyName("name")
    var name: String = ""

    @get:PropertyName(FIELD_PUBLIC_KEY)
    @set:PropertyName(FIELD_PUBLIC_KEY)
    var publicKey: String? = null

    @get:PropertyName(FIELD_PUSH_TOKEN)
    @set:PropertyName(FIELD_PUSH_TOKEN)
    var pushToken: String? = ""

    @get:PropertyName(FIELD_DEVICE_SESSION)
    @set:PropertyName(FIELD_DEVICE_SESSION)
    var deviceSession: String = ""

    @get:PropertyName(FIELD_SERVICE_TYPE)
    @set:PropertyName(FIELD_SERVICE_TYPE)
    var serviceType: Int = SERVICE_TYPE_FOREGROUND

    @get:PropertyName("hasDelivery")
    @set:PropertyName("hasDelivery")
    var hasDelivery = false

    /**
     * Defaults to the moment the object is built; a read document that carries createdAt
     * overwrites it.
     */
    @get:PropertyName("createdAt")
    @set:PropertyName("createdAt")
    var createTime: Date = Date()

    @get:PropertyName("signedInAt")
    @set:PropertyName("signedInAt")
    var signInTime: Date = Date()

    /**
     * Only SERVICE_TYPE_BACKGROUND (1) counts; 0 or any other stored number reads as foreground.
     */
    fun isBackground() = serviceType == SERVICE_TYPE_BACKGROUND

    override fun toString(): String = String.format(
            javaClass.simpleName + " : id = %s, name = %s, createTime = %s",
            id, name, createTime
    )

    companion object {
        const val FIELD_PUBLIC_KEY = "publickey"
        const val FIELD_PUSH_TOKEN = "pushToken"
        const val FIELD_DEVICE_SESSION = "deviceSession"
        const val FIELD_SERVICE_TYPE = "serviceType"

        const val SERVICE_TYPE_FOREGROUND = 0
        const val SERVICE_TYPE_BACKGROUND = 1
    }
}
