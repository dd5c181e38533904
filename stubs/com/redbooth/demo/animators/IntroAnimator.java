// Small stand-in for the welcome-pager library's intro page animator: animates the views of page 0 on play().
package com.redbooth.demo.animators;

import android.view.View;
import android.view.ViewGroup;

import com.redbooth.WelcomeCoordinatorLayout;

public class IntroAnimator {
    private final View page;

    public IntroAnimator(WelcomeCoordinatorLayout layout) {
        page = layout.getChildAt(0);
    }

    public void play() {
        if (!(page instanceof ViewGroup))
            return;
        ViewGroup group = (ViewGroup) page;
        float distance = 48 * page.getResources().getDisplayMetrics().density;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            view.setAlpha(0f);
            view.setTranslationY(distance);
            view.animate().alpha(1f).translationY(0f).setStartDelay(i * 120L).setDuration(500);
        }
    }
}
