package com.quarorel.android.softbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class Utils {

	/**
	 * Shows the welcome dialog of the first launch.
	 */
	public static void showAlertBox(Activity activity) {
		new AlertDialog.Builder(activity).setMessage(R.string.text_welcome_screen)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Decodes the wheel drawable and scales it to the screen, so that touch coordinates are its
	 * pixel coordinates. No filtering, so each pixel keeps a colour of the drawable.
	 */
	public static Bitmap getColorWheel(Context context, int drawableId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The wheel is stretched to exactly widthPixels × heightPixels, ignoring aspect ratio. A
		// touch at (x, y) therefore reads pixel (x, y), and points past either edge have no pixel.
		return Bitmap.createScaledBitmap(bitmap, metrics.widthPixels, metrics.heightPixels, false);
	}

}
