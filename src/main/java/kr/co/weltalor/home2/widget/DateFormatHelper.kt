package kr.co.weltalor.home2.widget

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale

/**
 * DateFormat 생성의 유틸 클래스
 */

object DateFormatHelper {

    /**
     * YYYYMMDDHH has no separator between the day and the hour, so those digits run together.
     */
    enum class DatePattern(val pattern: String) {
        YYYYMMDDHH("yyyy-MM-ddHH"),
        YYYYMMDDDash("yyyy-MM-dd"),
        YYYYMMDD("yyyyMMdd"),
        HHMM("HH:mm"),
        HH("HH")
    }


    /**
     * Each format is built once with the locale current at first use and then shared with every
     * caller. SimpleDateFormat is not thread-safe, so shared instances belong on one thread.
     */
    private val formatCache = LinkedHashMap<DatePattern, SimpleDateFormat>()

    /**
     * 지정된 패턴의 SimpleDaeFormat 을 반환한다.
     * @param format 패턴
     * @return SimpleDateFormat
     */
    fun getFormat(format: DatePattern): SimpleDateFormat =
            formatCache[format] ?: SimpleDateFormat(format.pattern, Locale.getDefault())
                    .apply { formatCache[format] = this }

    /**
     * 일자 시간 형식의 DateFormat을 반환한다.
     * @return DateFormat
     */
    fun getDateTimeFormat(): DateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT)

    /**
     * 일자 형식의 DateFormat을 반환한다.
     * @return DateFormat
     */
    fun getDateFormat(style: Int = DateFormat.FULL): DateFormat = DateFormat.getDateInstance(style)

    /**
     * 시간 표시의 DateFormat을 반환한다.
     * @return DateFormat
     */
    fun getTimeFormat(): DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
}
