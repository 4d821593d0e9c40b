/*
 * Writes each ControlResult sent under the AppInfo.realTimeLogAction extra to the USER-level
 * verbose log as one line, prefixed by a running sequence number.
 */
package kr.co.weltalor.home2.library

import android.app.IntentService
import android.content.Intent
import kr.co.fenvalix.doorlock.Logger
import kr.co.fenvalix.doorlock.entity.ControlResult
import kr.co.weltalor.home2.AppInfo

class LogIntentService(name: String = LogIntentService::class.java.simpleName) : IntentService(name) {

    override fun onHandleIntent(intent: Intent) {
        val result = intent.getParcelableExtra<ControlResult>(AppInfo.realTimeLogAction)
        result?.let {
            // %06d zero-pads the counter, e.g. 42 prints as 000042.
            val message = String.format("%1\$06d", mSequence) + " : ${it.code}, ${it.result}, ${it.rssi}, ${it.serial}, ${it.note}, ${it.firmwareVersion}, ${it.doorControl}"
            Logger.verbose(Logger.Level.USER, message)
        }
        // Runs even when the extra is missing, leaving a gap in the printed numbers.
        mSequence++
    }

    companion object {
        private var mSequence = 0
    }
}
