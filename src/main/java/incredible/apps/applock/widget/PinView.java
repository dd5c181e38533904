/*
 * A keypad key that shows either a text label or an image, never both. isText records which child
 * is active, and invalidateState shows that child and hides the other. Text, text-color and
 * text-background setters switch to text mode; setImageDrawable and setImageBitmap switch to image
 * mode. So the last content call decides what shows, and background calls go to whichever child is
 * active then.
 */
package incredible.apps.applock.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.applock.R;

public class PinView extends FrameLayout {
	private FrameLayout pinFrame;
	private ImageView ib;
	private TextView tv;
	private boolean isText = true;

	private float density = 1;

	public PinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PinView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PinView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context);
	}

	public PinView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater.from(context).inflate(R.layout.layout_pin, this, true);
		pinFrame = findViewById(R.id.pin_frame);
		density = getResources().getDisplayMetrics().density;

		tv = findViewById(R.id.pin_textview);
		ib = findViewById(R.id.pin_imageview);
		ib.setVisibility(View.GONE);

		setTextColor(0xfffff857);
		// The key itself takes clicks while its children are non-clickable, so presses on the
		// label or image reach the PinView.
		setClickable(true);
		ib.setClickable(false);
		tv.setClickable(false);
		tv.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "Roboto-Medium.ttf"));
	}

	public void setTextSize(int unit, float size) {
		tv.setTextSize(unit, size);
		isText = true;
		invalidateState();
	}

	public void setTextColor(int color) {
		tv.setTextColor(color);
		isText = true;
		invalidateState();
	}

	public void setButtonBitmap(Bitmap bitmap) {
		setBackgroundCompat(tv, new BitmapDrawable(getResources(), bitmap));
		isText = true;
		invalidateState();
	}

	public void setButtonDrawable(Drawable drawable) {
		setBackgroundCompat(tv, drawable);
		isText = true;
		invalidateState();
	}

	public void setPinBackground(Drawable background) {
		// Targets the child active now, so call this after choosing content; switching mode later
		// leaves the background on the hidden child.
		setBackgroundCompat(isText ? tv : ib, background);
	}

	/**
	 * Styles the active child instead of the PinView itself.
	 */
	@Override
	public void setBackgroundResource(int resId) {
		if (isText) {
			tv.setBackgroundResource(resId);
		} else {
			ib.setBackgroundResource(resId);
		}
	}

	/**
	 * setBackground exists only from API 16 (JELLY_BEAN); older releases need the deprecated
	 * setBackgroundDrawable.
	 */
	public static void setBackgroundCompat(View view, Drawable background) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}

	public void setText(String text) {
		tv.setText(text);
		isText = true;
		invalidateState();
	}

	public Drawable getDrawableCompat(int resId) {
		Resources.Theme theme = getContext().getTheme();
		VectorDrawableCompat drawable =
				VectorDrawableCompat.create(getResources(), resId, theme);
		return drawable;
	}

	/**
	 * Set the icon only with the given icon; default no click color and without
	 * background
	 *
	 * @param resId icon
	 */
	public void setLeftDrawable(int resId) {
		Drawable dr = getDrawableCompat(resId);
		setImageDrawable(dr);
		// setImageDrawable sets FIT_XY, so the scale type is overridden afterwards.
		ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	/**
	 * Allow to configure the left shortcut button for the auth screen
	 *
	 * @param resId
	 * @param color
	 * @param clicked
	 */
	public void setLeft(int resId, int color, int clicked) {

		// Two instances are loaded, so the pressed and normal states each carry their own color
		// filter.
		Drawable pressedDrawable = getDrawableCompat(resId);
		if (pressedDrawable != null) {
			pressedDrawable.setColorFilter(clicked, PorterDuff.Mode.SRC_ATOP);
		}

		Drawable normalDrawable = getDrawableCompat(resId);
		if (normalDrawable != null) {
			normalDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
		states.addState(new int[]{android.R.attr.state_focused}, pressedDrawable);
		// StateListDrawable takes the first matching entry, so the empty catch-all set goes last.
		// Pressed and focused both get the clicked tint.
		states.addState(new int[]{}, normalDrawable);
		setImageDrawable(states);

		ib.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	public void setText(int resId) {
		tv.setText(resId);
		isText = true;
		invalidateState();
	}

	public void setImageDrawable(Drawable drawable) {
		ib.setScaleType(ImageView.ScaleType.FIT_XY);
		ib.setImageDrawable(drawable);
		ib.clearColorFilter();
		isText = false;
		if (drawable != null) {
			setBackgroundCompat(ib, null);
		}
		invalidateState();
	}

	public void setImageBitmap(Bitmap bitmap) {
		ib.setScaleType(ImageView.ScaleType.FIT_XY);
		ib.setImageBitmap(bitmap);
		ib.clearColorFilter();
		isText = false;
		// Unlike setImageDrawable, this clears the PinView's own background, not the image
		// child's.
		setBackgroundCompat(this, null);
		invalidateState();
	}

	public void setTextColor(int normal, int clicked) {
		// Entries are checked in order: pressed takes the clicked color first, and otherwise
		// not-activated gets normal.
		int[][] states = new int[][]{new int[]{android.R.attr.state_pressed},
				new int[]{-android.R.attr.state_activated},
		};

		int[] colors = new int[]{clicked, normal,};

		ColorStateList textColors = new ColorStateList(states, colors);

		tv.setTextColor(textColors);
		isText = true;
		invalidateState();
	}

	public void setTypeface(Typeface tf) {
		// A null typeface keeps the current one, at first the Roboto-Medium asset loaded in init.
		if (tf != null)
			tv.setTypeface(tf);
	}

	private void invalidateState() {
		tv.setVisibility(isText ? View.VISIBLE : View.GONE);
		ib.setVisibility(isText ? View.GONE : View.VISIBLE);
	}

	/**
	 * Tints only the image child, so it shows only in image mode. Both image setters clear it, so
	 * call this after them.
	 */
	public void setTint(int color) {
		ib.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
