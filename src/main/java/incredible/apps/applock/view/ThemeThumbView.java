/*
 * An image view whose height follows its width. After the normal measure pass, the height becomes
 * 1.572 times the measured width: a 200px width gives 314.4, cast down to 314px.
 */
package incredible.apps.applock.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ThemeThumbView extends AppCompatImageView {

    public ThemeThumbView(Context context) {
        super(context);
    }

    public ThemeThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // About the inverse of ThemeImageView's 0.636, so both views keep close to the same shape.
        float rate = 1.572F;
        int h = (int)(getMeasuredWidth() * rate);
        setMeasuredDimension(getMeasuredWidth(), h);

    }
}
