/*
 * Firestore result response that adds a deliveries list, mapped under the same field name for
 * reading and writing and empty by default.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.PropertyName
import kr.co.weltalor.home2.entity.Delivery

class DeliveryListResponse : ResultResponse (){
    @get:PropertyName ("deliveries") @set:PropertyName ("deliveries")  var deliveries : List<Delivery> = emptyList()
}
