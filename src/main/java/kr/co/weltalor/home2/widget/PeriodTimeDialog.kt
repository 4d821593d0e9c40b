/*
 * Lets the user pick an integer on a NumberPicker that starts at initialValue and is capped at
 * maxValue. The value is reported to OnTimeSelectListener only when the positive button is tapped.
 * The negative button closes the dialog through onBackPressed and calls no listener.
 */
package kr.co.weltalor.home2.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import com.shawnlin.numberpicker.NumberPicker
import kr.co.weltalor.home2.ResourceIds
import kr.co.weltalor.home2.oval.R

class PeriodTimeDialog (context: Context, private val initialValue: Int, private val maxValue: Int, private val onTimeSelectListener: OnTimeSelectListener) : Dialog(context) {

    interface OnTimeSelectListener {
        fun onTimeSelected(time: Int)
    }

    /**
     * Both start at 1. setupListeners resets selectedValue to 1, and a confirm overwrites it.
     * pendingValue follows each scroll but is never read when confirming.
     */
    private var pendingValue: Int = 1
    private var selectedValue: Int = 1

    companion object {
        fun show(context: Context, initialValue: Int, maxValue: Int, onTimeSelectListener: OnTimeSelectListener) {
            val dialog = PeriodTimeDialog(context, initialValue, maxValue,  onTimeSelectListener)
            dialog.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.view_period_code_time)


        // 선언 : 넘버픽커
        val numberPicker = findViewById<NumberPicker>(ResourceIds.ViewIds.number_picker)
        numberPicker.value = initialValue
        numberPicker.maxValue = maxValue
        // 선언 : 취소 버튼
        findViewById<TextView>(ResourceIds.ViewIds.button_negative).setOnClickListener(negativeClickListener)      // 취소 버튼 클릭시 dismiss()
        // 선언 : 넘버픽커 value 변경 및 확인 버튼 클릭시
        setupListeners()
    }

    /**
     * Must run after setContentView in onCreate, because it looks up the picker and the button in
     * the inflated layout.
     */
    private fun setupListeners() {
        val numberPicker = findViewById<NumberPicker>(ResourceIds.ViewIds.number_picker)
        numberPicker.setOnValueChangedListener { _, _, newVal ->
            // Update the pendingValue when user changes the number picker value
            pendingValue = newVal
        }
        val positiveButton = findViewById<TextView>(ResourceIds.ViewIds.button_positive)
        // The listener acts only when the clicked view's id equals R.id.button_positive.
        positiveButton.setOnClickListener { view ->
            when(view.id) {
                R.id.button_positive -> {
                    // Reads the picker's current value directly rather than pendingValue.
                    selectedValue = numberPicker.value
                    onTimeSelectListener.onTimeSelected(selectedValue)
                    dismiss()
                }
            }
        }
        selectedValue = 1
    }


    // 버튼 콜백 리스너 모음
    private val negativeClickListener = View.OnClickListener { view ->
        when(view.id) {
            R.id.button_negative -> {
                // Dialog.onBackPressed cancels the dialog when it is cancelable, which is the
                // default here.
                onBackPressed() // 기기 백버튼으로 다이얼로그 종료
            }
        }
    }



}
