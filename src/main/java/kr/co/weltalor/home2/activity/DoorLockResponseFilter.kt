/*
 * Declares a single yes/no test that callers apply to a possibly null door lock response.
 */
package kr.co.weltalor.home2.activity

import kr.co.fenvalix.doorlock.entity.DoorLockResponse

interface DoorLockResponseFilter {
    /**
     * @param doorLockResponse 응답 객체
     */
    fun matches(doorLockResponse: DoorLockResponse?): Boolean
}
