/*
 * Builds a popup page about a mobile key from four strings (status, nickname, door lock name and
 * key type) and sends its button taps to a PopUpListener. The secondary constructor writes the
 * strings into the arguments bundle and keeps the listener in a field. onCreateView reads the
 * strings back through the getters and fills the three fixed labels. It then picks the title,
 * message, label text and cancel button from the status string. Only "delete" and "reissue" show
 * the cancel button. A null or unknown status leaves the layout as inflated apart from those three
 * labels.
 */
package kr.co.weltalor.home2.activity

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.oval.R
import kr.co.weltalor.home2.widget.PopUpListener

/**
 * The texts are kept in the arguments, so the fragment the framework re-creates shows them too; the
 * listener is not, and a re-created page's buttons report to none.
 */
class MobileKeyPopupFragment() : Fragment() {
    /**
     * Set only by the secondary constructor, so it stays null when the no-argument constructor is
     * used. Every call through it is null-safe, so taps then do nothing.
     */
    var onPopUpListener: PopUpListener? = null
    constructor(status: String, nickName: String?, doorlockName: String?, type : String, onPopUpListener: PopUpListener) : this() {
        // These keys must match the getters below. nickName and doorlockName may be null and are
        // stored as null.
        arguments = Bundle().apply { putString("status", status); putString("nickName", nickName); putString("doorlockName", doorlockName); putString("type", type) }
        this.onPopUpListener = onPopUpListener
    }
    /**
     * Each getter reads the bundle on every access and yields null when no arguments were set.
     */
    private val status get() = arguments?.getString("status")
    private val nickName get() = arguments?.getString("nickName")
    private val doorlockName get() = arguments?.getString("doorlockName")
    private val type get() = arguments?.getString("type")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.item_mobilekey_request, container, false) as ViewGroup

        // This changes the background of the host activity's whole window, not only this page. It
        // is skipped when there is no activity.
        activity?.getWindow()?.setBackgroundDrawableResource(R.color.color_trans)

        view.findViewById<TextView>(ViewIds.text_nick_name).text = nickName
        view.findViewById<TextView>(ViewIds.text_doorlock_name).text = doorlockName
        view.findViewById<TextView>(ViewIds.text_mobilekey_tpye).text = type

        // The positive button reports onConfirm whatever the status is.
        view.findViewById<TextView>(ViewIds.button_possitive).setOnClickListener {
            onPopUpListener?.onConfirm()
        }

        // Matching uses exact strings; for example "Usable" falls to the empty else branch.
        when (status) {
            // 정상 수령(사용 가능) 상태
            "usable" -> {
                view.findViewById<TextView>(ViewIds.text_title).text = getString(R.string.popup_mobile_key_receive_title)
                view.findViewById<TextView>(ViewIds.nick_name).text = getString(R.string.popup_mobile_key_inviter)
                // "usable" is the only status that hides the message text.
                view.findViewById<TextView>(ViewIds.text_message).visibility = View.GONE
            }
            // 만료된 상태
            "expired" -> {
                view.findViewById<TextView>(ViewIds.text_title).text = getString(R.string.popup_mobile_key_expired_title)
                view.findViewById<TextView>(ViewIds.text_message).text = getString(R.string.popup_mobile_key_expired_message)
            }
            // 모바일 키를 발송한 사람이 만료된 경우
            "sender_expired" -> {
                view.findViewById<TextView>(ViewIds.text_title).text = getString(R.string.popup_mobile_key_expired_title)
                view.findViewById<TextView>(ViewIds.text_message).text = getString(R.string.popup_mobile_key_expired_message)
                // The title and message are the same as for "expired"; only the nick_name label
                // differs.
                view.findViewById<TextView>(ViewIds.nick_name).text = getString(R.string.popup_mobile_key_user)
            }
            // 모바일 키 삭제
            "delete" -> {
                view.findViewById<TextView>(ViewIds.nick_name).text = getString(R.string.popup_mobile_key_user)

                view.findViewById<TextView>(ViewIds.text_title).text = getString(R.string.popup_mobile_key_delete_title)
                view.findViewById<TextView>(ViewIds.text_message).text = getString(R.string.popup_mobile_key_delete_message)

                // The cancel button is made visible and wired only in this branch and in
                // "reissue".
                view.findViewById<TextView>(ViewIds.button_cancle).run {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        onPopUpListener?.onCancel()
                    }
                }
            }
            // 모바일 키 재발급
            "reissue" -> {
                view.findViewById<TextView>(ViewIds.nick_name).text = getString(R.string.popup_mobile_key_user)

                // The reissue branch takes its title and message from the guest-key strings.
                view.findViewById<TextView>(ViewIds.text_title).text = getString(R.string.popup_guest_key_reissue_title)
                view.findViewById<TextView>(ViewIds.text_message).text = getString(R.string.popup_guest_key_reissue_message)

                view.findViewById<TextView>(ViewIds.button_cancle).run {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        onPopUpListener?.onCancel()
                    }
                }
            }
            else -> {
            }
        }

        return view
    }

    /**
     * Only delegates to super.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
