/*
 * Runs the install guide step: a pager of three GuidePageFragment pages with a tooltip indicator,
 * left and right arrows, and a button that moves on to searching. onCreateView finds the views,
 * wires one click listener and a page listener, sets the button text and builds the pager. Swipes,
 * arrow clicks and pager setup all share currentPage, and updateNavigation redraws the arrows from
 * it each time.
 */
package kr.co.weltalor.home2.activity

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.view.ViewPager.OnPageChangeListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.oval.R
import me.huseyinozer.TooltipIndicator
import java.util.ArrayList

/**
 * A type of "Extra_Setting" means the host must be SettingActivity; any other value means
 * InstallActivity. The hard casts below throw ClassCastException on the wrong host. The type is kept
 * in the arguments, so the fragment the framework re-creates keeps it.
 */
class InstallGuideFragment() : Fragment() {
    constructor(type: String?) : this() { arguments = Bundle().apply { putString("type", type) } }
    val type get() = arguments?.getString("type")
    private lateinit var viewPager: ViewPager
    private lateinit var installButton: Button
    private lateinit var indicator: TooltipIndicator
    private lateinit var buttonLeft: ConstraintLayout
    private lateinit var buttonRight: ConstraintLayout

    private var guidePages: MutableList<GuidePageFragment> = ArrayList()
    /**
     * This is a field, not view state. When the view is rebuilt for the same fragment instance,
     * setupViewPager reopens the pager on the last page shown.
     */
    private var currentPage = 0

    private val pageListener: OnPageChangeListener = object : OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        // Keeps currentPage in step with swipes, so the arrow clicks below move from the page
        // actually on screen.
        override fun onPageSelected(position: Int) {
            currentPage = position
            updateNavigation(currentPage)
        }
    }

    private val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.button_install -> {
                // Kotlin's nullable equals treats a null type as unequal, so null takes the
                // InstallActivity branch.
                if(type.equals("Extra_Setting")) {
                    val activity = activity as SettingActivity
                    activity.replaceFragment(SearchingFragment(type), true, false)
                    activity.connectDoorLock()
                } else {
                    val activity = activity as InstallActivity
                    activity.showFragment("Fragment_Searching")
                }
            }
            R.id.button_left -> {
                // updateNavigation hides the left arrow on page 0 and the right arrow on the last
                // page. Since an INVISIBLE view gets no clicks, these steps stay within 0 to 2 for
                // three pages.
                currentPage -= 1
                viewPager.currentItem = currentPage
                updateNavigation(currentPage)
            }
            R.id.button_right -> {
                currentPage += 1
                viewPager.currentItem = currentPage
                updateNavigation(currentPage)
            }
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_install_guide, container, false) as ViewGroup

        guidePages = ArrayList<GuidePageFragment>()

        viewPager = view.findViewById(ViewIds.view_pager_guide)
        indicator = view.findViewById(ViewIds.indicator_install_guide)

        installButton = view.findViewById(ViewIds.button_install)
        buttonLeft = view.findViewById(ViewIds.button_left)
        buttonRight = view.findViewById(ViewIds.button_right)

        installButton.setOnClickListener(clickListener)
        buttonLeft.setOnClickListener(clickListener)
        buttonRight.setOnClickListener(clickListener)

        viewPager.addOnPageChangeListener(pageListener)
        // Both calls need the views found above. updateInstallButtonText uses installButton, and
        // setupViewPager uses the pager, the indicator and both arrows.
        updateInstallButtonText()
        setupViewPager()

        return view
    }

    private fun updateInstallButtonText() {
        // Any non-null type gets the connect text, not only "Extra_Setting". Only a null type
        // shows the install text.
        if(type != null) {
            installButton.text = getString(R.string.connect)
        } else {
            installButton.text = getString(R.string.install_button)
        }
    }

    private fun setupViewPager() {
        guidePages.clear()
        // Pages are numbered 1 to 3, the values GuidePageFragment switches on.
        for (i in 1..3) {
            guidePages.add(GuidePageFragment(i))
        }

        // The pages belong to this fragment, so they go and come back with it.
        viewPager.adapter = GuidePagerAdapter(childFragmentManager, guidePages)
        viewPager.currentItem = currentPage

        indicator.setupViewPager(viewPager)
        updateNavigation(currentPage)
    }

    private fun updateNavigation(currentPage: Int) {
        // Branches are tried in order. With three pages, page 0 shows only the right arrow, page 2
        // (size − 1) shows only the left, and page 1 falls through and shows both. A single page
        // hides both arrows before the index checks run.
        when {
            guidePages.size == 1 -> {
                buttonLeft.visibility = View.INVISIBLE
                buttonRight.visibility = View.INVISIBLE
            }
            currentPage <= 0 -> {
                buttonLeft.visibility = View.INVISIBLE
                buttonRight.visibility = View.VISIBLE
            }
            currentPage >= guidePages.size - 1 -> {
                buttonLeft.visibility = View.VISIBLE
                buttonRight.visibility = View.INVISIBLE
            }
            else -> {
                buttonLeft.visibility = View.VISIBLE
                buttonRight.visibility = View.VISIBLE

            }
        }
    }
}
