package com.evtetec.ditec.fliksdk.internal.view.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that tells which page object it shows at a position or in a child view. The page
 * objects come from a {@link FlikVideoPageStateAdapter}.
 */
public class FlikViewPager extends ViewPager {

    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }

    public interface PageTransformer extends ViewPager.PageTransformer {
    }

    /**
     * A page: the adapter's object, its position and the share of the pager's width it takes.
     */
    public static class ItemInfo {
        public Object object;
        public int position;
        public float widthFactor;

        ItemInfo(Object object, int position, float widthFactor) {
            this.object = object;
            this.position = position;
            this.widthFactor = widthFactor;
        }
    }

    public static class LayoutParams extends ViewPager.LayoutParams {
        public float widthFactor;
        public boolean needsMeasure;

        public LayoutParams() {
            super();
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    public FlikViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the page shown at the position, or null when the pager holds none there
     */
    public ItemInfo infoForPosition(int position) {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof FlikVideoPageStateAdapter) {
            Object object = ((FlikVideoPageStateAdapter) adapter).getShownItem(position);
            if (object != null) {
                return new ItemInfo(object, position, adapter.getPageWidth(position));
            }
        }
        return null;
    }

    /**
     * @return the page whose view the child is, or null
     */
    public ItemInfo infoForChild(View child) {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof FlikVideoPageStateAdapter) {
            FlikVideoPageStateAdapter stateAdapter = (FlikVideoPageStateAdapter) adapter;
            for (int i = 0; i < stateAdapter.getShownCount(); i++) {
                int position = stateAdapter.getShownPosition(i);
                Object object = stateAdapter.getShownItem(position);
                if (stateAdapter.isViewFromObject(child, object)) {
                    return new ItemInfo(object, position, stateAdapter.getPageWidth(position));
                }
            }
        }
        return null;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return generateDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams && super.checkLayoutParams(p);
    }
}
