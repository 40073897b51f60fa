/*
 * Keeps the picked colour as an HSV triple in mHsv; every touch handler writes it and every
 * repaint reads it. A touch on the hue bar sets the hue and recolours the saturation/value square.
 * A touch on the square sets saturation and value. Each touch then repaints the new-colour swatch
 * and moves both markers. The markers are also placed on each global layout, because view sizes
 * are zero before layout. The constructor ends with setSrcColor, so the views must be found before
 * that call.
 */
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zentedor.setcalendarcolors.R;

/**
 * Colour picker: a hue bar beside a saturation/value square, the old colour beside the new one.
 * OK hands the new colour to the listener; Cancel and back call its onCancel.
 */
public class AmbilWarnaDialog extends AlertDialog {

	public interface OnAmbilWarnaListener {
		void onColorPicked(AmbilWarnaDialog dialog, int color);

		void onCancel(AmbilWarnaDialog dialog);
	}

	private OnAmbilWarnaListener mListener;
	private final float[] mHsv = new float[3];
	private final View mViewHue;
	private final AmbilWarnaKotak mViewSatVal;
	private final View mCursor;
	private final View mTarget;
	private final View mOldColor;
	private final View mNewColor;

	public AmbilWarnaDialog(Context context, OnAmbilWarnaListener listener, int color) {
		super(context);
		mListener = listener;
		View view = LayoutInflater.from(context).inflate(R.layout.ambilwarna_dialog, null);
		mViewHue = view.findViewById(R.id.ambilwarna_viewHue);
		mViewSatVal = (AmbilWarnaKotak) view.findViewById(R.id.ambilwarna_viewSatBri);
		mCursor = view.findViewById(R.id.ambilwarna_cursor);
		mTarget = view.findViewById(R.id.ambilwarna_target);
		mOldColor = view.findViewById(R.id.ambilwarna_warnaLama);
		mNewColor = view.findViewById(R.id.ambilwarna_warnaBaru);

		mViewHue.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// top is hue 360 (shown as 0), bottom is hue 0
				float y = clamp(event.getY(), v.getHeight());
				// Example on a 200-pixel bar: y 50 gives 360 - 360*50/200 = 270, while y 0 gives
				// 360, which the next line folds to 0.
				float hue = 360f - 360f * y / v.getHeight();
				mHsv[0] = hue == 360f ? 0f : hue;
				mViewSatVal.setHue(mHsv[0]);
				showNewColor();
				return true;
			}
		});
		mViewSatVal.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Both coordinates are clamped into the square, so a drag past an edge still gives
				// values in 0..1. y is inverted so that the top edge is value 1.
				mHsv[1] = clamp(event.getX(), v.getWidth()) / v.getWidth();
				mHsv[2] = 1f - clamp(event.getY(), v.getHeight()) / v.getHeight();
				showNewColor();
				return true;
			}
		});
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				moveMarks();
			}
		});

		setView(view);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// HSVToColor returns an opaque colour, so any alpha in the colour passed in is
				// dropped.
				if (mListener != null)
					mListener.onColorPicked(AmbilWarnaDialog.this, Color.HSVToColor(mHsv));
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null)
					mListener.onCancel(AmbilWarnaDialog.this);
			}
		});
		setSrcColor(color);
	}

	/** the old colour, and the pick to start from. */
	public void setSrcColor(int color) {
		// colorToHSV overwrites all three entries of mHsv, so calling this resets any pick in
		// progress to this colour.
		Color.colorToHSV(color, mHsv);
		mOldColor.setBackgroundColor(color);
		mViewSatVal.setHue(mHsv[0]);
		showNewColor();
	}

	public void setOnAmbilWarnaListener(OnAmbilWarnaListener listener) {
		mListener = listener;
	}

	private static float clamp(float value, float max) {
		return Math.max(0f, Math.min(value, max));
	}

	private void showNewColor() {
		mNewColor.setBackgroundColor(Color.HSVToColor(mHsv));
		moveMarks();
	}

	/** the cursor marks the hue on the bar, the target the saturation and value in the square. */
	private void moveMarks() {
		mCursor.setX(mViewHue.getLeft());
		// Hue 0 puts the cursor's centre at the bar's bottom and hue 180 at its middle.
		// Subtracting half the cursor height centres the cursor on that point.
		mCursor.setY(mViewHue.getTop() + mViewHue.getHeight() * (1f - mHsv[0] / 360f) - mCursor.getHeight() / 2f);
		mTarget.setX(mViewSatVal.getLeft() + mViewSatVal.getWidth() * mHsv[1] - mTarget.getWidth() / 2f);
		mTarget.setY(mViewSatVal.getTop() + mViewSatVal.getHeight() * (1f - mHsv[2]) - mTarget.getHeight() / 2f);
	}
}
