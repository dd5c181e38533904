// Small stand-in for the welcome-pager library's theme page animator: animates the views of page 2 on play().
package com.redbooth.demo.animators;

import android.view.View;
import android.view.ViewGroup;

import com.redbooth.WelcomeCoordinatorLayout;

public class ThemeAnimator {
    private final View page;

    public ThemeAnimator(WelcomeCoordinatorLayout layout) {
        page = layout.getChildAt(2);
    }

    public void play() {
        if (!(page instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) page;
        float distance = 48 * page.getResources().getDisplayMetrics().density;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            view.setAlpha(0f);
            view.setScaleX(0.6f);
            view.setScaleY(0.6f);
            view.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(i * 100L).setDuration(400);
        }
    }
}
