/*
 * Shows the final install step with the chosen name, and the finish button ends the hosting
 * install activity with a success result.
 */
package kr.co.weltalor.home2.activity

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.oval.R

/** The name is kept in the arguments, so the fragment the framework re-creates shows it too. */
class InstallFinishFragment() : Fragment() {
    constructor(ovalName: String) : this() { arguments = Bundle().apply { putString("name", ovalName) } }
    private val ovalName get() = arguments?.getString("name")

    /**
     * The cast is a safe one, so under any host other than InstallActivity the click does nothing.
     * The result is set before finish so that the activity that started this one receives
     * RESULT_OK.
     */
    private val finishClickListener = View.OnClickListener { v ->
        when(v.id) {
            R.id.button_install_finish -> {
                val activity = activity as? InstallActivity
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_install_finish, container, false) as ViewGroup
        val finishButton: Button = view.findViewById(ViewIds.button_install_finish)
        finishButton.setOnClickListener(finishClickListener)

        val textName: TextView = view.findViewById(ViewIds.text_install_oval_name)
        // With no "name" argument this is null, which a TextView shows as empty text.
        textName.text = ovalName

        return view
    }
}
