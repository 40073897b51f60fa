package com.zentedor.setcalendarcolors;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class GcalColorAdapter extends BaseAdapter {
	private final static String TAG = GcalColorAdapter.class.getSimpleName();
	private final LayoutInflater mInflater;
	/**
	 * Scratch HSV buffer reused by every getView call.
	 */
	private final float[] lightColor = new float[3];

	public GcalColorAdapter(Context ctx) {
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return gCalPalette.length;
	}

	@Override
	public Object getItem(int position) {
		return gCalPalette[position];
	}

	@Override
	public long getItemId(int id) {
		// The color value itself is the item id, so repeated palette colors share an id.
		return gCalPalette[id];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(
					R.layout.gcalcolorpicker_item, null);
		int color = gCalPalette[position];
		// lighter variant of the color for the border
		Color.colorToHSV(color, lightColor);
		// Brightness is raised by half, e.g. 0.4 becomes 0.6.
		lightColor[2] *= 1.5f;

		View vBorder = convertView.findViewById(R.id.gcalcolorpickerItem_fl_borderColor);
		vBorder.setBackgroundColor(Color.HSVToColor(lightColor));
		View v = convertView.findViewById(R.id.gcalcolorpickerItem_fl_color);
		v.setBackgroundColor(color);
		return convertView;
	}

	private static int[] gCalPalette = new int[] { -13421773, -7972262,
			-6084311, -9365994, -5159922, -8048380, -9751804, -7581685,
			-7581685, -9090794, -7508153, -4297472, -8035064, -5534976,
			-9540031, -7829490, -10523902, -11368448, -13671671, -13671917,
			-15574510, -15894509, -14125746, -15774920, -14972806, -11898516,
			-15646905, -14069126, -11641492, -10851962, -14069085, -15193001,
			-16380578, -14477746, -11392605, -12447670, -9414800, -8767878,
			-10743464, -10808773, -5163425, -9890778 };

	/**
	 * Returns the palette entry with the smallest squared RGB distance, ignoring alpha; on a tie
	 * the earlier entry wins. The start bound, 3*255*255+1 = 195076, exceeds any real distance, so
	 * the first entry is always taken first. The palette must not be empty and, with a byte index,
	 * may hold at most 127 entries.
	 */
	private static int findNearestColor(int color, int[] palette) {
		byte bestIndex = 0;
		int minDistanceSquared = 255 * 255 + 255 * 255 + 255 * 255 + 1;
		for (byte i = 0; i < palette.length; i++) {
			int Rdiff = Color.red(color) - Color.red(palette[i]);
			int Gdiff = Color.green(color) - Color.green(palette[i]);
			int Bdiff = Color.blue(color) - Color.blue(palette[i]);
			int distanceSquared = Rdiff * Rdiff + Gdiff * Gdiff + Bdiff * Bdiff;
			if (distanceSquared < minDistanceSquared) {
				minDistanceSquared = distanceSquared;
				bestIndex = i;
			}
		}
		return palette[bestIndex];
	}

}
