/*
 * Firestore device document holding a key, nested settings, battery and timestamps under their
 * stored names. Unknown fields are ignored on read.
 */
package kr.co.weltalor.home2.entity

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import java.util.Date

@IgnoreExtraProperties
class Device : DocumentEntity() {
		@get:PropertyName("publickey") @set:PropertyName("publickey")
		var publicKey: String = ""
		@get:PropertyName("settings") @set:PropertyName("settings")
		var setting: DeviceSettings? = null
		@get:PropertyName("battery") @set:PropertyName("battery")
		var battery: Int = 0
		@get:PropertyName("updatedAt") @set:PropertyName("updatedAt")
		var updateDate: Date? = null
		@get:PropertyName("createdAt") @set:PropertyName("createdAt")
		var createDate: Date? = null

		// Key body without PEM armour and line breaks, or null when blank
		@Exclude
		fun publicKey(): String? {
            // Blank covers both empty and whitespace-only keys. Otherwise only \n and the two PEM
            // marker lines are stripped, so any \r or spaces stay in the result.
            return if (publicKey.isBlank())
                null
            else
                publicKey.replace("\n", "")
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
        }
}
