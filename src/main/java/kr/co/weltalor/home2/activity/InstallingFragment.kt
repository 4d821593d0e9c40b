/*
 * Shows install progress on a gauge: onCreateView finds the gauge, and the host then calls
 * setProgress with each new value.
 */
package kr.co.weltalor.home2.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.github.anastr.speedviewlib.RaySpeedometer
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.oval.R

@SuppressLint("ValidFragment")
class InstallingFragment : Fragment() {

    private lateinit var speedometer: RaySpeedometer

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_install_installing, container, false) as ViewGroup
        speedometer = view.findViewById(ViewIds.view_install_installing)

        return view
    }

    /**
     * onCreateView must have run first, or the lateinit speedometer throws. The needle animates to
     * the value over 800 ms; for example, 40 becomes 40f.
     */
    fun setProgress(progress: Int) {
        speedometer.speedTo(progress.toFloat(), 800)
    }
}
