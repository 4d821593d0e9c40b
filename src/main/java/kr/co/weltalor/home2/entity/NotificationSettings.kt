/*
 * Nested map of three notification switches stored inside a door key document, each defaulting to
 * on. Since every constructor parameter has a default, a no-argument constructor also exists for
 * Firestore to use.
 */
package kr.co.weltalor.home2.entity

import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName

@IgnoreExtraProperties
class NotificationSettings(
        @get:PropertyName(HISTORY)
        @set:PropertyName(HISTORY)
        var history: Boolean = true,
        @get:PropertyName(SETTING)
        @set:PropertyName(SETTING)
        var setting: Boolean = true,
        @get:PropertyName(USER)
        @set:PropertyName(USER)
        var user: Boolean = true
) {
    companion object {
        private const val HISTORY = "openHistories"
        private const val SETTING = "settingChanges"
        private const val USER = "userChanges"

        /**
         * Dotted paths reach each switch inside the parent document's notifications map.
         */
        const val FIELD_HISTORY = "notifications.$HISTORY"
        const val FIELD_SETTING = "notifications.$SETTING"
        const val FIELD_USER = "notifications.$USER"
    }
}
