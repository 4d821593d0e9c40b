/*
 * Device settings stored as the nested settings map of a device. Battery is excluded, so it never
 * reaches Firestore. The FIELD_ constants are dotted paths for updating single nested fields.
 */
package kr.co.weltalor.home2.entity

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

@IgnoreExtraProperties
open class DeviceSettings(@get:PropertyName("firmwareVersion") @set:PropertyName("firmwareVersion") var version: String,
						  @get:PropertyName("deviceType") @set:PropertyName("deviceType") var type: Int,
                          @get:Exclude @set:Exclude var battery: Int) {
		@get:PropertyName("otpLen") @set:PropertyName("otpLen")
		var periodOtpLength: Int = DEFAULT_PERIOD_OTP_LENGTH
		@get:PropertyName("otpStartTime") @set:PropertyName("otpStartTime")
		var periodStartTime: Int = DEFAULT_PERIOD_START_TIME

    /**
     * Firestore's toObject needs this no-argument constructor. The other constructors set battery
     * to 0 unless it is given.
     */
    constructor() : this("", 0, 0)

    constructor(version: String, type: Int) : this(version, type, 0)


    companion object {
        const val DEFAULT_PERIOD_OTP_LENGTH = 6
        const val DEFAULT_PERIOD_START_TIME = 0

        const val FIELD_PERIOD_OTP_LENGTH = "settings.otpLen"
        const val FIELD_PERIOD_OTP_START_TIME = "settings.otpStartTime"
    }

}
