package com.quarorel.android.softbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: starts the launcher activity of the manifest under Robolectric, the app's host here,
 * and prints its first screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the launcher activity declared in the manifest. getLaunchIntentForPackage
		// returns null if there is none.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		int color = ((ColorDrawable) activity.findViewById(R.id.background).getBackground()).getColor();
		// %08X prints all eight ARGB hex digits, alpha first, for example #FFFFFFFF.
		System.out.println("Started " + launcher.getSimpleName() + ": full-screen panel in " + String.format("#%08X", color));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog line is printed only while a dialog is showing, as the welcome does on a first
		// launch.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		}
	}

}
