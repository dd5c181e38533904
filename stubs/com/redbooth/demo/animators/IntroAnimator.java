// Small stand-in for the welcome-pager library's intro page animator: animates the views of page 0 on play().
package com.redbooth.demo.animators;

import android.view.View;
import android.view.ViewPropertyAnimator;

import com.redbooth.WelcomeCoordinatorLayout;

public class IntroAnimator extends PageAnimator {

    public IntroAnimator(WelcomeCoordinatorLayout layout) {
        super(layout, 0);
    }

    @Override
    ViewPropertyAnimator from(View view, float distance) {
        view.setTranslationY(distance);
        return view.animate().translationY(0f);
    }
}
