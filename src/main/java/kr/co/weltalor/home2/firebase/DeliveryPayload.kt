/*
 * Models a door key sent to another user, stored in Firestore and passed between Android
 * components as a Parcelable. It extends DoorKey and fills lock name, serial and validity through
 * one of three constructors. For guest keys, updateCode builds the code from the validity dates,
 * and code is stored under "code".
 */
package kr.co.weltalor.home2.firebase

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import kr.co.fenvalix.api.DoorLockApi
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.entity.Validity
import kr.co.weltalor.home2.widget.DateFormatHelper

@IgnoreExtraProperties
class DeliveryPayload() : DoorKey(), Parcelable {

    /**
     * Reads fields in the same order writeToParcel writes them; changing one side without the
     * other misaligns the parcel.
     */
    constructor(parcel: Parcel) : this() {
        doorLockName = parcel.readString()
        doorLockSerial = parcel.readString()
        validity = parcel.readParcelable(Validity::class.java.classLoader)
    }

    /**
     * Gives the key a new Validity instead of leaving it null.
     */
    constructor(doorLockName: String? = "", doorLockSerial: String? = "") : this() {
        this.doorLockName = doorLockName
        this.doorLockSerial = doorLockSerial
        this.validity = Validity()
    }

    constructor(doorLockName: String? = "", doorLock: String, codes: String) : this() {
        this.keyType = "familykey"
        this.doorLockName = doorLockName
        this.doorLockSerial = doorLock

        // codes is ":"-separated; the first part is the code book serial, the third the code
        val parts = codes.split(":")
        // For "A:B:C", codeBookSerial is "A" and code is "C"; for "A:B", code falls back to empty.
        this.codeBookSerial = if (0 <= parts.lastIndex) parts[0] else ""
        this.code = if (2 <= parts.lastIndex) parts[2] else ""
    }

    @get:PropertyName("code")
    @set:PropertyName("code")
    var code : String = ""

    @Exclude
    fun updateCode(aesValue: String? = "", codeBookSerial: String? = "", drivingParty: String?) {
        this.codeBookSerial = codeBookSerial

        val simpleDateFormat
                = DateFormatHelper.getFormat(DateFormatHelper.DatePattern.YYYYMMDDDash)

        keyType = "guestkey"

        val keyFlag: Byte = if (null != aesValue && false == aesValue.isBlank()) 0 else 0

        // valid until the last second of the end date
        code = DoorLockApi.guestkey(
            aesValue
            , drivingParty
            , keyFlag
            , simpleDateFormat.parse(this.validity?.startDate).time
            , (simpleDateFormat.parse(this.validity?.endDate).time + Validity.DAY_MILLISECOND)
        )
    }

    @Exclude
    fun isValidation() : Boolean {
        // Returns false when no Validity is set.
        return this.validity?.isValidation() ?: false
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(doorLockName)
        parcel.writeString(doorLockSerial)
        parcel.writeParcelable(validity, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android Parcelable mechanism finds the creator.
     */
    companion object CREATOR : Parcelable.Creator<DeliveryPayload> {
        override fun createFromParcel(parcel: Parcel): DeliveryPayload {
            return DeliveryPayload(parcel)
        }

        override fun newArray(size: Int): Array<DeliveryPayload?> {
            return arrayOfNulls(size)
        }
    }
}
