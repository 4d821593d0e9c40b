/*
 * Shows a non-cancelable paged dialog with one page per KeyGrant, built by MobileKeyPagerAdapter,
 * and left and right buttons that step the ViewPager one page at a time. Pages report back through
 * innerListener, which forwards confirm or cancel to the caller's PopUpListener and then closes
 * the dialog. showMobileKey wraps a single DoorKey in a KeyGrant so the same pager can show it.
 * After each step, updateButtons recomputes which arrows are visible.
 */
package kr.co.weltalor.home2.widget

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.activity.MobileKeyPagerAdapter
import kr.co.weltalor.home2.entity.DoorKey
import kr.co.weltalor.home2.firebase.DeliveryPayload
import kr.co.weltalor.home2.firebase.KeyGrant
import kr.co.weltalor.home2.oval.R

/**
 * The key list and listener come through the constructor. The framework re-creates the dialog
 * without them, and such a dialog closes.
 */
class MobileKeyDialog(private val mobileKeys: List<KeyGrant> = emptyList(), val popUpListener: PopUpListener? = null) : DialogFragment() {
    companion object {
        fun showMobileKeys(fragmentManager: FragmentManager, mobileKeys: List<KeyGrant>, listener: PopUpListener?) {
            // An empty list opens no dialog at all, so the caller's listener is never called.
            if (mobileKeys.any()) {
                MobileKeyDialog(mobileKeys, listener).show(fragmentManager, "dialog")
            }
        }

        fun showMobileKey(fragmentManager: FragmentManager, mobileKey: DoorKey, listener: PopUpListener?) {
            // Builds a one-item list from the DoorKey: its creator name as the sender, its door
            // lock name through a DeliveryPayload, and status "delete". keyType!! throws if the
            // DoorKey has no key type.
            val fakeMobileKey = KeyGrant()
            fakeMobileKey.senderName = mobileKey.creatorName
            fakeMobileKey.type = mobileKey.keyType!!
            val payload = DeliveryPayload()
            payload.doorLockName = mobileKey.doorLockName
            fakeMobileKey.setPayload(payload)
            fakeMobileKey.status = "delete"
            val mobileKeys = arrayOf(fakeMobileKey).asList()
            MobileKeyDialog(mobileKeys, listener).show(fragmentManager, "dialog")
        }

    }

    lateinit var viewPager: ViewPager

    lateinit var buttonLeft: ConstraintLayout

    lateinit var buttonRight: ConstraintLayout

    /**
     * The caller's listener runs before dismiss. With a null popUpListener, confirm and cancel
     * only close the dialog.
     */
    private val innerListener = object: PopUpListener {
        override fun onConfirm() {
            popUpListener?.onConfirm()
            dismiss()
        }

        override fun onCancel() {
            popUpListener?.onCancel()
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.custom_mobilekey_dialog, container, false) as ViewGroup
        dialog!!.window!!.setBackgroundDrawableResource(R.color.color_trans)
        setCancelable(false)
        // A re-created instance has the empty default list and closes here.
        // dismissAllowingStateLoss does not throw if state was already saved. The rest of
        // onCreateView still runs on the empty list.
        if (mobileKeys.isEmpty()) dismissAllowingStateLoss()

        viewPager = rootView.findViewById(ResourceIds.ViewIds.viewpager)
        viewPager.adapter = MobileKeyPagerAdapter(childFragmentManager, mobileKeys, innerListener)

        buttonLeft = rootView.findViewById(ResourceIds.ViewIds.button_left)
        // A step is followed by updateButtons, so the hidden arrow at either end stops further
        // steps past the first or last page.
        buttonLeft.setOnClickListener {
            viewPager.setCurrentItem(viewPager.currentItem - 1, true)
            updateButtons()
        }

        buttonRight = rootView.findViewById(ResourceIds.ViewIds.button_right)
        buttonRight.setOnClickListener {
            viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            updateButtons()
        }

        updateButtons()
        return rootView
    }

    /**
     * With 3 keys, page 0 hides the left arrow and page 2 hides the right one. With a single key,
     * both arrows are hidden.
     */
    fun updateButtons() {
        buttonLeft.visibility = if (viewPager.currentItem == 0) View.INVISIBLE else View.VISIBLE
        buttonRight.visibility = if (viewPager.currentItem == mobileKeys.count() - 1) View.INVISIBLE else View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
