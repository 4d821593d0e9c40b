/*
 * Mobile key record with a key id plus owner and door lock serial, which default to empty strings.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.PropertyName

class MobileKey (
        @get:PropertyName ("mobilekeyId")
        val id: String,
        @get:PropertyName ("ownedBy")
        val ownerId: String? = "",
        @get:PropertyName ("doorlockSerial")
        val doorLockId: String? = ""
)
