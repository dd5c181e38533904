/*
 * Clips every child's drawing to a rounded rectangle the size of the canvas. Each constructor
 * calls init, which converts a fixed 20dp corner radius to pixels once, and dispatchDraw applies
 * the clip around each children's draw pass.
 */
package incredible.apps.applock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class RoundedCornerLayout extends FrameLayout {
    private static final float CORNER_RADIUS = 20;

    private float cornerRadius;

    public RoundedCornerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Converts dp to pixels for this screen's density, so on a density of 2.0 the 20dp radius
        // becomes 40px.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, context
                .getResources().getDisplayMetrics());
        // Turns off the ViewGroup flag that lets it skip its own drawing.
        setWillNotDraw(false);
    }

    // Clipping
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Restoring to this saved count after the children draw keeps the rounded clip off
        // whatever draws on this canvas next.
        int count = canvas.save();
        Path path = new Path();

        // The path spans the canvas from its origin to its full width and height.
        RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);

        canvas.clipPath(path, Region.Op.INTERSECT);
        canvas.clipPath(path);

        super.dispatchDraw(canvas);

        canvas.restoreToCount(count);
    }

}
