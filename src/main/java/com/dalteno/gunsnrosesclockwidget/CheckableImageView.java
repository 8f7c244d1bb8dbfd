/*
 * An image view that flips a checked flag on each of its own clicks and adds android's
 * state_checked to its drawable state while the flag is set. While checked, onDraw strokes an
 * accent-coloured rounded-rectangle border over the image. The border path is rebuilt in
 * onSizeChanged from the view size and a corner-radius dimension, so onDraw only has to stroke it.
 */
package com.dalteno.gunsnrosesclockwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

public class CheckableImageView
		extends AppCompatImageView
		implements Checkable, View.OnClickListener {

	private static final int[] CHECKED_STATE_SET = {
			android.R.attr.state_checked
	};

	private boolean mChecked;
	private final Paint paintCheck;
	private final Path path;
	private final RectF oval;
	private final float radius;

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		path = new Path();
		oval = new RectF();
		paintCheck = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		setOnClickListener(this);

		radius = getResources().getDimension(R.dimen.checkable_border_radius);

		paintCheck.setStyle(Paint.Style.STROKE);
		paintCheck.setColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
		paintCheck.setStrokeWidth(getResources().getDimension(R.dimen.checkable_border_stroke_width));
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot so that mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked())
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		return drawableState;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		mChecked = checked;
		// refreshDrawableState updates state-based drawables, and invalidate repaints the border.
		refreshDrawableState();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mChecked)
			canvas.drawPath(path, paintCheck);
	}

	@Override
	public void onClick(View view) {
		toggle();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// For a 100×60 view with radius 8, ww is 84 and hh is 44. The path runs (8,0)→(92,0), arcs
		// to (100,8), goes down to (100,52), arcs to (92,60), goes left to (8,60), arcs to (0,52),
		// goes up to (0,8) and arcs back to (8,0). The relative lines continue from each arc's end
		// point.
		final float doubleRadius = radius * 2;
		float ww = w - doubleRadius;
		float hh = h - doubleRadius;

		path.reset();
		path.moveTo(radius, 0); // Move to upper left

		path.rLineTo(ww, 0); // Move to upper right edge

		oval.set(ww, 0, w, doubleRadius);
		path.addArc(oval, 270f, 90f); // Upper right corner

		path.rLineTo(0, hh); // Move to lower right edge

		oval.set(ww, hh, w, h);
		path.addArc(oval, 0f, 90f); // Lower right corner

		path.rLineTo(-ww, 0); // Move to lower left edge

		oval.set(0, hh, doubleRadius, h);
		path.addArc(oval, 90f, 90f); // Lower left corner

		path.rLineTo(0, -hh); // Move to upper left edge

		oval.set(0, 0, doubleRadius, doubleRadius);
		path.addArc(oval, 180f, 90f); // Upper left corner
	}

	/**
	 * Debug logging helper that tags each message with the view's prefix.
	 */
	void d(final String s) {
		Log.d(Constants.APP_TAG, "[CHECKABLE IMAGEVIEW] " + s);
	}
}
