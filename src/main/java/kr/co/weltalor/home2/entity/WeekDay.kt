package kr.co.weltalor.home2.entity

/**
 * The days in the order Validity.weekDay and the weekday boxes list them; value is the name stored
 * in dateValidity.weekday.
 */
enum class WeekDay(val value: String) {
    SUN("sunday"), MON("monday"), TUE("tuesday"), WED("wednesday"), THU("thursday"), FRI("friday"), SAT("saturday")
}
