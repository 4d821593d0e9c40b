/*
 * Lets the user pick a start hour and, optionally, an end hour on two number pickers, and reports
 * the chosen hours through OnTimeSelectListener. onCreate sets the initial picker values and shows
 * the end section only when an end hour is given. setupListeners then couples the pickers so that
 * the end minimum stays one above the start and the start maximum one below the end. Confirm reads
 * both picker values, calls onStartSelected then onEndSelected, and dismisses. The negative button
 * routes to onBackPressed.
 */
package kr.co.weltalor.home2.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.shawnlin.numberpicker.NumberPicker
import kr.co.weltalor.home2.ResourceIds.ViewIds
import kr.co.weltalor.home2.oval.R

class HourRangeDialog(
    context: Context,
    private val initialStart: Int,
    private val initialEnd: Int?,
    private val onTimeSelectListener: OnTimeSelectListener)
    :Dialog(context) {

    /**
     * On confirm, both methods are called with start first; onEndSelected still receives the end
     * picker's value when the end section is hidden.
     */
    interface OnTimeSelectListener {
        fun onStartSelected(hour: Int)
        fun onEndSelected(hour: Int)
    }

    /**
     * startHour and endHour track the last values reported by the picker change listeners, while
     * selectedStart and selectedEnd hold the values read when confirm is pressed.
     */
    private var startHour = 0
    private var endHour = 0
    private var selectedStart = 0
    private var selectedEnd = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature has to be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.view_time)

        // 초기 시간 설정
        val pickerStart = findViewById<NumberPicker>(ViewIds.number_picker_start)
        pickerStart.setValue(initialStart)
        if(initialEnd != null){
            val pickerEnd = findViewById<NumberPicker>(ViewIds.number_picker_end)
            pickerEnd.setValue(initialEnd)
            val layoutEnd = findViewById<LinearLayout>(ViewIds.layout_end)
            layoutEnd.visibility = View.VISIBLE
        } else {
            val layoutEnd = findViewById<LinearLayout>(ViewIds.layout_end)
            layoutEnd.visibility = View.GONE
        }

        // 버튼 초기화
        val btnNegative = findViewById<TextView>(ViewIds.button_negative)

        btnNegative.setOnClickListener(negativeClickListener)

        setupListeners()
    }

    /**
     * This is a property initializer, so it runs during construction, before onCreate attaches it
     * to the negative button.
     */
    private var negativeClickListener = View.OnClickListener { v ->
        when(v.id) {
            R.id.button_negative -> {
                onBackPressed()
            }
        }
    }

    private fun setupListeners() {

        // 시작 시간 선택
        val pickerStart = findViewById<NumberPicker>(ViewIds.number_picker_start)
        pickerStart.setOnValueChangedListener{ picker, oldVal, newVal ->
            startHour = newVal
            val pickerEnd = findViewById<NumberPicker>(ViewIds.number_picker_end)
            // Example: choosing start 9 sets the end minimum to 10, so the end picker cannot be
            // scrolled to 9 or below.
            pickerEnd.minValue = startHour + 1
        }

        // 종료 시간 선택
        val pickerEnd = findViewById<NumberPicker>(ViewIds.number_picker_end)
        pickerEnd.setOnValueChangedListener{ picker, oldVal, newVal ->
            endHour = newVal
            val pickerStart = findViewById<NumberPicker>(ViewIds.number_picker_start)
            // Example: choosing end 18 caps the start picker at 17.
            pickerStart.maxValue = endHour - 1
        }

        // 확인 버튼 클릭
        val btnPositive = findViewById<TextView>(ViewIds.button_positive)
        btnPositive.setOnClickListener{ v ->
            when(v.id) {
                R.id.button_positive -> {
                    val pickerStart = findViewById<NumberPicker>(ViewIds.number_picker_start)
                    selectedStart = pickerStart.value
                    val pickerEnd = findViewById<NumberPicker>(ViewIds.number_picker_end)
                    selectedEnd = pickerEnd.value

                    // 콜백 호출
                    onTimeSelectListener.onStartSelected(selectedStart)
                    onTimeSelectListener.onEndSelected(selectedEnd)

                    // 다이얼로그 닫기
                    dismiss()
                }
            }
        }
        // 선택 범위 기본값
        selectedStart = 0
        selectedEnd = 24

    }

    companion object {

        // 간편하게 사용할 수 있는 static 메서드
        fun show(context: Context, start: Int, end: Int?, onTimeSelectListener: OnTimeSelectListener) {
            // Passing null for end hides the end picker section.
            HourRangeDialog(context, start, end, onTimeSelectListener).show()
        }
    }
}
