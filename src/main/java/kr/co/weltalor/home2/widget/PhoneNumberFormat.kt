/*
 * Null-safe String extensions over PhoneNumberHelper. A null receiver gives "", and text that
 * cannot be parsed comes back unchanged.
 */
package kr.co.weltalor.home2.widget

fun String?.formatSmart(): String {
    return this?.let { PhoneNumberHelper.formatSmart(it) } ?: ""
}

val String?.nationalFormat: String
    get() {
        return this?.let { PhoneNumberHelper.formatNational(it) } ?: ""
    }

val String?.internationalFormat: String
    get() {
        return this?.let { PhoneNumberHelper.formatInternational(it) } ?: ""
    }

fun String?.formatE164(): String {
    return this?.let { PhoneNumberHelper.formatE164(it) } ?: ""
}
