/*
 * Holds two lists of ids, one to enable and one to disable, mapped to Firestore fields in both
 * directions.
 */
package kr.co.weltalor.home2.firebase

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

class DeviceToggleIds {
    @get:PropertyName("enableIds") @set:PropertyName("enableIds") var enableIds : ArrayList<String> = arrayListOf()
    @get:PropertyName("disableIds") @set:PropertyName("disableIds") var disableIds : ArrayList<String> = arrayListOf()

    /**
     * Excluded so the check is not stored as a field; it is true when either list has at least one
     * id.
     */
    @Exclude
    fun hasToggle() = (enableIds.isNotEmpty() || disableIds.isNotEmpty())

    /**
     * The no-argument constructor lets Firestore create the object before it fills both lists.
     */
    constructor()
}
