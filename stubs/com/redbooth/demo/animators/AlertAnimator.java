// Small stand-in for the welcome-pager library's alert page animator: animates the views of page 3 on play().
package com.redbooth.demo.animators;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.redbooth.WelcomeCoordinatorLayout;

public class AlertAnimator extends PageAnimator {

    public AlertAnimator(WelcomeCoordinatorLayout layout) {
        super(layout, 3);
    }

    @Override
    ViewPropertyAnimator from(View view, float distance) {
        view.setTranslationY(-distance);
        return view.animate().translationY(0f);
    }
}
