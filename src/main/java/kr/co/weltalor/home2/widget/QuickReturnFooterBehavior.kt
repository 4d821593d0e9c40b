/*
 * A CoordinatorLayout behavior that slides its child down out of view while content scrolls with
 * positive dy and brings it back when the scroll reverses. totalDy sums the scroll in one
 * direction and is reset when the direction changes. The child hides once the sum exceeds its
 * height and shows once the sum is zero or less. The hiding and showing flags stop the same
 * animation from starting twice, and cancelling one animation hands off to the opposite one.
 */
package kr.co.weltalor.home2.widget

import android.animation.Animator
import android.content.Context
import android.support.design.widget.CoordinatorLayout
import android.support.v4.view.ViewCompat
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.util.AttributeSet
import android.view.View

class QuickReturnFooterBehavior(context: Context?, attrs: AttributeSet?) : CoordinatorLayout.Behavior<View>(context, attrs) {
    private var totalDy = 0
    private var showing: Boolean = false
    private var hiding: Boolean = false
    private val interpolator = FastOutSlowInInterpolator()
    private val animationDuration = 200L

    override fun onNestedPreScroll(coordinatorLayout: CoordinatorLayout, child: View, target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        // On a direction change the running animation is cancelled and the sum restarts. For
        // example, totalDy 50 followed by dy -10 gives a sum of -10, which leads to show.
        if (dy > 0 && totalDy < 0 || dy < 0 && totalDy > 0) {
            child.animate().cancel()
            totalDy = 0
        }
        totalDy += dy
        // With a child height of 120 and dy 40 per call, the third call reaches 120, which is not
        // enough; the fourth reaches 160 and hides the child.
        if (totalDy > child.height) {
            hide(child)
        } else if (totalDy <= 0) {
            show(child)
        }
    }

    private fun hide(child: View) {
        // Does nothing if the child is already hiding or already hidden.
        if (hiding || child.visibility == View.INVISIBLE) return

        // Translating by the child's own height moves it fully below its resting position.
        val animator = child.animate().translationY(child.height.toFloat())
                .setInterpolator(interpolator).setDuration(animationDuration)
        animator.setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                hiding = true
            }

            override fun onAnimationEnd(animation: Animator?) {
                hiding = false
                // The child becomes invisible only at the end, which is the state show checks
                // before running.
                child.visibility = View.INVISIBLE
            }

            // Clears the flag so a later hide can start, then hands off to show.
            override fun onAnimationCancel(animation: Animator?) {
                hiding = false
                show(child)
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

        })
        animator.start()
    }

    private fun show(child: View) {
        // Does nothing if a show is already running or the child is already visible.
        if (showing || child.visibility == View.VISIBLE) return

        val animator = child.animate().translationY(0f).setInterpolator(interpolator).setDuration(animationDuration)
        animator.setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                showing = true
                // Made visible at the start so the child can be seen while it slides back up.
                child.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator?) {
                showing = false
            }

            // Clears the flag, then hands off to hide, mirroring the hide animation's cancel
            // handling.
            override fun onAnimationCancel(animation: Animator?) {
                showing = false
                hide(child)
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

        })
        animator.start()
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View, target: View, nestedScrollAxes: Int, type: Int): Boolean {
        // Only vertical nested scrolls are accepted; returning false for others means
        // onNestedPreScroll is never called for them.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL
    }
}
