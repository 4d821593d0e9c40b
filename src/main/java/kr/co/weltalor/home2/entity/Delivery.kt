/*
 * Firestore document that pairs a delivery id with a history id. Both stay null until read, and
 * toString prints both for logs.
 */
package kr.co.weltalor.home2.entity

import com.google.firebase.firestore.PropertyName

class Delivery : DocumentEntity() {
    		@get:PropertyName("id") @set:PropertyName("id")
		var deliveryID: String? = null

		@get:PropertyName("historyId") @set:PropertyName("historyId")
		var historyID: String? = null

    override fun toString(): String {
        return String.format(
            javaClass.simpleName +
                    " : deliveryID = $deliveryID" +
                    ", historyID = $historyID"
        )
    }

}
