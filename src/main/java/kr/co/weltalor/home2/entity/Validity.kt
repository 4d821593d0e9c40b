/*
 * Validity window that is both Firestore-mapped and Parcelable. It holds start and end days, start
 * and end times and a weekday list, with checks for whether the window is usable.
 */
package kr.co.weltalor.home2.entity

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

@IgnoreExtraProperties
@SuppressLint("ParcelCreator")
class Validity : Parcelable {

    		@get:PropertyName("startDay") @set:PropertyName("startDay")
		var startDate: String? = null

		@get:PropertyName("endDay") @set:PropertyName("endDay")
		var endDate: String? = null

		@get:PropertyName("startTime") @set:PropertyName("startTime")
		var startTime: Int = DEFAULT_START_TIME

		@get:PropertyName("endTime") @set:PropertyName("endTime")
		var endTime: Int = DEFAULT_END_TIME

		@get:PropertyName("weekday") @set:PropertyName("weekday")
		var weekDay: ArrayList<String> = WeekDay.values().mapTo(ArrayList<String>()) { it.value }

    constructor() : super()

    /**
     * Reads fields in the same order writeToParcel writes them. Changing one order without the
     * other assigns values to the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        startDate = parcel.readString()
        endDate = parcel.readString()
        startTime = parcel.readInt()
        endTime = parcel.readInt()
        // weekDay is never null when written, so the list read back is non-null for parcels made
        // by writeToParcel.
        weekDay = parcel.createStringArrayList()!!
    }

    /**
     * A null parcel turns every write into a no-op through the safe calls.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        parcel?.writeString(startDate)
        parcel?.writeString(endDate)
        parcel?.writeInt(startTime)
        parcel?.writeInt(endTime)
        parcel?.writeStringList(weekDay)
    }

    override fun describeContents(): Int {
        return 0
    }

    @Exclude
    fun isValidation(): Boolean {
        // Also requires at least one weekday, so an empty list fails even when both dates are set.
        return weekDay.size > 0 && startDate != null && endDate != null
    }

    /** Both dates are set, so there is a period to show or check. */
    @Exclude
    fun hasPeriod(): Boolean = startDate != null && endDate != null

    companion object CREATOR : Parcelable.Creator<Validity> {
        const val DEFAULT_START_TIME = 0
        const val DEFAULT_END_TIME = 24
        /**
         * 86,399,000 ms is 23 h 59 min 59 s, one second short of a full day.
         */
        const val DAY_MILLISECOND = 86399000
        override fun createFromParcel(parcel: Parcel): Validity {
            return Validity(parcel)
        }

        override fun newArray(size: Int): Array<Validity?> {
            return arrayOfNulls(size)
        }
    }

}
