/*
 * A ViewPager that, while pagingEnabled is false, which is its initial value, drops move events so
 * swipes cannot turn pages, yet passes other touch events to the base class.
 */
package kr.co.weltalor.home2.widget

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class CustomViewPager : ViewPager {

    private var pagingEnabled = false

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {}
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (pagingEnabled) {
            super.onInterceptTouchEvent(event)
        } else {
            // Non-move events still reach the base class so its touch state stays consistent.
            // Returning false keeps those events with the child views.
            if (event.actionMasked != MotionEvent.ACTION_MOVE) {
                if (super.onInterceptTouchEvent(event)) {
                    super.onTouchEvent(event)
                }
            }
            false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (pagingEnabled) {
            super.onTouchEvent(event)
        } else if (event.actionMasked != MotionEvent.ACTION_MOVE) {
            super.onTouchEvent(event)
        } else false
    }

    /**
     * Callers switch swiping on or off at runtime; the change applies from the next touch event.
     */
    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }
}
