/*
 * Delivery request written to Firestore with the receiver's phone number and its payload under the
 * payload field.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.PropertyName

data class RequestDelivery (
    @get:PropertyName("receiverPhoneNumber")
    val phoneNumber : String,
    @get:PropertyName("payload")
    val deliveryPaylod : DeliveryPayload
)
