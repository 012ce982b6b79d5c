/*
 * Robolectric tests of saving presets from the light screen and of the preset list screen, reading
 * the stored presets straight from preferences as JSON. Saving goes through the menu and the name
 * dialog; the list test starts the list screen with the intent that the light screen passed to
 * startActivityForResult, then deletes through the long-press action and loads through a tap.
 */
package com.quarorel.android.softbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.esotericsoftware.jsonbeans.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

import static com.quarorel.android.softbox.LightTest.menu;
import static com.quarorel.android.softbox.LightTest.panel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresetsTest {

	static List<Preset> stored(Light light) {
		// Parses the stored JSON each time, so every call shows the state after the latest write.
		return new Json().fromJson(PresetList.class, DefaultPreferences.get(light, "presets", "{}")).getPresets();
	}

	static void savePreset(Light light, String name, int button) {
		menu(light, R.id.menu_save_preset);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(button).performClick();
		// Idling runs the work that the click posts before the caller reads the stored list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savePresetAppendsCurrentColorUnderName() {
		Light light = LightTest.launch();
		// The relaunch makes the panel show this stored colour, which a save then takes as the
		// preset's colour.
		DefaultPreferences.put(light, "last_color", 0xFF336699);
		light = LightTest.launch();
		// OK with an empty name and Cancel with a name both leave the seven built-in presets
		// unchanged, as the next check shows.
		savePreset(light, "", DialogInterface.BUTTON_POSITIVE);
		savePreset(light, "Studio", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(7, stored(light).size());
		// Only OK with a name appends a preset, at the end of the list, holding the panel's
		// current colour.
		savePreset(light, "Studio", DialogInterface.BUTTON_POSITIVE);
		List<Preset> presets = stored(light);
		assertEquals(8, presets.size());
		assertEquals("1500K candle", presets.get(0).getName());
		assertEquals("Studio", presets.get(7).getName());
		assertEquals(0xFF336699, presets.get(7).getColor());
	}

	@Test
	public void presetsListLoadAndDelete() {
		ActivityController<Light> lightController = Robolectric.buildActivity(Light.class).setup();
		Light light = lightController.get();
		menu(light, R.id.menu_load_preset);
		Intent intent = shadowOf(light).getNextStartedActivityForResult().intent;
		// Pausing and stopping the light screen mirrors it going to the background while the list
		// screen is in front.
		lightController.pause().stop();

		// visible() attaches the window, so the list lays out its rows and getChildCount counts
		// them.
		Presets presets = Robolectric.buildActivity(Presets.class, intent).setup().visible().get();
		ListView list = presets.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("2700K incandescent", ((TextView) row.findViewById(R.id.preset_name)).getText().toString());
		// The adapter paints each row's swatch with the preset's colour, so the second row shows
		// the second preset's colour.
		assertEquals(0xffebe077, ((ColorDrawable) row.findViewById(R.id.preset_color).getBackground()).getColor());

		// A long press and Delete ask first; only OK removes the preset
		long now = SystemClock.uptimeMillis();
		// The press lands in the middle of the second row.
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Two seconds of looper time passes the long-press timeout, so the row's long press fires
		// before the lift.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 10, y, 0));
		// The delete item belongs to the action mode that the long press opened, so it is looked
		// up from the window's decor view.
		View delete = presets.getWindow().getDecorView().findViewById(R.id.action_delete_preset);
		delete.performClick();
		// The delete confirmation's Cancel keeps all seven presets; only its OK removes the
		// selected one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(7, stored(light).size());
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, stored(light).size());
		// The preset that followed the deleted one moves up into its place.
		assertEquals("3200K tungsten", stored(light).get(1).getName());
		assertEquals(6, list.getChildCount());

		// A tap loads the preset into the panel
		shadowOf(list).performItemClick(0);
		// A tap finishes the list screen at once.
		assertTrue(presets.isFinishing());
		// The light screen must show the loaded colour once it is restarted and resumed.
		lightController.restart().resume();
		assertEquals(0xffeba801, panel(light));
	}

}
