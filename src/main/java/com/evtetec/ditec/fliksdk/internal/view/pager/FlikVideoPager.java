/*
 * Horizontal video pager that shrinks and shifts the pages beside the current one so they stay
 * partly visible, and can block swiping. onConfigurationChanged records the new orientation, and
 * the next onMeasure compares it with the last applied one; on a mismatch, once the current page's
 * fragment has a view, updateLayout resets the margin, side padding and page width factors. On
 * later measure passes each child is scaled by its distance from the current item, until every
 * child has page info. That pass is then skipped until the next configuration change, and
 * isFullscreen is only read during these measure-time steps.
 */
package com.evtetec.ditec.fliksdk.internal.view.pager;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evtetec.ditec.fliksdk.R;
import com.evtetec.ditec.fliksdk.internal.view.FlikVideoPageFragment;

/**
 * Custom layout that extends ViewPager. It aims at displaying elements horizontally
 * and keeping previous and next items in focus instead of fully off-screen.
 */
public class FlikVideoPager extends FlikViewPager {

    private static final String TAG = FlikVideoPager.class.getSimpleName();

    private static final float ACTIVE_SCALE_FACTOR = 1.0f;
    /**
     * Side pages shrink to 0.835 of full size, so the range between the active and inactive scale
     * is 0.165.
     */
    private static final float INACTIVE_SCALE_FACTOR = 1.0f - .165f;
    private static final float SCALE_FACTOR_RANGE = ACTIVE_SCALE_FACTOR - INACTIVE_SCALE_FACTOR;

    private boolean enabled;
    private boolean isFullscreen;
    private boolean childrenViewCurrent;
    private int currentOrientation;
    private int newOrientation;

    public FlikVideoPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        enabled = true;
        // Starts undefined so the first measure pass sees a mismatch with the real orientation and
        // runs updateLayout.
        currentOrientation = Configuration.ORIENTATION_UNDEFINED;
        newOrientation = context.getResources().getConfiguration().orientation;
        childrenViewCurrent = false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFullscreen(boolean isFullscreen) {
        this.isFullscreen = isFullscreen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (currentOrientation != newOrientation) {
            /*
             !!***IMPORTANT***!!
             Only try to update once currentItem is measured!
             */
            ItemInfo itemInfo = infoForPosition(getCurrentItem());
            // currentOrientation is only advanced once the current page's view exists, so later
            // measure passes retry until it does.
            if (itemInfo != null) {
                View currentView = ((FlikVideoPageFragment) itemInfo.object).getView();
                if (currentView != null) {
                    updateLayout();
                    currentOrientation = newOrientation;
                }
            }
        } else if (!childrenViewCurrent) {
            // Counts children that have page info; the pass counts as done only if all of them do,
            // else it runs again on the next measure.
            int numShown = 0;
            int numChildren = getChildCount();
            for(int i = 0; i < numChildren; i++) {
                View child = getChildAt(i);
                ItemInfo itemInfo = infoForChild(child);

                if (itemInfo != null) {
                    if (!isFullscreen) {
                        // Whole-page distance from the current item, e.g. item 3 with current item
                        // 2 gives 1, one full parent width to the right.
                        int offset = itemInfo.position - getCurrentItem();
                        scaleVideoPageFragment(child, offset, false);
                    } else {
                        child.setScaleX(1);
                        child.setScaleY(1);
                        child.setTranslationX(0);
                    }
                    // Undoes the INVISIBLE that updateLayout sets on non-current pages.
                    child.setVisibility(View.VISIBLE);
                    numShown++;
                }
            }

            childrenViewCurrent = (numShown == numChildren);
        }
    }

