package kr.co.weltalor.home2.entity

/**
 * Pads to two digits, so 7 gives "07". A missing value gives "00".
 */
fun Validity?.getStart(): String = String.format("%02d", this?.startTime ?: Validity.DEFAULT_START_TIME)

fun Validity?.getEnd(): String = String.format("%02d", this?.endTime ?: Validity.DEFAULT_END_TIME)
