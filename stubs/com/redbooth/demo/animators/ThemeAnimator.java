// Small stand-in for the welcome-pager library's theme page animator: animates the views of page 2 on play().
package com.redbooth.demo.animators;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.redbooth.WelcomeCoordinatorLayout;

public class ThemeAnimator extends PageAnimator {

    public ThemeAnimator(WelcomeCoordinatorLayout layout) {
        super(layout, 2);
    }

    @Override
    ViewPropertyAnimator from(View view, float distance) {
        view.setScaleX(0.6f);
        view.setScaleY(0.6f);
        return view.animate().scaleX(1f).scaleY(1f);
    }
}
