/*
 * Shows a modal message popup whose title, button labels and callbacks come from the constructor,
 * with all views wired in onCreate. A null title hides the title and its divider. A null negative
 * label hides the second button and its divider, leaving a single button. Each button dismisses
 * the dialog and then notifies the optional PopUpListener, while the dismiss listener is attached
 * separately for any close. The companion helpers build and show the dialog in one call, passing
 * null for every part they leave out.
 */
package kr.co.weltalor.home2.widget

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.oval.R

class CustomDialog(
    context: Context,
    private val title: String?,
    private val message: String,
    private val positiveText: String?,
    private val negativeText: String?,
    val listener:PopUpListener?,
    private val onDismissListener: DialogInterface.OnDismissListener?)
    :Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.custom_dialog)
        // 타이틀 설정
        val tvTitle = findViewById<TextView>(ViewIds.text_title)
        if(title == null) {
            tvTitle.visibility = View.GONE
            val viewDivider = findViewById<View>(ViewIds.view_divider)
            viewDivider.visibility = View.INVISIBLE
        }
        tvTitle.text = title

        // 메시지 설정
        val tvMessage = findViewById<TextView>(ViewIds.text_message)
        tvMessage.text = message

        // 긍정 버튼 설정
        val btnPositive = findViewById<TextView>(ViewIds.button_positive)
        // With no label given, the button falls back to the popup_ok string resource, so the
        // positive button is shown with text in every case.
        btnPositive.text = positiveText?:btnPositive.context.getString(R.string.popup_ok)

        // Dismiss is requested before onConfirm, so one click both closes the dialog, which also
        // reaches the dismiss listener set below, and runs the confirm callback.
        btnPositive.setOnClickListener {
            this.dismiss()
            listener?.onConfirm()
        }

        // 부정 버튼 설정
        val btnNegative = findViewById<TextView>(ViewIds.button_negative)
        if(negativeText == null){
            val viewDivider = findViewById<View>(ViewIds.view_button_divider)
            viewDivider.visibility = View.GONE
            btnNegative.visibility = View.GONE
            btnNegative.text = negativeText
        } else {
            btnNegative.text = negativeText
            // The cancel callback is attached only when a negative label exists; a hidden button
            // has no listener.
            btnNegative.setOnClickListener {
                this.dismiss()
                listener?.onCancel()
            }
        }

        // 다이얼로그가 닫힐 때 호출할 리스너 설정
        setOnDismissListener(onDismissListener)

        // Replaces the default window background with a transparent colour resource, so only the
        // layout's own drawing is visible.
        window?.setBackgroundDrawableResource(R.color.color_trans)
        // Not cancelable: back press and outside touches do not close it, which leaves the buttons
        // as the only way this class closes it.
        setCancelable(false)
    }

    companion object {
        // 간편하게 사용할 수 있는 static 메서드
        fun showMessage(context: Context, message: String) {
            CustomDialog(context, null, message, null, null,null, null).show()
        }
        fun showWithTitle(context: Context, title: String, message: String) {
            CustomDialog(context, title, message, null, null,null, null).show()
        }

        fun showWithDismissListener(context: Context, title: String, message: String, listener: DialogInterface.OnDismissListener?) {
            CustomDialog(context, title, message, null, null, null,listener).show()
        }

        fun showWithButtons(context: Context, title: String, message: String, positiveText: String?,negativeText:String?, popUpListener: PopUpListener?, listener: DialogInterface.OnDismissListener?) {
            CustomDialog(context, title, message, positiveText,negativeText, popUpListener, listener).show()
        }
    }
}
