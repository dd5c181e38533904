// Small stand-in for the welcome-pager library: pages side by side, paged by swipe or setCurrentPage.
package com.redbooth;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Each child is laid out one full width apart, and scrollX moves between them, either by an
 * animation from setCurrentPage or by a drag. A drag takes over once horizontal movement passes
 * the touch slop and is larger than the vertical movement. On release, the layout snaps to the
 * next or previous page when the scroll has moved more than a quarter width from the start page;
 * with width 1080, release at 300 from page 0 gives page 1. onScrollPage receives raw scrollX and
 * the maximum scroll. A posted check fires onPageSelected only once scrolling rests exactly on a
 * page.
 */
public class WelcomeCoordinatorLayout extends ViewGroup {

    public interface OnPageScrollListener {
        void onScrollPage(View v, float progress, float maximum);

        void onPageSelected(View v, int pageSelected);
    }

    private OnPageScrollListener mListener;
    private boolean mScrollingEnabled = true;
    private int mPageSelected = -1;
    private int mTargetPage;
    private ObjectAnimator mAnimator;
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private int mDownScroll;
    private boolean mDragging;

    private final Runnable mSelect = new Runnable() {
        @Override
        public void run() {
            int width = getWidth();
            if (width == 0 || getChildCount() == 0 || mDragging || getScrollX() % width != 0
                    || (mAnimator != null && mAnimator.isRunning()))
                return;
            int page = getScrollX() / width;
            if (page != mPageSelected) {
                mPageSelected = page;
                if (mListener != null)
                    mListener.onPageSelected(getChildAt(page), page);
            }
        }
    };

    public WelcomeCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addPage(int... layoutIds) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int id : layoutIds)
            addView(inflater.inflate(id, this, false));
    }

    public int getNumOfPages() {
        return getChildCount();
    }

    public int getPageSelected() {
        return Math.max(mPageSelected, 0);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    public void setOnPageScrollListener(OnPageScrollListener listener) {
        mListener = listener;
    }

    public void setCurrentPage(int index, boolean animate) {
        mTargetPage = Math.max(0, Math.min(index, getChildCount() - 1));
        if (mAnimator != null)
            mAnimator.cancel();
        int target = mTargetPage * getWidth();
        if (animate && getWidth() > 0) {
            mAnimator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), target).setDuration(300);
            mAnimator.start();
        } else {
            scrollTo(target, 0);
        }
    }

    private int maxScroll() {
        return Math.max(0, (getChildCount() - 1) * getWidth());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean fixed = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = fixed ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) : heightMeasureSpec;
        int max = 0;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
            max = Math.max(max, getChildAt(i).getMeasuredHeight());
        }
        setMeasuredDimension(width, fixed ? height : max);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        if (!mDragging && (mAnimator == null || !mAnimator.isRunning()))
            scrollTo(mTargetPage * width, 0);
        removeCallbacks(mSelect);
        post(mSelect);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int width = getWidth();
        if (mListener != null && width > 0 && getChildCount() > 0)
            mListener.onScrollPage(getChildAt(Math.min(Math.round((float) l / width), getChildCount() - 1)), l, maxScroll());
        removeCallbacks(mSelect);
        post(mSelect);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mScrollingEnabled)
            return false;
        track(ev);
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mScrollingEnabled)
            return false;
        track(ev);
        if (mDragging && ev.getActionMasked() == MotionEvent.ACTION_MOVE)
            scrollTo(Math.max(0, Math.min(maxScroll(), mDownScroll - (int) (ev.getX() - mDownX))), 0);
        return true;
    }

    private void track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownScroll = getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    if (mAnimator != null)
                        mAnimator.cancel();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    int width = getWidth();
                    int page = Math.round((float) mDownScroll / width);
                    int delta = getScrollX() - page * width;
                    if (delta > width / 4)
                        page++;
                    else if (delta < -width / 4)
                        page--;
                    setCurrentPage(page, true);
                }
                break;
        }
    }
}
