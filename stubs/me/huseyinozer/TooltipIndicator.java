// Stand-in for me.huseyinozer.TooltipIndicator: a page indicator (a TextView usable in layouts)
// that follows a ViewPager and shows one dot per page, the current one filled, e.g. "○ ● ○".
package me.huseyinozer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class TooltipIndicator extends TextView {
    public TooltipIndicator(Context context) {
        this(context, null);
    }

    public TooltipIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setupViewPager(final ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                show(viewPager);
            }
        });
        show(viewPager);
    }

    private void show(ViewPager viewPager) {
        PagerAdapter adapter = viewPager.getAdapter();
        int pages = adapter == null ? 0 : adapter.getCount();
        StringBuilder dots = new StringBuilder();
        for (int page = 0; page < pages; page++) {
            if (page > 0) dots.append(' ');
            dots.append(page == viewPager.getCurrentItem() ? '\u25CF' : '\u25CB');
        }
        setText(dots);
    }
}
