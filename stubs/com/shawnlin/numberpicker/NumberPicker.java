// Stand-in for com.shawnlin.numberpicker.NumberPicker (the served build is AndroidX):
// android.widget.NumberPicker does the work (value, minValue, maxValue, setOnValueChangedListener).
// The layout may give the range and the first value as android:min, android:max and android:value;
// without them the range is 1..100, as the library's.
package com.shawnlin.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        int min = attrs == null ? 1 : attrs.getAttributeIntValue(ANDROID, "min", 1);
        setMinValue(min);
        setMaxValue(attrs == null ? 100 : attrs.getAttributeIntValue(ANDROID, "max", 100));
        setValue(attrs == null ? min : attrs.getAttributeIntValue(ANDROID, "value", min));
    }
}
