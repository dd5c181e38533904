// Small stand-in for the welcome-pager library's lock-type page animator: animates the views of page 1 on play().
package com.redbooth.demo.animators;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.redbooth.WelcomeCoordinatorLayout;

public class LockTypeAnimator extends PageAnimator {

    public LockTypeAnimator(WelcomeCoordinatorLayout layout) {
        super(layout, 1);
    }

    @Override
    ViewPropertyAnimator from(View view, float distance) {
        view.setTranslationX(distance);
        return view.animate().translationX(0f);
    }
}