    /**
     * Scales a page by how far it sits from the resting slot; offset is that distance in multiples
     * of the parent's measured width and may be fractional. The view must already be measured and
     * have a View parent. Example with width 800, parent width 1000, left padding 100: offset 1
     * gives offsetPx 1000, at or past rLimit 900, so the page is inactive at 0.835 and shifted -66
     * px; offset 0.5 gives 500, inside the limits, so scale is 0.835 + 0.165 × (800 − 400)/800 =
     * 0.9175.
     */
    public static void scaleVideoPageFragment(View view, float offset, boolean invisibleVideoContainer) {
        int width = view.getMeasuredWidth();
        int pLParent = ((View)view.getParent()).getPaddingLeft();
        int wParent = ((View)view.getParent()).getMeasuredWidth();
        int offsetPx = Math.round(wParent * offset);
        int lLimit = pLParent - width;
        int rLimit = pLParent + width;
        // Snap tolerance of 4% of the page width, e.g. 800 − 768 = 32 px.
        int threshold = width - Math.round(0.96f * width);

        // Pages within the tolerance of the padded left edge count as resting and get full size.
        if (offset == 0 || Math.abs(pLParent - offsetPx) < threshold) {
             /* Rest state */
            view.setScaleX(ACTIVE_SCALE_FACTOR);
            view.setScaleY(ACTIVE_SCALE_FACTOR);
            view.setTranslationX(0);
        } else if (offsetPx <= lLimit || offsetPx >= rLimit) {
            /* Inactive */
            view.setScaleX(INACTIVE_SCALE_FACTOR);
            view.setScaleY(INACTIVE_SCALE_FACTOR);
            // Pages right of the resting slot move left and pages left of it move right, toward
            // the current page.
            int neg = (offsetPx > pLParent) ? -1 : 1;
            // Moves the page by half the width lost to scaling, e.g. 800 × 0.165 / 2 = 66 px.
            view.setTranslationX(neg * (width * SCALE_FACTOR_RANGE / 2));
        } else {
            /* Active transition */
            float val = (width - Math.abs(offsetPx - pLParent)) / (float)width;
            val = INACTIVE_SCALE_FACTOR + SCALE_FACTOR_RANGE * val;

            view.setScaleX(val);
            view.setScaleY(val);
            int neg = (offsetPx > pLParent) ? -1 : 1;
            view.setTranslationX(neg * (width * (1 - val) / 2));

            // The video container is only hidden in this mid-transition band, not at rest or when
            // fully inactive.
            if (invisibleVideoContainer) {
                View videoContainer = view.findViewById(R.id.video_player_container);
                if (videoContainer != null) {
                    videoContainer.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void updateLayout() {
        Log.d(TAG, "updateLayout(); isFullscreen:" + isFullscreen);
        // Fullscreen pages sit edge to edge; otherwise the margin comes from resources.
        int pageMargin = (isFullscreen) ? 0 : getResources().getDimensionPixelOffset(R.dimen.viewpager_margin);
        setPageMargin(pageMargin);

        if (!isFullscreen) {
            int layoutWidth = getMeasuredWidth();
            int offsetWidth = 0;
            // Needs an adapter to be set; the current item's page width fraction is applied to
            // every child below.
            float pageWidth = getAdapter().getPageWidth(getCurrentItem());
            ItemInfo itemInfo = infoForPosition(getCurrentItem());
            if (itemInfo != null) {
                View currentView = ((FlikVideoPageFragment) itemInfo.object).getView();
                if (currentView != null) {
                    pageMargin = getPageMargin();
                    offsetWidth = (int) Math.ceil(layoutWidth * pageWidth);

                    // Centres the current page, e.g. layout 1000, fraction 0.8, so page 800 and
                    // (1000 − 800)/2 + margin 20 = 120. The matching negative right padding keeps
                    // the total padding at zero.
                    int calcPadding = ((layoutWidth - offsetWidth) / 2) + pageMargin;
                    Log.d(TAG, "updateMeasurements() layoutWidth:" + layoutWidth + " pageWidthPercent:" + pageWidth + " pageWidth:" + offsetWidth + " pageMargin:" + pageMargin + " calcPadding:" + calcPadding + " view:" + currentView.getMeasuredWidth());
                    setPadding(calcPadding, 0, -calcPadding, 0);
                }
            }

            int numChildren = getChildCount();
            for (int i=0; i < numChildren; i++) {
                View child = getChildAt(i);
                LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
                layoutParams.widthFactor = pageWidth;
                // Setting needsMeasure makes the next measure pass resize the child to the new
                // width factor.
                layoutParams.needsMeasure = true;
                child.setLayoutParams(layoutParams);

                itemInfo = infoForChild(child);
                if (itemInfo != null) {
                    itemInfo.widthFactor = pageWidth;
                    if (itemInfo.position != getCurrentItem()) {
                        // Side pages stay hidden until the scaling pass in onMeasure positions
                        // them and makes them visible again.
                        child.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        newOrientation = newConfig.orientation;
        // Clearing the flag lets the next onMeasure rerun the scaling pass as well as
        // updateLayout.
        childrenViewCurrent = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While paging is disabled, touches are not consumed, so swipes do nothing.
        return (enabled) ? super.onTouchEvent(ev) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Also not intercepted, so children still receive touches while paging is disabled.
        return (enabled) ? super.onInterceptTouchEvent(ev) : false;
    }

}
