/*
 * Draws the image clipped to an optional mask drawable, then draws an optional border drawable
 * over it. Both drawables are read once from styled attributes in the constructor. Without a mask
 * the image draws normally. With a mask, onDraw paints the mask into an offscreen layer, then
 * draws the image into a second layer whose SRC_IN paint keeps image pixels only where the mask
 * has coverage.
 */
package com.google.android.apps.iosched.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zentedor.setcalendarcolors.R;

/**
 * An ImageView that shows its image only where maskDrawable is opaque, and draws borderDrawable
 * over it.
 */
public class BezelImageView extends ImageView {
	private Drawable mMaskDrawable;
	private Drawable mBorderDrawable;
	private final Paint mMaskedPaint = new Paint();

	public BezelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BezelImageView);
		mMaskDrawable = a.getDrawable(R.styleable.BezelImageView_maskDrawable);
		mBorderDrawable = a.getDrawable(R.styleable.BezelImageView_borderDrawable);
		a.recycle();
		mMaskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (mMaskDrawable == null) {
			super.onDraw(canvas);
		} else {
			// the mask is drawn first; the image layer then keeps only the mask's pixels
			int saved = canvas.saveLayer(0, 0, width, height, null);
			mMaskDrawable.setBounds(0, 0, width, height);
			mMaskDrawable.draw(canvas);
			canvas.saveLayer(0, 0, width, height, mMaskedPaint);
			super.onDraw(canvas);
			// Restoring to the first save pops both layers: the image layer composites onto the
			// mask through SRC_IN, then the result composites onto the canvas.
			canvas.restoreToCount(saved);
		}
		if (mBorderDrawable != null) {
			mBorderDrawable.setBounds(0, 0, width, height);
			mBorderDrawable.draw(canvas);
		}
	}
}
