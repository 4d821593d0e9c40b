/*
 * Maps a key-grant document in Firestore: each property is stored under the key in its
 * PropertyName, so senderId is stored as createdBy, and unknown keys are ignored.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

@IgnoreExtraProperties
class KeyGrant {

    /**
     * The private payload field is exposed through this annotated getter and setter pair, so
     * Firestore maps the nested DeliveryPayload under "payload".
     */
    @PropertyName("payload")
    fun getPayload() = payload
    @PropertyName("payload")
    fun setPayload(payload: DeliveryPayload?) {
        this.payload = payload
    }

    @get:PropertyName("id")
    @set:PropertyName("id")
    var mobileKeyId: String = ""

    @get:PropertyName("status")
    @set:PropertyName("status")
    var status: String = ""

    @get:PropertyName("createdBy")
    @set:PropertyName("createdBy")
    var senderId: String = ""

    @get:PropertyName("creatorName")
    @set:PropertyName("creatorName")
    var senderName: String? = ""

    @get:PropertyName("type")
    @set:PropertyName("type")
    var type: String = ""

    private var payload: DeliveryPayload? = null
}
