/*
 * A confirm-and-cancel popup for a duplicate check that cannot be closed by back or outside
 * touches. Confirm calls the listener's onConfirm, and cancel dismisses the dialog.
 */
package kr.co.weltalor.home2.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import kr.co.weltalor.home2.oval.R.id.button_cancle
import kr.co.weltalor.home2.oval.R.id.button_possitive
import kr.co.weltalor.home2.oval.R

// 중복 확인 팝업
class DuplicateDialog(context: Context, private val listener : PopUpListener) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.custom_duplicate_dialog)
        // Confirm does not dismiss the dialog, so it stays open unless something else closes it.
        findViewById<TextView>(button_possitive).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                listener.onConfirm()
            }
        })
        findViewById<TextView>(button_cancle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                dismiss()
            }
        })

        // Makes the window background transparent so the custom layout's own shape shows.
        window.setBackgroundDrawableResource(R.color.color_trans)
        // Back presses and outside touches are ignored, so the buttons are the only way to act on
        // the dialog.
        setCancelable(false)
    }

    companion object {
        fun showDialog(context: Context, listener: PopUpListener){
            DuplicateDialog(context, listener).show()
        }
    }
}
