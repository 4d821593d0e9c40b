/*
 * Firestore history record of one action, holding a lock serial, an action name, owner and actor
 * with their display names, an event time and a nested HistoryContext, each mapped to its stored
 * field name. Unknown stored fields are ignored on read. Both constructor parameters have
 * defaults, so Kotlin also emits the no-argument constructor that Firestore's toObject requires.
 * Index and date are not kept as properties, so they are never stored. The companion holds string
 * constants named by subject and event, covering family key, guest key, settings and peer events.
 */
package kr.co.weltalor.home2.entity

import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.PropertyName
import java.util.Date

@IgnoreExtraProperties
class HistoryEvent(index: Int = 0,
                   date: Date = Date()) : DocumentEntity() {

    		@get:PropertyName("doorlockSerial") @set:PropertyName("doorlockSerial")
		var serial: String = ""
		@get:PropertyName("action") @set:PropertyName("action")
		var action: String = ""
		@get:PropertyName("ownerName") @set:PropertyName("ownerName")
		var ownerName: String = ""
		@get:PropertyName("ownedBy") @set:PropertyName("ownedBy")
		var owner: String = ""
		@get:PropertyName("createdBy") @set:PropertyName("createdBy")
		var actor: String = ""
		@get:PropertyName("creatorName") @set:PropertyName("creatorName")
		var actorName: String = ""
		/**
		 * Defaults to the time the object was built. Firestore overwrites it when eventedAt is
		 * present.
		 */
		@get:PropertyName("eventedAt") @set:PropertyName("eventedAt")
		var eventTime: Date = Date()
		/**
		 * Never null: it starts as an empty HistoryContext whose fields are all null.
		 */
		@get:PropertyName("context") @set:PropertyName("context")
		var historyContext: HistoryContext = HistoryContext()

    /**
     * Labels serial as name and prints eventTime with Date.toString, which uses the default time
     * zone.
     */
    override fun toString(): String {
        return String.format(
            javaClass.simpleName
                    + " : id ="
                    + " " + id
                    + ", action = " + action
                    + ", name = " + serial
                    + ", createTime = " + eventTime.toString()
        )
    }

    /**
     * Action names are lowercase strings joined by underscores. Const values are inlined at
     * compile time, so renaming a constant leaves the text unchanged. Editing a literal changes it
     * everywhere it is used, but only after recompiling.
     */
    companion object {
        /**
         * This peer entry sits with the settings group. The other peer entries come after the
         * family key group.
         */
        const val PEER_FAMILY_KEY_DELETED =                 "peer_familykey_deleted"
        const val SETTING_AUTO_LOCK_ENABLED =               "setting_autolock_enabled"
        const val SETTING_AUTO_LOCK_DISABLED =              "setting_autolock_disabled"
        const val SETTING_AUTO_LOCK_CHANGED =               "setting_autolock_changed"

        const val FAMILY_KEY_OPENED =                       "familykey_opened"

        /**
         * The one-time and period variants share the otp_ prefix.
         */
        const val OTP_ONETIME_CREATED =                     "otp_onetime_created"
        const val OTP_PERIOD_CREATED =                      "otp_period_created"

        /**
         * Each toggle comes as an enabled and disabled pair. The uc entries also have created and
         * deleted, while pc and the otp length and start have only changed.
         */
        const val SETTING_PROTECTION_ENABLED =              "setting_protection_enabled"
        const val SETTING_PROTECTION_DISABLED =             "setting_protection_disabled"
        const val SETTING_UC_ENABLED =                      "setting_uc_enabled"
        const val SETTING_UC_DISABLED =                     "setting_uc_disabled"
        const val SETTING_UC_CREATED =                      "setting_uc_created"
        const val SETTING_UC_DELETED =                      "setting_uc_deleted"
        const val SETTING_MUTE_ENABLED =                    "setting_mute_enabled"
        const val SETTING_MUTE_DISABLED =                   "setting_mute_disabled"
        const val SETTING_PC_CHANGED =                      "setting_pc_changed"
        const val SETTING_OTP_LEN_CHANGED =                 "setting_otplen_changed"
        const val SETTING_OTP_START_CHANGED =               "setting_otpstart_changed"

        const val CARD_KEY_DELETED =                        "cardkey_deleted"

        /**
         * Family key events. The three delivery events share the familykey_delivery_ prefix.
         */
        const val FAMILY_KEY_CREATED =                      "familykey_created"
        const val FAMILY_KEY_REMOVED =                      "familykey_removed"
        const val FAMILY_KEY_USER_RENAMED =                 "familykey_user_renamed"
        const val FAMILY_KEY_USER_DELETED =                 "familykey_user_deleted"
        const val FAMILY_KEY_DELIVERY_CANCELED =            "familykey_delivery_canceled"
        const val FAMILY_KEY_DELIVERY_CREATED =             "familykey_delivery_created"
        const val FAMILY_KEY_DELIVERY_EXPIRED =             "familykey_delivery_expired"
        const val FAMILY_KEY_DELETED =                      "familykey_deleted"
        const val FAMILY_KEY_DELIVERED =                    "familykey_delivered"
        const val FAMILY_KEY_DISABLED =                     "familykey_disabled"

        const val PEER_FAMILY_KEY_REMOVED =                 "peer_familykey_removed"
        const val PEER_GUEST_KEY_DELETED =                  "peer_guestkey_deleted"

        const val GUEST_KEY_OPENED =                        "guestkey_opened"
        const val GUEST_KEY_EXPIRED =                       "guestkey_expired"
        /**
         * Three advance notices, at 7, 3 and 1 days, each with its own value.
         */
        const val GUEST_KEY_EXPIRE_IN_7_DAYS =              "guestkey_expire_in_7days"
        const val GUEST_KEY_EXPIRE_IN_3_DAYS =              "guestkey_expire_in_3days"
        const val GUEST_KEY_EXPIRE_IN_1_DAY =               "guestkey_expire_in_1day"
        const val GUEST_KEY_DELIVERY_CANCELED =             "guestkey_delivery_canceled"
        /**
         * Reissue has requested, accepted and rejected outcomes.
         */
        const val GUEST_KEY_REISSUE_ACCEPTED =              "guestkey_reissue_accepted"
        const val GUEST_KEY_REISSUE_REJECTED =              "guestkey_reissue_rejected"
        const val GUEST_KEY_REISSUE_REQUESTED =             "guestkey_reissue_requested"
        const val GUEST_KEY_USER_RENAMED =                  "guestkey_user_renamed"
        const val GUEST_KEY_DELIVERY_CREATED =              "guestkey_delivery_created"
        const val GUEST_KEY_DELIVERY_EXPIRED =              "guestkey_delivery_expired"
        const val GUEST_KEY_DELETED =                       "guestkey_deleted"
        const val GUEST_KEY_DELIVERED =                     "guestkey_delivered"

    }
}
