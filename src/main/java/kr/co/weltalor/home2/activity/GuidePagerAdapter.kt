/*
 * Supplies a given list of guide page fragments to a pager, one page per entry: getItem returns
 * the list's own instance at that position, and getCount returns the list's size.
 */
package kr.co.weltalor.home2.activity

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import java.util.ArrayList

internal class GuidePagerAdapter(
    fm: FragmentManager,
    guidePage: List<GuidePageFragment>
) : FragmentStatePagerAdapter(fm) {

    private var pages: List<GuidePageFragment> = ArrayList()

    init {
        pages = guidePage
    }

    override fun getItem(position: Int): Fragment {
        return pages[position]
    }

    override fun getCount(): Int {
        return pages.size
    }
}
