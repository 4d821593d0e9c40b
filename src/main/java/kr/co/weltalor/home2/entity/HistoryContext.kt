/*
 * Nested context of a history event with to, from and a delivery id. All three are nullable and
 * stored under those names.
 */
package kr.co.weltalor.home2.entity

import com.google.firebase.firestore.PropertyName

class HistoryContext : DocumentEntity() {
		@get:PropertyName("to") @set:PropertyName("to")
		var to: String? = null
		@get:PropertyName("from") @set:PropertyName("from")
		var from: String? = null

		@get:PropertyName("deliveryId") @set:PropertyName("deliveryId")
		var deliveryID: String? = null
}
