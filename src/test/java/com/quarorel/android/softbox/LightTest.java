/*
 * Robolectric tests that drive the main light screen through its real views: helpers launch it,
 * read the panel's background colour, send touches, open the menu and pump the main looper, and
 * each test checks what the panel, labels and stored preferences show afterwards. Touches and
 * clicks only take effect once the paused main looper is idled, so every helper that changes state
 * ends by idling it. The strobe checks also let the timers' threads run in real time, because
 * their work reaches the panel only through the main thread.
 */
package com.quarorel.android.softbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.esotericsoftware.jsonbeans.Json;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LightTest {

	/**
	 * setup() runs the activity through create, start and resume, so its first-launch work has
	 * already happened when this returns.
	 */
	static Light launch() {
		return Robolectric.buildActivity(Light.class).setup().get();
	}

	/**
	 * The panel's background is a plain colour drawable; the cast fails the test if the layout
	 * ever sets another kind of background.
	 */
	static int panel(Light light) {
		return ((ColorDrawable) light.findViewById(R.id.background).getBackground()).getColor();
	}

	static void touch(Light light, int action, float x, float y) {
		// Down time and event time are the same instant and the meta state is zero, so the event
		// is a single plain touch at the given screen point.
		MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		light.dispatchTouchEvent(event);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the menu with its button, then taps one of its items. */
	static void menu(Light light, int item) {
		// Both clicks are direct, so the item must already exist in the layout even before the
		// menu is shown.
		light.findViewById(R.id.menuButton).performClick();
		light.findViewById(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the strobe timers' threads post to the main thread until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 300 rounds of 10 ms, so the condition gets at least three seconds; each round
		// idles the looper so that work posted by the timers actually runs.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}

	/** Lets the timers' threads run for a while, posting to the main thread. */
	static void runTimers(int millis) throws InterruptedException {
		// One round per 10 ms asked for, rounded down: 150 gives 15 rounds of sleeping and idling.
		for (int i = 0; i < millis / 10; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void firstLaunchWelcomesAndSavesSevenPresets() {
		// The first launch shows the welcome dialog, writes the built-in presets and starts on a
		// white panel.
		Light light = launch();
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		assertEquals(light.getString(R.string.text_welcome_screen), shadowOf(welcome).getMessage());
		PresetList list = new Json().fromJson(PresetList.class, DefaultPreferences.get(light, "presets", "{}"));
		assertEquals(7, list.getPresets().size());
		assertEquals("1500K candle", list.getPresets().get(0).getName());
		assertEquals(0xff9ad5e1, list.getPresets().get(6).getColor());
		assertEquals(0xFFFFFFFF, panel(light));
	}

	@Test
	public void laterLaunchKeepsPresetsAndShowsLastColor() {
		// The first launch marks the app as run, so the later one must neither show the welcome
		// again nor rewrite the presets.
		Light first = launch();
		// Overwriting the presets with an empty object shows whether the next launch leaves them
		// alone, as the check further down expects.
		DefaultPreferences.put(first, "presets", "{}");
		DefaultPreferences.put(first, "last_color", 0xff123456);
		// Without clearing the dialogs from the first launch, the null check below could not tell
		// that no new dialog appeared.
		ShadowAlertDialog.reset();
		Light light = launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("{}", DefaultPreferences.get(light, "presets", ""));
		assertEquals(0xff123456, panel(light));
	}

	@Test
	public void touchPicksWheelPixelAndLiftSavesIt() {
		Light light = launch();
		int w = light.getResources().getDisplayMetrics().widthPixels;
		int h = light.getResources().getDisplayMetrics().heightPixels;
		// Kelvin wheel: an amber disc in the middle on a pale ground
		touch(light, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
		assertEquals(0xFFEBA801, panel(light));
		assertEquals("Current color: " + (10700 - 5000) + "K", text(light, R.id.label_color));
		// A press alone picks the colour but shows no tooltip; only a move does.
		assertEquals(View.GONE, light.findViewById(R.id.tooltip).getVisibility());
		// The top-left pixel lies on the pale ground; while the finger moves the tooltip shows its
		// temperature and the controls stay hidden.
		touch(light, MotionEvent.ACTION_MOVE, 1, 0);
		assertEquals(0xFFCEE7E2, panel(light));
		assertEquals("10700K", text(light, R.id.tooltip));
		assertEquals(View.VISIBLE, light.findViewById(R.id.tooltip).getVisibility());
		assertEquals(View.GONE, light.findViewById(R.id.controls).getVisibility());
		// Nothing is stored during the press or the move; the colour is saved only when the finger
		// lifts.
		assertEquals(0xFFFFFFFF, DefaultPreferences.get(light, "last_color", 0xFFFFFFFF));
		// The lift point decides the saved colour, so lifting at the centre saves the disc colour,
		// not the pale one from the move.
		touch(light, MotionEvent.ACTION_UP, w / 2f, h / 2f);
		assertEquals(0xFFEBA801, DefaultPreferences.get(light, "last_color", 0));
		assertEquals(View.GONE, light.findViewById(R.id.tooltip).getVisibility());
		assertEquals(View.VISIBLE, light.findViewById(R.id.controls).getVisibility());
		// Outside the bitmap nothing changes
		touch(light, MotionEvent.ACTION_UP, w + 5, h / 2f);
		assertEquals(0xFFEBA801, panel(light));
	}

	@Test
	public void wheelModeSwitchesWheelResetsToWhiteAndIsKept() {
		Light light = launch();
		int w = light.getResources().getDisplayMetrics().widthPixels;
		int h = light.getResources().getDisplayMetrics().heightPixels;
		// The lift picks and saves the Kelvin disc colour, so the white that follows can only come
		// from the mode switch.
		touch(light, MotionEvent.ACTION_UP, w / 2f, h / 2f);
		// The mode item names the mode a tap would switch to, so in Kelvin mode it offers RGB.
		assertEquals(light.getString(R.string.menu_mode_rgb_label), text(light, R.id.menu_mode));
		menu(light, R.id.menu_mode);
		assertEquals(0xFFFFFFFF, panel(light));
		assertEquals(0xFFFFFFFF, DefaultPreferences.get(light, "last_color", 0));
		assertEquals(light.getString(R.string.menu_mode_kelvin_label), text(light, R.id.menu_mode));
		// The strobe goes on with the white that the panel shows
		menu(light, R.id.menu_strobo);
		menu(light, R.id.menu_strobo);
		assertEquals(0xFFFFFFFF, panel(light));
		// After the switch the same centre point reads the RGB wheel, and the label shows a hex
		// code instead of a temperature.
		touch(light, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
		assertEquals(0xFFE02020, panel(light));
		assertEquals("Current color: #E02020", text(light, R.id.label_color));
		// A new launch reads the stored mode, so the top-left corner now gives the RGB wheel's
		// colour.
		Light again = launch();
		assertEquals(light.getString(R.string.menu_mode_kelvin_label), text(again, R.id.menu_mode));
		touch(again, MotionEvent.ACTION_DOWN, 0, 0);
		assertEquals(0xFF2040C0, panel(again));
	}

	@Test
	public void menuOpensAndClosesWithoutPicking() {
		Light light = launch();
		light.findViewById(R.id.menuButton).performClick();
		assertEquals(View.VISIBLE, light.findViewById(R.id.menu_container).getVisibility());
		assertEquals(View.GONE, light.findViewById(R.id.controls).getVisibility());
		light.findViewById(R.id.menu_container).performClick();
		assertEquals(View.GONE, light.findViewById(R.id.menu_container).getVisibility());
		assertEquals(View.VISIBLE, light.findViewById(R.id.controls).getVisibility());
		// The first touch after the menu closes does not change the panel; only the next one picks
		// a colour.
		touch(light, MotionEvent.ACTION_DOWN, 0, 0);
		assertEquals(0xFFFFFFFF, panel(light));
		touch(light, MotionEvent.ACTION_DOWN, 0, 0);
		assertEquals(0xFFCEE7E2, panel(light));

		light.findViewById(R.id.menuButton).performClick();
		// Back while the menu is open only closes the menu and does not finish the activity.
		light.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		light.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, light.findViewById(R.id.menu_container).getVisibility());
		assertFalse(light.isFinishing());
	}

	@Test
	public void brightnessFollowsSliderAboveFive() {
		Light light = launch();
		// The window starts at full brightness.
		assertEquals(1.0f, light.getWindow().getAttributes().screenBrightness, 0);
		SeekBar slider = light.findViewById(R.id.menu_brightness);
		// The progress is taken as hundredths of full brightness: 40 gives 0.4.
		slider.setProgress(40);
		assertEquals(0.4f, light.getWindow().getAttributes().screenBrightness, 0.001);
		// A progress of 5 is ignored, so the brightness stays at 0.4.
		slider.setProgress(5);
		assertEquals(0.4f, light.getWindow().getAttributes().screenBrightness, 0.001);
	}

	@Test
	public void lockStopsPicking() {
		Light light = launch();
		menu(light, R.id.menu_lock);
		assertEquals("Unlock", text(light, R.id.menu_lock));
		// While locked a lift at the top-left corner leaves the panel white; once unlocked the
		// same lift picks the pale ground.
		touch(light, MotionEvent.ACTION_UP, 0, 0);
		assertEquals(0xFFFFFFFF, panel(light));
		menu(light, R.id.menu_lock);
		assertEquals("Lock", text(light, R.id.menu_lock));
		touch(light, MotionEvent.ACTION_UP, 0, 0);
		assertEquals(0xFFCEE7E2, panel(light));
	}

	@Test
	public void eyeLightShowsAndHides() {
		Light light = launch();
		menu(light, R.id.menu_circle);
		assertEquals(View.VISIBLE, light.findViewById(R.id.circle).getVisibility());
		assertEquals("Disable eye light", text(light, R.id.menu_circle));
		menu(light, R.id.menu_circle);
		assertEquals(View.GONE, light.findViewById(R.id.circle).getVisibility());
		assertEquals("Enable eye light", text(light, R.id.menu_circle));
	}

	@Test
	public void strobeAlternatesAndRestoresColor() throws Exception {
		ActivityController<Light> controller = Robolectric.buildActivity(Light.class).setup();
		Light light = controller.get();
		// As the strobe settings screen shows, stored durations are tenths of a second: 100 is ten
		// seconds of light and 3 is 0.3 seconds of dark.
		DefaultPreferences.put(light, "strobo_on_duration", 100);
		DefaultPreferences.put(light, "strobo_off_duration", 3);
		touch(light, MotionEvent.ACTION_UP, 0, 0);
		menu(light, R.id.menu_strobo);
		assertEquals("Disable strobo", text(light, R.id.menu_strobo));
		// The panel must go dark and then come back to the picked colour, each within waitFor's
		// limit.
		waitFor(() -> panel(light) == 0xFF000000);
		waitFor(() -> panel(light) == 0xFFCEE7E2);
		menu(light, R.id.menu_strobo);
		assertEquals("Enable strobo", text(light, R.id.menu_strobo));
		// Turning the strobe off leaves the panel on the picked colour, not on black.
		assertEquals(0xFFCEE7E2, panel(light));

		// Leaving with the strobe on stops its timers
		DefaultPreferences.put(light, "strobo_on_duration", 1);
		// 1 and 1 make both phases a tenth of a second, so a running timer would change the panel
		// many times within the waits below.
		DefaultPreferences.put(light, "strobo_off_duration", 1);
		menu(light, R.id.menu_strobo);
		controller.pause().stop().destroy();
		// The first 150 ms let work posted before the destroy drain, so the green set next can
		// only be overwritten by a timer that kept running.
		runTimers(150);
		light.findViewById(R.id.background).setBackgroundColor(0xFF00FF00);
		runTimers(400);
		// The panel still green after 400 ms more shows that no timer changed it after the
		// destroy.
		assertEquals(0xFF00FF00, panel(light));
	}

}
