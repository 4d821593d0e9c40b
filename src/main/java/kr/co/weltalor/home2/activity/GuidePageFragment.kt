/*
 * Shows one of three guide pages: onCreateView inflates a layout that holds all three, finds each
 * page's container, and then updatePage sets their visibility from the page number stored in the
 * arguments.
 */
package kr.co.weltalor.home2.activity

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.oval.R

/**
 * The page number decides which of the three guide layouts this fragment shows. It is kept in the
 * arguments, so the fragment the framework re-creates shows the same page.
 */
class GuidePageFragment() : Fragment() {
    constructor(page: Int) : this() { arguments = Bundle().apply { putInt("page", page) } }
    /**
     * Read from the arguments on each access, with 0 when the fragment was built with the empty
     * constructor.
     */
    private val page get() = arguments?.getInt("page") ?: 0
    private lateinit var pageFirst: ConstraintLayout
    private lateinit var pageSecond: ConstraintLayout
    private lateinit var pageThird: ConstraintLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_install_guide_view_pager, container, false) as ViewGroup
        pageFirst = view.findViewById(ViewIds.layout_guide_01)
        pageSecond = view.findViewById(ViewIds.layout_guide_02)
        pageThird = view.findViewById(ViewIds.layout_guide_03)

        updatePage(page)
        return view
    }

    private fun updatePage(page: Int) {
        // Only 2 and 3 change anything. For 1, 0 or any other number, the visibilities stay as the
        // inflated layout sets them. For page 3, the first and second containers become GONE and
        // the third VISIBLE.
        when(page) {
            2 -> {
                pageFirst.visibility = View.GONE
                pageSecond.visibility = View.VISIBLE
                pageThird.visibility = View.GONE
            }
            3 -> {
                pageFirst.visibility = View.GONE
                pageSecond.visibility = View.GONE
                pageThird.visibility = View.VISIBLE
            }
        }
    }

}
