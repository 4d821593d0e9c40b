/*
 * Phone contact that can travel in a Parcel. The constructor derives a lower-case name, initials
 * from ContactFilter.toInitials, a digits-only number and an E.164 form. Only displayName and
 * phoneNumber are parcelled, so restoring runs the constructor again to rebuild the rest.
 */
package kr.co.weltalor.home2.entity

import android.os.Parcel
import android.os.Parcelable
import kr.co.weltalor.home2.widget.ContactFilter
import kr.co.weltalor.home2.widget.formatE164
import kr.co.weltalor.home2.widget.nationalFormat

class Contact : Parcelable {

    /**
     * Reads the two strings in writeToParcel's order. The second one is the E.164 form, which goes
     * back in as the raw number.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    constructor(displayName: String?, number: String?) {
        this.displayName = displayName
        lowerName = displayName?.toLowerCase() ?: ""
        initialName = ContactFilter.toInitials(displayName)
        this.number = number.nationalFormat.filter { it.isDigit() }
        this.phoneNumber = number.formatE164()
    }

    val displayName: String?
    val number: String
    val phoneNumber: String
    val lowerName: String
    val initialName: String
    /**
     * This flag is not parcelled, so a restored contact starts with false.
     */
    var enable: Boolean = false

    /**
     * This is an overload taking String?, not an override of Any.equals, so == never calls it.
     * Both sides pass through formatE164 before the comparison.
     */
    infix fun equals(number: String?): Boolean = phoneNumber == number.formatE164()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(displayName)
        parcel.writeString(phoneNumber)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Contact> {
        override fun createFromParcel(parcel: Parcel): Contact {
            return Contact(parcel)
        }

        override fun newArray(size: Int): Array<Contact?> {
            return arrayOfNulls(size)
        }
    }

}
