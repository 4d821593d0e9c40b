/*
 * Result response carrying granted mobile keys and delivery ids, both empty lists when the fields
 * are not set.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.PropertyName

class MobileKeyListResponse : ResultResponse (){
    @get:PropertyName ("mobilekeys") @set:PropertyName ("mobilekeys")  var mobileKeys : List<KeyGrant> = emptyList()
    @get:PropertyName ("deliveryIds") @set:PropertyName ("deliveryIds")  var deliveryIDs : List<String> = emptyList()
}
