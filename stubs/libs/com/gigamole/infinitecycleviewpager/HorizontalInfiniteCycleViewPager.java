// A small stand-in for InfiniteCycleViewPager (com.github.devlight:infinitecycleviewpager), written
// from this app's calls.
package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A ViewPager over the adapter's own positions whose setCurrentItem wraps around both ends, so
 * stepping past the last page lands on the first and before the first on the last.
 */
public class HorizontalInfiniteCycleViewPager extends ViewPager {

    public HorizontalInfiniteCycleViewPager(Context context) {
        super(context);
    }

    public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The adapter position of the page on show. */
    public int getRealItem() {
        return getCurrentItem();
    }

    @Override
    public void setCurrentItem(int item) {
        int count = getAdapter() == null ? 0 : getAdapter().getCount();
        if (count > 0) {
            item = ((item % count) + count) % count;
        }
        super.setCurrentItem(item);
    }

    /**
     * Uses the interpolator for page scrolls by swapping ViewPager's private Scroller for one
     * built with it.
     */
    public void setInterpolator(Interpolator interpolator) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new Scroller(getContext(), interpolator));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
