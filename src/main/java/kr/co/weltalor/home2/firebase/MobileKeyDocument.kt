/*
 * Maps the Firestore field "mobilekeyId" onto mobileKeyId, extending ResultResponse.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.PropertyName

class MobileKeyDocument : ResultResponse() {

    @get:PropertyName("mobilekeyId")
    @set:PropertyName("mobilekeyId")
    var mobileKeyId : String = ""

}
