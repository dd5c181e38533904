/*
 * An image view that keeps a fixed portrait shape. After the normal measure pass, the width is
 * replaced by 0.636 of the measured height, so a 500px height yields a 318px width.
 */
package incredible.apps.applock.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ThemeImageView extends AppCompatImageView {

    public ThemeImageView(Context context) {
        super(context);
    }

    public ThemeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float rate = 0.636F;
        // The cast drops the fraction, so fractional results round down.
        int w = (int) (getMeasuredHeight() * rate);
        setMeasuredDimension(w, getMeasuredHeight());

    }
}
