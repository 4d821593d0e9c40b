/*
 * Shows a list of key history events as rows grouped under date subheader rows, using the
 * sectioned adapter library as the base class. The library decides where sections start by calling
 * onPlaceSubheaderBetweenItems, which compares the day of two neighbouring events. Binding a row
 * maps the event's action string to its text and picks a one-person or two-person layout. For a
 * cancelable delivery it also shows a cancel button. Profile images come from the FireStoreManager
 * profile cache, and a background fetch followed by a full redraw fills in any profile that is
 * missing. Subheaders show the section date and an arrow for the expanded state, and report taps
 * to OnItemClickListener.
 */
package kr.co.weltalor.home2.activity

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.zhukic.sectionedrecyclerview.SectionedRecyclerViewAdapter
import java.text.DateFormat
import java.text.SimpleDateFormat
import kr.co.weltalor.home2.entity.HistoryEvent
import kr.co.weltalor.home2.entity.Profile
import kr.co.weltalor.home2.firebase.DeliveryFunctions
import kr.co.weltalor.home2.firebase.FireStoreManager
import kr.co.weltalor.home2.launchAsync
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.DateFormatHelper
import kr.co.weltalor.home2.widget.KeyActionListener

/**
 * Adapter for the key history list: each row shows one HistoryEvent, and subheader rows group the
 * events that share a sectionFormat string. The overrides below only forward to the create and
 * bind methods of this class.
 */
