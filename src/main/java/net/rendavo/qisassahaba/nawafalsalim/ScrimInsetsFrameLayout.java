/*
 * Frame layout that paints a drawable over the window insets the system passes to it.
 * readAttributes reads the drawable from XML, fitSystemWindows stores a copy of the insets and
 * turns drawing on only if a drawable exists, and draw then paints four edge bands over the
 * children. The drawable's callback is set while the view is attached, so it can request redraws.
 */
package net.rendavo.qisassahaba.nawafalsalim;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

	/**
	 * Read from the insetForeground attribute; if it is null, no bands are drawn.
	 */
	private Drawable scrimDrawable;
	/**
	 * Null until the first fitSystemWindows call, and draw paints nothing until then.
	 */
	private Rect insets;
	/**
	 * Reused for each band so that draw allocates nothing.
	 */
	private Rect drawRect = new Rect();

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		// The array is recycled right after reading because TypedArray instances are pooled.
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		// If no attributes were obtained, the view keeps no scrim and its default drawing setting.
		if (typedArray == null) {
			return;
		}
		scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		typedArray.recycle();

		// Lets the framework skip this view's own drawing until fitSystemWindows re-enables it
		// when a scrim exists.
		setWillNotDraw(true);
	}


	// Draws the scrim over the top, bottom, left and right insets.
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int restoreCount = canvas.save();
			// Cancels the scroll offset the canvas already carries, so the bands stay at the
			// visible edges when the content scrolls.
			canvas.translate(getScrollX(), getScrollY());

			// With a width of 1080, a height of 1920, a top inset of 63 and a bottom inset of 126,
			// the top band covers y 0 to 63 and the bottom band covers y 1794 to 1920.
			drawRect.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(drawRect);
			scrimDrawable.draw(canvas);

			drawRect.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(drawRect);
			scrimDrawable.draw(canvas);

			// The side bands run only between the top and bottom bands, so the corners are painted
			// once.
			drawRect.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(drawRect);
			scrimDrawable.draw(canvas);

			drawRect.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(drawRect);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(restoreCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// A copy, so later changes to the caller's Rect do not affect drawing.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);

		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed by this view.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// The callback lets an animated or state-changing drawable ask this view to redraw; it
			// is cleared on detach.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}


	private OnInsetsCallback insetsCallback;

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface OnInsetsCallback {
	}
}
