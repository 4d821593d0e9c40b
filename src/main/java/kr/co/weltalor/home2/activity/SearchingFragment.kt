/*
 * Shows an animated gauge while a door lock search runs, with an optional retry button and
 * message. The query, the retry flag and the message resource are stored only in the arguments
 * bundle, and the properties read them from it each time. The host activity depends on the query:
 * a query containing "Extra_Setting" means SettingActivity, and any other query means
 * InstallActivity. Pressing retry hands the search back to that activity, swaps the message, hides
 * the button and starts the gauge.
 */
package kr.co.weltalor.home2.activity

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView

import com.github.anastr.speedviewlib.RaySpeedometer

import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.oval.R

/** The query and the retry are kept in the arguments, so the fragment the framework re-creates keeps them. */
internal class SearchingFragment() : Fragment() {
    constructor(query: String?, showRetry: Boolean = false, retryMessageRes: Int? = null) : this() {
        arguments = Bundle().apply { putString("query", query); putBoolean("showRetry", showRetry); retryMessageRes?.let { putInt("retryMessageRes", it) } }
    }
    val query get() = arguments?.getString("query")
    /**
     * Without arguments, the retry button is not shown.
     */
    private val showRetry get() = arguments?.getBoolean("showRetry") ?: false
    /**
     * The containsKey check returns null when no message was stored, instead of the 0 that
     * Bundle.getInt would give.
     */
    private val retryMessageRes get() = arguments?.takeIf { it.containsKey("retryMessageRes") }?.getInt("retryMessageRes")
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var viewSearch: RaySpeedometer

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_install_searching, container, false) as ViewGroup
        rootLayout = rootView.findViewById(ResourceIds.ViewIds.layout_install_searching)

        viewSearch = rootView.findViewById(ResourceIds.ViewIds.view_install_searching)
        val searchAnimation = AnimationUtils.loadAnimation(activity, R.anim.searching)
        // With a linear interpolator, the searching animation advances at a constant rate instead
        // of easing in and out.
        val linearInterpolator = AnimationUtils.loadInterpolator(activity, android.R.anim.linear_interpolator)
        searchAnimation.interpolator = linearInterpolator
        viewSearch.setAnimation(searchAnimation)

        if (showRetry) {
            // When no message resource was given, install_retry_info_1 is used.
            val realRes = retryMessageRes ?: R.string.install_retry_info_1
            val retry = rootView.findViewById<Button>(ResourceIds.ViewIds.button_search_retry)
            retry.visibility = Button.VISIBLE
            val info_1 = rootView.findViewById<TextView>(ResourceIds.ViewIds.text_install_info_1)
            info_1.text = getString(realRes)
            retry.setOnClickListener { v ->
                // Retry through the settings screen or restart the install search
                if (query?.contains("Extra_Setting") == true) {
                    val settingActivity = activity as SettingActivity
                    settingActivity.connectDoorLock()
                } else {
                    val installActivity = activity as InstallActivity
                    installActivity.showFragment("Fragment_Searching")
                }

                // After a retry, the message switches to install_info_3 and the button is hidden.
                val info_1 = rootView.findViewById<TextView>(ResourceIds.ViewIds.text_install_info_1)
                info_1.text = getString(R.string.install_info_3)
                v.visibility = Button.INVISIBLE

                // Both branches end with the same gauge call, so the gauge starts right away when
                // there is no retry, and only after the press when there is one.
                viewSearch.speedPercentTo(5, 100)
            }
        } else {
            val retry = rootView.findViewById<Button>(ResourceIds.ViewIds.button_search_retry)
            // Without a retry, the button stays hidden and the search display starts at once.
            retry.visibility = Button.INVISIBLE

            viewSearch.speedPercentTo(5, 100)
        }

        return rootView
    }
}
