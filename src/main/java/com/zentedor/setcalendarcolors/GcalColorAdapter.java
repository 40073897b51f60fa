/*
 * Serves a fixed palette of calendar colors to a picker, each item showing the color inside a
 * lighter border. Positions index the palette: getItem returns the color boxed, and getItemId
 * returns the ARGB int widened to long, so the id is the color itself. getView reuses a recycled
 * view when given one. findNearestColor maps any color to the palette entry with the smallest
 * squared RGB distance.
 */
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
	 * Scratch HSV buffer shared by all getView calls; each call overwrites it.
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
		// Multiplies the HSV value by 1.5, so for 0xFF333333 a value of 0.2 becomes 0.3, a lighter
		// gray.
		lightColor[2] *= 1.5f;

		View vBorder = convertView.findViewById(R.id.gcalcolorpickerItem_fl_borderColor);
		vBorder.setBackgroundColor(Color.HSVToColor(lightColor));
		View v = convertView.findViewById(R.id.gcalcolorpickerItem_fl_color);
		v.setBackgroundColor(color);
		return convertView;
	}

	private static int[] gCalPalette = new int[] {
			0xFF333333, 0xFF865A5A, 0xFFA32929, 0xFF711616, 0xFFB1440E, 0xFF853104,
			0xFF6B3304, 0xFF8C500B, 0xFF8C500B, 0xFF754916, 0xFF8D6F47, 0xFFBE6D00,
			0xFF856508, 0xFFAB8B00, 0xFF6E6E41, 0xFF88880E, 0xFF5F6B02, 0xFF528800,
			0xFF2F6309, 0xFF2F6213, 0xFF125A12, 0xFF0D7813, 0xFF28754E, 0xFF0F4B38,
			0xFF1B887A, 0xFF4A716C, 0xFF113F47, 0xFF29527A, 0xFF4E5D6C, 0xFF5A6986,
			0xFF2952A3, 0xFF182C57, 0xFF060D5E, 0xFF23164E, 0xFF5229A3, 0xFF42104A,
			0xFF705770, 0xFF7A367A, 0xFF5C1158, 0xFF5B123B, 0xFFB1365F, 0xFF691426 };

	private static int findNearestColor(int color, int[] palette) {
		byte bestIndex = 0;
		// Starts above the largest possible squared distance, 3 × 255², so the first entry always
		// beats it; on ties the earlier entry is kept.
		int minDistanceSquared = 255 * 255 + 255 * 255 + 255 * 255 + 1;
		for (byte i = 0; i < palette.length; i++) {
			int Rdiff = Color.red(color) - Color.red(palette[i]);
			int Gdiff = Color.green(color) - Color.green(palette[i]);
			int Bdiff = Color.blue(color) - Color.blue(palette[i]);
			// Alpha plays no part in the distance.
			int distanceSquared = Rdiff * Rdiff + Gdiff * Gdiff + Bdiff * Bdiff;
			if (distanceSquared < minDistanceSquared) {
				minDistanceSquared = distanceSquared;
				bestIndex = i;
			}
		}
		return palette[bestIndex];
	}

}
