// Small stand-in for the welcome-pager library's page animators: fades in the views of one page on play().
package com.redbooth.demo.animators;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.redbooth.WelcomeCoordinatorLayout;

abstract class PageAnimator {
    private final View page;

    PageAnimator(WelcomeCoordinatorLayout layout, int index) {
        page = layout.getChildAt(index);
    }

    public void play() {
        if (!(page instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) page;
        float distance = 48 * page.getResources().getDisplayMetrics().density;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            view.setAlpha(0f);
            from(view, distance).alpha(1f).setStartDelay(i * 120L).setDuration(400);
        }
    }

    /** Moves the view to where its animation starts and returns the animator that brings it back. */
    abstract ViewPropertyAnimator from(View view, float distance);
}
