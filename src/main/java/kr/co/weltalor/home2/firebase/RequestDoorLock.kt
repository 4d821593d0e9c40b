/*
 * Door lock request whose name, serial, codebook serial or serials, battery level and settings map
 * to Firestore field names.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.PropertyName
import kr.co.weltalor.home2.entity.DeviceSettings

/**
 * Every property defaults to null, so a request can be built with only the fields it needs.
 */
data class RequestDoorLock (
    @get:PropertyName("name")
    val name: String? = null,
    @get:PropertyName("doorlockSerial")
    val doorLockSerial: String? = null,
    @get:PropertyName("codebookSerial")
    val codeBookSerial: String? = null,
    @get:PropertyName("codebookSerials")
    val codeBookSerials : List<String>? = null,
    @get:PropertyName("doorlockBattery")
    val battery: Int? = null,
    @get:PropertyName("settings")
    val doorLockSetting: DeviceSettings? = null
)
