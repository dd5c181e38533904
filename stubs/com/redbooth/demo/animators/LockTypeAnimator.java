// Small stand-in for the welcome-pager library's lock-type page animator: animates the views of page 1 on play().
package com.redbooth.demo.animators;

import android.view.View;
import android.view.ViewGroup;

import com.redbooth.WelcomeCoordinatorLayout;

public class LockTypeAnimator {
    private final View page;

    public LockTypeAnimator(WelcomeCoordinatorLayout layout) {
        page = layout.getChildAt(1);
    }

    public void play() {
        if (!(page instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) page;
        float distance = 48 * page.getResources().getDisplayMetrics().density;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            view.setAlpha(0f);
            view.setTranslationX(distance);
            view.animate().alpha(1f).translationX(0f).setStartDelay(i * 120L).setDuration(400);
        }
    }
}
