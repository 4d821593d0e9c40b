/*
 * Door-lock form of DeviceSettings plus local lock state. Only version and type are copied from
 * the given settings, so battery and the period fields start at their defaults.
 */
package kr.co.weltalor.home2.entity

import android.util.SparseBooleanArray
import kr.co.fenvalix.doorlock.entity.DoorLockSetup

class DoorLockSettings(doorLockSetting: DeviceSettings) : DeviceSettings(doorLockSetting.version, doorLockSetting.type) {

    companion object {
        const val PROGRAM_CODE_INDEX = 6
    }

    var supportCard: SparseBooleanArray = SparseBooleanArray()
    var doorLockSetup: DoorLockSetup = DoorLockSetup()
    var familyKeys = ArrayList<String>()
    var userCodes = ArrayList<String>()
    var supportLength: Int = 0

    var interestDoorLockSetup: DoorLockSetup? = null
    var interestSupportCard: SparseBooleanArray? = null

    /**
     * SparseBooleanArray keeps its keys sorted, so the ids come out in ascending order. Keys
     * mapped to false are included too.
     */
    fun getSupportCardItem(): ArrayList<Int> {
        val items = ArrayList<Int>()
        for (i in 0 until supportCard.size()) {
            items.add(supportCard.keyAt(i))
        }
        return items
    }
}