class KeyHistorySectionAdapter(private val context: Context,
                               private var items: List<HistoryEvent>,
                               private val onItemClickListener: OnItemClickListener,
                               private val keyActionListener: KeyActionListener?) :
        SectionedRecyclerViewAdapter<RecyclerView.ViewHolder, RecyclerView.ViewHolder>() {
    /**
     * Used only for the subheader title text. Row times use timeFormat, and day grouping uses
     * sectionFormat.
     */
    private val dateFormat: DateFormat = DateFormatHelper.getDateFormat()
    private val timeFormat: DateFormat = DateFormatHelper.getTimeFormat()
    /**
     * Shared profile store: bindMemberViewHolder reads its profiles map by user id and calls
     * selectProfile for ids that map lacks.
     */
    private val profileRepository = FireStoreManager.getInstance()
    /**
     * Used only to compare days in onPlaceSubheaderBetweenItems, never shown on screen. Two events
     * on the same day format to the same YYYYMMDD string even when their times differ.
     */
    private val sectionFormat: SimpleDateFormat =
            DateFormatHelper.getFormat(DateFormatHelper.DatePattern.YYYYMMDD)

    /**
     * viewType is ignored, so every event row uses the same layout.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createMemberViewHolder(parent, viewType)
    }

    /**
     * The cast holds because onCreateItemViewHolder only ever creates MemberViewHolder. The
     * position is used as an index into items.
     */
    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindMemberViewHolder(holder as MemberViewHolder, position)
    }

    override fun onCreateSubheaderViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createSubheaderViewHolder(parent, viewType)
    }

    override fun onBindSubheaderViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        bindSubheaderViewHolder(holder as SubheaderViewHolder, position)
    }

    /**
     * Counts events only. Subheader rows are not part of items.
     */
    override fun getItemSize(): Int = items.size

    /**
     * A subheader goes between two events when their YYYYMMDD strings differ, for example an
     * evening event followed by a next-morning event. Events that share a day produce no subheader
     * between them. Because only neighbours are compared, each day forms a single section only
     * when items is ordered by eventTime.
     */
    override fun onPlaceSubheaderBetweenItems(position: Int): Boolean {
        val curDate = sectionFormat.format(items[position].eventTime)
        // Reads position + 1, so this relies on being called only for positions that have a
        // following event.
        val nextDate = sectionFormat.format(items[position + 1].eventTime)
        return curDate.compareTo(nextDate) != 0
    }

    /**
     * Inflates with attachToRoot false so the RecyclerView can attach the view itself. A null
     * parent also yields a null context for LayoutInflater.from.
     */
    fun createMemberViewHolder(parent: ViewGroup?, viewType: Int): MemberViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_history_date_member, parent, false)
        return MemberViewHolder(view)
    }

    fun createSubheaderViewHolder(parent: ViewGroup?, viewType: Int): SubheaderViewHolder {
        val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_history_date, parent, false)
        return SubheaderViewHolder(view)
    }

    /**
     * Fills one recycled row. The when block sets the texts and two flags, the flags then set
     * visibility, and the profile images are loaded last, with a background fetch when a profile
     * is not cached.
     */
    fun bindMemberViewHolder(holder: MemberViewHolder, position: Int) {
        val item = items[position]
        // Stays true for actions that involve only the owner. Branches that also show an actor set
        // it to false, which switches the row to the two-image send layout.
        var isSingle = true
        // Only the two delivery_created branches can set this, and only when the delivery is still
        // cancelable.
        var showAction = false

        // An action with no matching branch sets no text. isSingle and showAction then keep their
        // defaults, so such a row uses the one-person layout with no button.
        when (item.action) {
            "familykey_created" -> {
                holder.typeText.text = context.getString(R.string.history_family_key_created)
                holder.timeText.text = timeFormat.format(item.eventTime)
                // history_by_name formats the owner's name as the person who did the action.
                // Branches that name a receiver use history_to_name instead.
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_autolock_changed" -> {
                // The historyContext from and to values fill the two format arguments, the old and
                // new setting.
                holder.typeText.text = context.getString(R.string.history_setting_auto_lock_changed, item.historyContext.from, item.historyContext.to)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "familykey_user_deleted" -> {
                holder.typeText.text = context.getString(R.string.history_family_key_user_deleted)    // 가족열쇠 삭제
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "familykey_deleted" -> {
                holder.typeText.text = context.getString(R.string.history_family_key_deleted)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_protection_enabled" -> {
                holder.typeText.text = context.getString(R.string.history_setting_protection_enabled)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_autolock_enabled" -> {
                holder.typeText.text = context.getString(R.string.history_setting_auto_lock_enabled)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_protection_disabled" -> {
                holder.typeText.text = context.getString(R.string.history_setting_protection_disabled)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_uc_deleted" -> {
                holder.typeText.text = context.getString(R.string.history_setting_uc_deleted)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_uc_created" -> {
                holder.typeText.text = context.getString(R.string.history_setting_uc_created)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "familykey_delivery_canceled" -> {
                holder.typeText.text = context.getString(R.string.history_family_key_delivery_canceled)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
                // fromUserName is set only in two-person branches. In one-person rows it is made
                // INVISIBLE, so any text left there by an earlier binding is not shown.
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                isSingle = false
            }
            "guestkey_delivery_canceled" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_delivery_canceled)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                isSingle = false
            }
            "cardkey_deleted" -> {
                holder.typeText.text = context.getString(R.string.history_card_key_deleted)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "familykey_delivery_expired" -> {
                holder.typeText.text = context.getString(R.string.history_family_key_delivery_expired)
                holder.timeText.text = timeFormat.format(item.eventTime)
                // For this event the owner is labelled with history_to_name, as the receiver, and
                // the actor is labelled with history_from_name.
                holder.toUserName.text = context.getString(R.string.history_to_name, item.ownerName)
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                isSingle = false
            }
            "guestkey_reissue_accepted" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_reissue_accepted)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_to_name, item.ownerName)
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                isSingle = false
            }
            "guestkey_deleted" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_deleted)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "familykey_user_renamed" -> {
                holder.typeText.text = context.getString(R.string.history_user_renamed, item.historyContext.from, item.historyContext.to)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "guestkey_expired" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_expired)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_mute_disabled" -> {
                holder.typeText.text = context.getString(R.string.history_setting_mute_disabled)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "peer_guestkey_deleted" -> {
                // Reuses the guest key deleted text, but unlike guestkey_deleted it shows both the
                // owner and the actor.
                holder.typeText.text = context.getString(R.string.history_guest_key_deleted)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_to_name, item.ownerName)
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                isSingle = false
            }
            "familykey_delivered" -> {
                holder.typeText.text = context.getString(R.string.history_family_key_delivered)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                isSingle = false
            }
            "guestkey_reissue_rejected" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_reissue_rejected)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_to_name, item.ownerName)
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                isSingle = false
            }
            "guestkey_expire_in_1day" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_expire_in_1_day)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "guestkey_delivery_created" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_delivery_created)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_to_name, item.ownerName)
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                // Whether the delivery can be cancelled is asked again at every bind, keyed by
                // item.id. When it returns false, the button stays hidden.
                if (DeliveryFunctions.isCancelable(item.id)) {
                    showAction = true
                    // The generic cancel string takes the key type name as its argument, here the
                    // guest key name. The family key branch passes the family key name.
                    holder.actionButton.text = context.getString(R.string.history_key_cancel, context.getString(R.string.guest_key))
                    // A new listener replaces the one from any earlier binding of this recycled
                    // holder. The true argument marks a guest key, and the family key branch
                    // passes false.
                    holder.actionButton.setOnClickListener {
                        keyActionListener?.onKeyAction(item.id, true, item.ownerName)
                    }
                }
                isSingle = false
            }
            "guestkey_reissue_requested" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_reissue_requested)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_mute_enabled" -> {     // 묵음모드 적용
                holder.typeText.text = context.getString(R.string.history_setting_mute_enabled)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "guestkey_expire_in_7days" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_expire_in_7_days)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "guestkey_opened" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_open)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "otp_period_created" -> {
                holder.typeText.text = context.getString(R.string.history_otp_period_created, item.historyContext.from, item.historyContext.to)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_uc_enabled" -> {
                holder.typeText.text = context.getString(R.string.history_setting_uc_enabled)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "otp_onetime_created" -> {
                holder.typeText.text = context.getString(R.string.history_otp_onetime_created)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_pc_changed" -> {
                holder.typeText.text = context.getString(R.string.history_setting_pc_changed, item.historyContext.from, item.historyContext.to)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "familykey_opened" -> {
                holder.typeText.text = context.getString(R.string.history_family_key_open)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "guestkey_delivered" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_delivered)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                isSingle = false
            }
            "familykey_removed" -> {
                // Shows the same text as familykey_deleted.
                holder.typeText.text = context.getString(R.string.history_family_key_deleted)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_otpstart_changed" -> {
                holder.typeText.text = context.getString(R.string.history_setting_otp_start_changed, item.historyContext.from, item.historyContext.to)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "familykey_delivery_created" -> {
                holder.typeText.text = context.getString(R.string.history_family_key_delivery_created)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_to_name, item.ownerName)
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                // Same cancel logic as the guest key delivery branch, with the family key name and
                // false passed to onKeyAction.
                if (DeliveryFunctions.isCancelable(item.id)) {
                    showAction = true
                    holder.actionButton.text = context.getString(R.string.history_key_cancel, context.getString(R.string.family_key))
                    holder.actionButton.setOnClickListener {
                        keyActionListener?.onKeyAction(item.id, false, item.ownerName)
                    }
                }
                isSingle = false
            }
            "setting_otplen_changed" -> {
                holder.typeText.text = context.getString(R.string.history_setting_otp_len_changed, item.historyContext.from, item.historyContext.to)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "guestkey_delivery_expired" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_delivery_expired)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_to_name, item.ownerName)
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                isSingle = false
            }
            "peer_familykey_deleted", "peer_familykey_removed" -> {
                holder.typeText.text = context.getString(R.string.history_family_key_deleted)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_to_name, item.ownerName)
                holder.fromUserName.text = context.getString(R.string.history_from_name, item.actorName)
                isSingle = false
            }
            "setting_uc_disabled" -> {
                holder.typeText.text = context.getString(R.string.history_setting_uc_diabled)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "setting_autolock_disabled" -> {
                holder.typeText.text = context.getString(R.string.history_setting_auto_lock_disabled)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "guestkey_user_renamed" -> {
                holder.typeText.text = context.getString(R.string.history_user_renamed, item.historyContext.from, item.historyContext.to)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
            "guestkey_expire_in_3days" -> {
                holder.typeText.text = context.getString(R.string.history_guest_key_expire_in_3_days)
                holder.timeText.text = timeFormat.format(item.eventTime)
                holder.toUserName.text = context.getString(R.string.history_by_name, item.ownerName)
            }
        }

        // INVISIBLE keeps the hidden views' space, so one-person and two-person rows keep the same
        // layout size. Both sides are set every time because the holder may last have shown the
        // other kind of row.
        if (isSingle) {
            holder.profileImage.visibility = View.VISIBLE
            holder.fromUserName.visibility = View.INVISIBLE
            holder.keySendLayout.visibility = View.INVISIBLE
        } else {
            holder.profileImage.visibility = View.INVISIBLE
            holder.fromUserName.visibility = View.VISIBLE
            holder.keySendLayout.visibility = View.VISIBLE
        }

        // GONE removes the button's space entirely. Hiding it also makes any listener left from an
        // earlier binding unreachable.
        if (showAction) {
            holder.actionButton.visibility = View.VISIBLE
        } else {
            holder.actionButton.visibility = View.GONE
        }

        // Set when the actor's profile is missing from the cache, so the background fetch knows
        // whether it must also load the actor.
        var fromUserProfileFetchNeeded = false
        // The owner's image goes into profileImage for one-person rows and into toUserImage for
        // two-person rows.
        var targetImage = holder.profileImage
        // item.owner is looked up in the cache only. A cache miss does not fetch here; it is
        // handled by the launchAsync block below.
        val toUserProfile: Profile? = profileRepository.profiles[item.owner]
        if (!isSingle) {
            targetImage = holder.toUserImage
            // The actor is needed only in two-person rows. One-person rows never look up or fetch
            // item.actor.
            val fromUserProfile: Profile? = profileRepository.profiles[item.actor]
            if (fromUserProfile != null) {
                holder.fromUserImage.setImageURI(fromUserProfile.imageUri)
            } else {
                // An empty URI clears any image left from an earlier binding of this recycled
                // holder while the profile is still loading.
                holder.fromUserImage.setImageURI("")
                fromUserProfileFetchNeeded = true
            }
        }

        // The owner's image is set from the cached profile when present. A fetch is started for
        // whichever of the two profiles is missing.
        if (toUserProfile != null) {
            targetImage.setImageURI(toUserProfile.imageUri)
        } else {
            targetImage.setImageURI("")
        }
        if (toUserProfile == null || fromUserProfileFetchNeeded) {
            // Load the missing profiles, then redraw the list when one was found (a profile that
            // does not exist would otherwise be fetched again on every redraw)
            launchAsync {
                // True only when the owner was missing and selectProfile returned a profile. If
                // the owner was already cached, no fetch runs for it.
                var found = toUserProfile == null && profileRepository.selectProfile(item.owner) != null
                if (fromUserProfileFetchNeeded) {
                    // The selectProfile call comes before || found, so the actor is still fetched
                    // when found is already true. With the operands swapped, short-circuiting
                    // would skip the actor fetch whenever the owner fetch succeeded.
                    found = profileRepository.selectProfile(item.actor) != null || found
                }
                // The redraw rebinds every row, and each row then reads profileRepository.profiles
                // again. This shows the new image only if selectProfile leaves the loaded profile
                // in that map. When neither fetch finds a profile, nothing redraws, and the fetch
                // runs again only when the row is next bound.
                if (found) notifyDataSetChanged()
            }
        }
    }

    /**
     * The position is used as an index into items. That event's day, formatted with dateFormat,
     * becomes the section title.
     */
    fun bindSubheaderViewHolder(subheaderHolder: SubheaderViewHolder, position: Int) {
        val item = items[position]
        subheaderHolder.dateText.text = dateFormat.format(item.eventTime)
        // The arrow drawable is picked from isSectionExpanded(getSectionIndex(...)) on the holder's
        // current adapter position: arrow_up when it returns true, arrow_down otherwise.
        subheaderHolder.arrowView.setBackgroundResource(if (isSectionExpanded(getSectionIndex(subheaderHolder.adapterPosition))) R.drawable.arrow_up else R.drawable.arrow_down)
        // adapterPosition is read when the click happens, not at bind time, so it reflects rows
        // moved since binding. The listener only reports the position; the implementer of
        // OnItemClickListener does the actual expanding or collapsing.
        subheaderHolder.memberLayout.setOnClickListener{onItemClickListener.onToggleSection(subheaderHolder.adapterPosition)}
    }

    /**
     * Implemented by the owner of the adapter. It receives the subheader's adapter position and is
     * expected to toggle that section.
     */
    interface OnItemClickListener {
        fun onToggleSection(position: Int)
    }

    /**
     * Looks up each view once when the holder is created, from the item_history_date_member
     * layout. bindMemberViewHolder then only sets the texts, images, visibility and listeners.
     */
    class MemberViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val profileImage: SimpleDraweeView = view.findViewById(R.id.imageview_user_picture)
        val keySendLayout: View = view.findViewById(R.id.layout_keysend)
        /**
         * toUserImage and fromUserImage live inside keySendLayout and are seen only when that
         * layout is visible, which is in two-person rows.
         */
        val toUserImage: SimpleDraweeView = view.findViewById(R.id.imageview_to_user)
        val fromUserImage: SimpleDraweeView = view.findViewById(R.id.imageview_from_user)
        val typeText: TextView = view.findViewById(R.id.text_history_type)
        val toUserName: TextView = view.findViewById(R.id.text_to_user_name)
        val fromUserName: TextView = view.findViewById(R.id.text_from_user_name)
        val timeText: TextView = view.findViewById(R.id.text_history_time)
        /**
         * Although it is typed as a TextView, it acts as the cancel button. Its visibility and
         * click listener are set on every bind.
         */
        val actionButton: TextView = view.findViewById(R.id.button_request)
    }

    /**
     * Holds the views of the item_history_date layout. memberLayout is the whole tap target for
     * toggling a section.
     */
    class SubheaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val memberLayout: ConstraintLayout = view.findViewById(R.id.layout_member)
        val dateText: TextView = view.findViewById(R.id.text_date)
        val arrowView: View = view.findViewById(R.id.view_arrow)
    }
}
