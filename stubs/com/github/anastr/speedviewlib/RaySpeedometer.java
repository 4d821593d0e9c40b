// Stand-in for com.github.anastr.speedviewlib.RaySpeedometer: a TextView (usable in layouts) that
// moves its speed (0..100) to a target over the given time and shows the value as it goes.
package com.github.anastr.speedviewlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class RaySpeedometer extends TextView {
    private static final float MIN_SPEED = 0f;
    private static final float MAX_SPEED = 100f;
    private float speed = MIN_SPEED;
    private ValueAnimator animator;

    public RaySpeedometer(Context context) {
        this(context, null);
    }

    public RaySpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        show(MIN_SPEED);
    }

    /** Moves to speed (kept within 0..100) in moveDuration ms. */
    public void speedTo(float speed, long moveDuration) {
        float target = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(this.speed, target);
        animator.setDuration(moveDuration);
        animator.addUpdateListener(a -> show((Float) a.getAnimatedValue()));
        animator.start();
    }

    /** Moves to percent of the speed range in moveDuration ms. */
    public void speedPercentTo(int percent, long moveDuration) {
        speedTo(MIN_SPEED + (MAX_SPEED - MIN_SPEED) * percent / 100f, moveDuration);
    }

    private void show(float value) {
        speed = value;
        setText(String.valueOf(Math.round(value)));
    }
}
