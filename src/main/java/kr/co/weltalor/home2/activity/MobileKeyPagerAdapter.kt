/*
 * Turns a list of KeyGrant entries into view pager pages, one MobileKeyPopupFragment per grant in
 * list order. Each page is built from its grant's status, sender name, door lock name and type,
 * and every page shares the one PopUpListener.
 */
package kr.co.weltalor.home2.activity

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import kr.co.weltalor.home2.firebase.KeyGrant
import kr.co.weltalor.home2.widget.PopUpListener

class MobileKeyPagerAdapter(fm: FragmentManager,
                            private val mobileKeys: List<KeyGrant>,
                            private val onPopUpListener: PopUpListener) : FragmentStatePagerAdapter(fm) {
    /**
     * Built once during construction, so later changes to mobileKeys do not change the page count
     * or content.
     */
    private val pages: List<MobileKeyPopupFragment> = buildPages()

    override fun getItem(position: Int): Fragment = pages[position]

    override fun getCount(): Int = pages.size

    private fun buildPages(): List<MobileKeyPopupFragment> {
        val list = mutableListOf<MobileKeyPopupFragment>()

        for (mobileKey in mobileKeys) {
            list.add(MobileKeyPopupFragment(mobileKey.status,
                mobileKey.senderName,
                mobileKey.getPayload()?.doorLockName,
                mobileKey.type,
                onPopUpListener))
        }

        return list
    }
}
