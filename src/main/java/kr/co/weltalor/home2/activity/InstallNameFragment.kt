/*
 * Asks for the door name during install. A text watcher copies every edit into doorName and
 * empties the hint. The next button either hands a non-blank name to InstallActivity and moves to
 * the guide step, or clears the field and shows a red error hint.
 */
package kr.co.weltalor.home2.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.oval.R

@SuppressLint("ValidFragment")
class InstallNameFragment : Fragment() {
    /**
     * Starts empty, so pressing next before typing takes the error branch.
     */
    private var doorName: String = ""

    private val nextButtonListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.button_install_next -> {
                // isBlank also rejects whitespace-only text such as "   ", which the branch below
                // then clears from the field.
                if (!doorName.isBlank()) {
                    // The cast is a hard one: any other host throws ClassCastException. The name
                    // is stored before the guide step is shown.
                    val activity = activity as InstallActivity
                    activity.setDoorName(doorName)
                    activity.showFragment("Fragment_Guide")
                } else {
                    val inputName = view!!.findViewById<EditText>(ViewIds.edit_install_oval_name)
                    val activity = activity as InstallActivity
                    // Cleared first: the watcher empties the hint on the change.
                    inputName.text.clear()
                    inputName.setHintTextColor(ContextCompat.getColor(activity, R.color.color_error_red))
                    inputName.hint = activity.getString(R.string.error_empty_door_name)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_install_input_name, container, false) as ViewGroup
        val nextButton: Button = view.findViewById(ViewIds.button_install_next)
        nextButton.setOnClickListener(nextButtonListener)

        val nameEditText: EditText = view.findViewById(ViewIds.edit_install_oval_name)
        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The raw text is stored, spaces included, and passed on as is to setDoorName.
                doorName = s.toString()
                val inputName = view.findViewById<EditText>(ViewIds.edit_install_oval_name)
                // Emptying the hint on any change removes the error message once the user types
                // again.
                inputName.hint = ""
            }

        })

        return view
    }
}
