/*
 * Robolectric test of the strobe settings screen: it is opened from the light screen's menu, its
 * two sliders set the light and dark durations shown in its labels, and a preview swatch
 * alternates between black and the colour stored as last_color. Only the Save menu item writes the
 * durations to preferences; leaving with Back keeps the stored ones, and destroying the screen
 * stops the preview's timers.
 */
package com.quarorel.android.softbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.quarorel.android.softbox.LightTest.launch;
import static com.quarorel.android.softbox.LightTest.menu;
import static com.quarorel.android.softbox.LightTest.runTimers;
import static com.quarorel.android.softbox.LightTest.text;
import static com.quarorel.android.softbox.LightTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StroboTest {

	static int preview(Strobo strobo) {
		View view = strobo.findViewById(R.id.strobo_preview);
		// The preview is a gradient drawable whose colour is read as the default of its colour
		// list.
		return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
	}

	@Test
	public void settingsPreviewAndSaveDurations() throws Exception {
		Light light = launch();
		// Stored before the settings screen opens, so the preview blinks in this colour.
		DefaultPreferences.put(light, "last_color", 0xFF336699);
		menu(light, R.id.menu_strobo_settings);
		Intent intent = shadowOf(light).getNextStartedActivityForResult().intent;

		ActivityController<Strobo> controller = Robolectric.buildActivity(Strobo.class, intent).setup();
		Strobo strobo = controller.get();
		// The labels show stored durations in tenths of a second, here 0.2 and 0.8 seconds.
		assertEquals("Light duration: 0.2 sec", text(strobo, R.id.strobo_text_on));
		assertEquals("Dark duration: 0.8 sec", text(strobo, R.id.strobo_text_off));
		((SeekBar) strobo.findViewById(R.id.strobo_seekbar_on)).setProgress(29);
		((SeekBar) strobo.findViewById(R.id.strobo_seekbar_off)).setProgress(2);
		// A slider's value is its progress plus one in tenths of a second: progress 29 shows 3.0
		// sec and progress 2 shows 0.3 sec.
		assertEquals("Light duration: 3.0 sec", text(strobo, R.id.strobo_text_on));
		assertEquals("Dark duration: 0.3 sec", text(strobo, R.id.strobo_text_off));
		// The preview must go dark and then back to the stored colour, each within waitFor's
		// limit.
		waitFor(() -> preview(strobo) == 0xFF000000);
		waitFor(() -> preview(strobo) == 0xFF336699);

		assertTrue(shadowOf(strobo).clickMenuItem(R.id.menu_save));
		assertTrue(strobo.isFinishing());
		controller.pause().stop().destroy();
		// The saved values are those tenths: 30 for the light phase and 3 for the dark.
		assertEquals(30, DefaultPreferences.get(light, "strobo_on_duration", -1));
		assertEquals(3, DefaultPreferences.get(light, "strobo_off_duration", -1));
		// A cancelled result from the settings screen makes the light screen show its menu again.
		shadowOf(light).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, light.findViewById(R.id.menu_container).getVisibility());

		// Leaving without Save keeps what is stored
		ActivityController<Strobo> unsavedController = Robolectric.buildActivity(Strobo.class, intent).setup();
		Strobo unsaved = unsavedController.get();
		((SeekBar) unsaved.findViewById(R.id.strobo_seekbar_on)).setProgress(20);
		// Back finishes the screen without writing, so the stored light duration stays 30 despite
		// the slider moved to 20.
		unsaved.onBackPressed();
		assertTrue(unsaved.isFinishing());
		assertEquals(30, DefaultPreferences.get(light, "strobo_on_duration", -1));

		// The preview's timers stop with the screen
		unsavedController.pause().stop().destroy();
		// The first 150 ms let already posted preview work drain, so a later change of the green
		// set next could only come from a timer still running.
		runTimers(150);
		((GradientDrawable) unsaved.findViewById(R.id.strobo_preview).getBackground()).setColor(0xFF00FF00);
		runTimers(500);
		assertEquals(0xFF00FF00, preview(unsaved));
	}

}
