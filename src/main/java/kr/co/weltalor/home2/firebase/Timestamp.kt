/*
 * Wraps a Date for Firestore mapping and converts it to and from ISO 8601 text with milliseconds
 * in UTC. Both directions share one lazily built SimpleDateFormat, whose pattern depends on the
 * API level. Every parse and format runs under the companion's lock.
 */
package kr.co.weltalor.home2.firebase

import android.os.Build
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import kr.co.fenvalix.doorlock.Logger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@IgnoreExtraProperties
class Timestamp constructor(@get:Exclude val _date: Date) {
    /**
     * The no-argument form holds the current time.
     */
    constructor() : this(Date())
    /**
     * An unparseable string is logged and yields the current time rather than throwing.
     */
    constructor(date: String) : this(fromIsoDate(date).time)

    fun toDate(): Date = _date

    fun toIsoString(): String = toIsoDate(_date)

    companion object {
        private const val UTC = "UTC"
        private const val Z_GENERAL = "Z"
        private const val Z_TIME = "+0000"

        // Created once on first use and then shared; the Volatile read lets later callers skip the
        // lock. SimpleDateFormat is not thread-safe, so each parse and format holds this lock.
        @Volatile
        private var sIso8601Date: SimpleDateFormat? = null
        private val iso8601Date: SimpleDateFormat
            get() {
                return sIso8601Date ?: synchronized(this) {
                    val simpleDate: SimpleDateFormat
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        simpleDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.getDefault())
                    } else {
                        // With this pattern UTC formats as +0000, which toIsoDate rewrites to Z.
                        simpleDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
                    }
                    // Fixing the zone to UTC makes formatted output UTC regardless of the device's
                    // zone.
                    simpleDate.timeZone = TimeZone.getTimeZone(UTC)

                    sIso8601Date = simpleDate
                    return@synchronized simpleDate
                }
            }

        private fun fromIsoDate(date: String): Calendar {
            val calendar = Calendar.getInstance()

            var ret: Date? = null
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ret = synchronized(this) { iso8601Date.parse(date) }
                } else {
                    // Before API 24 the "X" pattern is unavailable, so "Z" is turned into a numeric offset
                    ret = synchronized(this) { iso8601Date.parse(date.replace(Z_GENERAL, Z_TIME)) }
                }
            } catch (e: ParseException) {
                Logger.logException(Logger.Level.USER, "fromIsoDate : ", e)
            }
            calendar.time = ret ?: Date()
            return calendar
        }

        private fun toIsoDate(calendar: Calendar): String {
            return toIsoDate(calendar.time)
        }

        private fun toIsoDate(date: Date): String {
            var isoDate: String
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                isoDate = synchronized(this) { iso8601Date.format(date) }
            } else {
                // For example, output ending in .123+0000 becomes .123Z, matching what the API 24+
                // pattern produces.
                isoDate = synchronized(this) { iso8601Date.format(date) }.replace(Z_TIME, Z_GENERAL)
            }
            return isoDate
        }
    }
}
