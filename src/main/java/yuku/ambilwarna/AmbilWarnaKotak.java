package yuku.ambilwarna;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The saturation/value square of the current hue: saturation grows from left to right, value from
 * bottom to top.
 */
public class AmbilWarnaKotak extends View {
	private final Paint mPaint = new Paint();
	private final float[] mHueColor = new float[] { 0f, 1f, 1f };

	public AmbilWarnaKotak(Context context, AttributeSet attrs) {
		super(context, attrs);
		// a ComposeShader is only drawn by the software renderer on older platforms
		new CompatHelper().disableHardwareAccel(this, null);
	}

	public void setHue(float hue) {
		mHueColor[0] = hue;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		Shader value = new LinearGradient(0, 0, 0, height, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		Shader saturation = new LinearGradient(0, 0, width, 0, Color.WHITE, Color.HSVToColor(mHueColor),
				Shader.TileMode.CLAMP);
		mPaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(0, 0, width, height, mPaint);
	}
}
