/*
 * A full-screen light that fills the background with a colour picked by touching a colour-wheel
 * bitmap, which is either an RGB wheel or a Kelvin wheel. A slider sets the window brightness. A
 * menu overlay toggles the colour lock, the eye-light circle, the strobe and the wheel mode, and
 * it saves or opens presets. The colour, the mode and the presets go through DefaultPreferences
 * under the keys last_color, bitmap_mode and presets; presets is stored as JSON of a PresetList.
 * onStart rereads last_color, so a colour written by the preset screen shows on return. The strobe
 * alternates black with the colour on background Timer threads and swaps timers under the
 * activity's lock.
 */
package com.quarorel.android.softbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.esotericsoftware.jsonbeans.Json;

import java.util.Timer;
import java.util.TimerTask;

public class Light extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	public final static String PREFS = "com.quarorel.android.softbox";

	/**
	 * These are the two values stored under bitmap_mode, and the menu toggles between them.
	 */
	private final static int MODE_RGB = 0;
	private final static int MODE_KELVIN = 1;

	/**
	 * Request codes only tell returns apart in onActivityResult, and only the strobe code is acted
	 * on there.
	 */
	private final static int REQUEST_CODE_PRESETS = 31330;
	private final static int REQUEST_CODE_STROBO = 31331;

	private RelativeLayout background;
	private TextView labelColor;
	private TextView tooltipColor;
	private Bitmap wheel;

	/**
	 * Set when a tap on the menu backdrop closes the menu; the next onTouchEvent call then only
	 * clears it instead of picking a colour.
	 */
	private boolean menuClosing;
	private boolean menuOpen;
	/**
	 * While true, touches no longer change the colour.
	 */
	private boolean locked;
	private boolean circle;
	private boolean strobo;

	/**
	 * The current ARGB colour, shown outside black strobe phases; the strobe tasks read it from
	 * their Timer threads.
	 */
	private int color;
	private int mode;

	/**
	 * Replaced on each strobe phase, and guarded together with stroboTask by the activity's
	 * monitor.
	 */
	private Timer stroboTimer;
	private TimerTask stroboTask;

	/**
	 * The menu overlay and the on-screen controls are shown one at a time, and menuOpen records
	 * which one is up for onBackPressed.
	 */
	private void openMenu() {
		findViewById(R.id.menu_container).setVisibility(View.VISIBLE);
		findViewById(R.id.controls).setVisibility(View.GONE);
		menuOpen = true;
	}

	private void closeMenu() {
		findViewById(R.id.menu_container).setVisibility(View.GONE);
		findViewById(R.id.controls).setVisibility(View.VISIBLE);
		menuOpen = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		this.background = (RelativeLayout) findViewById(R.id.background);
		findViewById(R.id.menuButton).setOnClickListener(this);
		findViewById(R.id.menu_container).setOnClickListener(this);
		findViewById(R.id.menu_content).setOnClickListener(this);
		findViewById(R.id.menu_lock).setOnClickListener(this);
		findViewById(R.id.menu_mode).setOnClickListener(this);
		findViewById(R.id.menu_circle).setOnClickListener(this);
		findViewById(R.id.menu_strobo).setOnClickListener(this);
		findViewById(R.id.menu_strobo_settings).setOnClickListener(this);
		findViewById(R.id.menu_load_preset).setOnClickListener(this);
		findViewById(R.id.menu_save_preset).setOnClickListener(this);

		// The flag defaults to 1, so the alert and the seeded presets appear only while it has
		// never been written; every create then sets it to 0.
		if (DefaultPreferences.get(this, "first_time", 1) == 1) {
			Utils.showAlertBox(this);

			// Create initial presets
			PresetList pl = new PresetList();
			pl.getPresets().add(new Preset(0xffeba801, "1500K candle"));
			pl.getPresets().add(new Preset(0xffebe077, "2700K incandescent"));
			pl.getPresets().add(new Preset(0xffebe79b, "3200K tungsten"));
			pl.getPresets().add(new Preset(0xffdbe7d3, "4500K fluorescent"));
			pl.getPresets().add(new Preset(0xffcee7e2, "5600K daylight"));
			pl.getPresets().add(new Preset(0xffbae7e2, "6500K overcast sky"));
			pl.getPresets().add(new Preset(0xff9ad5e1, "9000K blue sky"));
			// The seeded list is stored as JSON under presets, the same form that Presets and the
			// save dialog read back.
			Json json = new Json();
			String str = json.toJson(pl);
			DefaultPreferences.put(this, "presets", str);
		}
		DefaultPreferences.put(this, "first_time", 0);

		// Start light always at max brightness
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// 1.0F is full brightness, which matches the slider's starting progress of 100 set below.
		lp.screenBrightness = 1.0F;
		getWindow().setAttributes(lp);

		// The stored mode defaults to MODE_KELVIN. Any value other than MODE_KELVIN falls
		// through to the RGB wheel.
		mode = DefaultPreferences.get(this, "bitmap_mode", MODE_KELVIN);

		// The mode item is labelled with the mode it switches to, not the mode currently shown.
		Button modeMenuItem = (Button) findViewById(R.id.menu_mode);

		if (mode == MODE_KELVIN) {
			wheel = Utils.getColorWheel(this, R.drawable.kelvin);
			modeMenuItem.setText(R.string.menu_mode_rgb_label);
			modeMenuItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mode_rgb, 0, 0, 0);
		} else {
			wheel = Utils.getColorWheel(this, R.drawable.rgb);
			modeMenuItem.setText(R.string.menu_mode_kelvin_label);
			modeMenuItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mode_kelvin, 0, 0, 0);
		}

		SeekBar slider = (SeekBar) findViewById(R.id.menu_brightness);
		slider.setProgress(100);
		slider.setOnSeekBarChangeListener(this);
		labelColor = (TextView) findViewById(R.id.label_color);
		tooltipColor = (TextView) findViewById(R.id.tooltip);
		// The tooltip and the eye-light circle start hidden, and the flags below start false to
		// match.
		tooltipColor.setVisibility(View.GONE);
		findViewById(R.id.circle).setVisibility(View.GONE);

		menuOpen = false;
		menuClosing = false;
		locked = false;
		circle = false;
		strobo = false;

	}

	@Override
	public void onStart() {
		super.onStart();
		// Reread on every start, so a colour saved by the preset screen or an earlier session is
		// shown; white is used when none is stored.
		color = DefaultPreferences.get(this, "last_color", Color.WHITE);
		background.setBackgroundColor(color);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running strobe stops with the activity, so its timers do not outlive it.
		synchronized (this) {
			// Clearing strobo under the same monitor as schedulePhase makes any later phase return
			// early, so no new Timer is installed after this cancel.
			strobo = false;
			if (stroboTimer != null)
				stroboTimer.cancel();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a return from strobe settings reopens the menu, which was closed when that screen
		// started; a return from presets leaves it closed.
		if (requestCode == REQUEST_CODE_STROBO) {
			openMenu();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open menu, and only with the menu closed does it leave the
		// activity.
		if (menuOpen) {
			closeMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (menuClosing) {
			menuClosing = false;
		} else if (!locked) {

			// Touch coordinates map one-to-one onto bitmap pixels, and touches outside the
			// bitmap's width and height change nothing.
			int x = (int) Math.floor(event.getX());
			int y = (int) Math.floor(event.getY());
			int wheelW = wheel.getWidth();
			int wheelH = wheel.getHeight();

			if (x >= 0 && x < wheelW && y >= 0 && y < wheelH) {
				color = wheel.getPixel(x, y);
				background.setBackgroundColor(color);

				if (mode == MODE_KELVIN) {
					// Map the touched row to a colour temperature, top = hottest
					float kelvin = y * 10000.0F / wheelH;
					// Row 0 gives 10700K; with a 1000-pixel-high wheel, row 500 gives 10700 - 5000
					// = 5700K and row 999 gives 710K.
					kelvin = 10700.0F - kelvin;
					tooltipColor.setText((int) kelvin + "K");
					labelColor.setText("Current color: " + (int) kelvin + "K");
				} else {
					// Masking drops the alpha byte, so 0xFF123456 prints as #123456.
					tooltipColor.setText(String.format("#%06X", (0xFFFFFF & color)));
					labelColor.setText("Current color: " + String.format("#%06X", (0xFFFFFF & color)));
				}

				// ACTION_DOWN only previews the colour; a drag shows the tooltip and hides the
				// controls, and lifting the finger saves the colour and restores them.
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						tooltipColor.setVisibility(View.VISIBLE);
						findViewById(R.id.controls).setVisibility(View.GONE);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						DefaultPreferences.put(this, "last_color", color);
						tooltipColor.setVisibility(View.GONE);
						findViewById(R.id.controls).setVisibility(View.VISIBLE);
					}
				}

			}

		}
		// Returning true consumes every touch, including the ones that are skipped.
		return true;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.menu_container:

				closeMenu();
				menuClosing = true;
				break;

			case R.id.menuButton:

				openMenu();
				break;

			case R.id.menu_lock:

				Button lockMenuItem = (Button) findViewById(R.id.menu_lock);

				if (locked) {
					locked = false;
					Toast.makeText(this, "Unlocked color", Toast.LENGTH_SHORT).show();
					lockMenuItem.setText("Lock");
					lockMenuItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_secure, 0, 0, 0);
				} else {
					locked = true;
					Toast.makeText(this, "Locked color", Toast.LENGTH_SHORT).show();
					lockMenuItem.setText("Unlock");
					lockMenuItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_unlock, 0, 0, 0);
				}
				closeMenu();
				break;

			case R.id.menu_mode:

				Button modeMenuItem = (Button) findViewById(R.id.menu_mode);

				// Any mode other than MODE_RGB is treated as Kelvin here, so each toggle stores
				// one of the two known values.
				if (mode == MODE_RGB) {
					DefaultPreferences.put(this, "bitmap_mode", MODE_KELVIN);
					wheel = Utils.getColorWheel(this, R.drawable.kelvin);
					mode = MODE_KELVIN;
					Toast.makeText(this, "Switched to " + getString(R.string.menu_mode_kelvin_label), Toast.LENGTH_SHORT).show();
					modeMenuItem.setText(R.string.menu_mode_rgb_label);
					modeMenuItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mode_rgb, 0, 0, 0);
				} else {
					DefaultPreferences.put(this, "bitmap_mode", MODE_RGB);
					wheel = Utils.getColorWheel(this, R.drawable.rgb);
					mode = MODE_RGB;
					Toast.makeText(this, "Switched to " + getString(R.string.menu_mode_rgb_label), Toast.LENGTH_SHORT).show();
					modeMenuItem.setText(R.string.menu_mode_kelvin_label);
					modeMenuItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mode_kelvin, 0, 0, 0);
				}
				// The old colour came from the other wheel, so switching resets to white and
				// stores white as last_color.
				color = Color.WHITE;
				background.setBackgroundColor(Color.WHITE);
				DefaultPreferences.put(this, "last_color", Color.WHITE);
				closeMenu();
				break;

			case R.id.menu_circle:

				Button circleMenuItem = (Button) findViewById(R.id.menu_circle);
				ImageView circleImage = (ImageView) findViewById(R.id.circle);

				if (circle) {
					circle = false;
					circleImage.setVisibility(View.GONE);
					Toast.makeText(this, "Disabled eye light", Toast.LENGTH_SHORT).show();
					circleMenuItem.setText("Enable eye light");
				} else {
					circle = true;
					circleImage.setVisibility(View.VISIBLE);
					Toast.makeText(this, "Enabled eye light", Toast.LENGTH_SHORT).show();
					circleMenuItem.setText("Disable eye light");
				}
				closeMenu();
				break;

			case R.id.menu_strobo:

				Button stroboMenuItem = (Button) findViewById(R.id.menu_strobo);

				if (strobo) {
					strobo = false;
					// Both the task and its timer are cancelled. Each strobe task replaces
					// stroboTimer with a new Timer, so cancelling only the task could leave the
					// next phase scheduled. A phase that runs meanwhile sees strobo cleared under the
					// same lock and schedules nothing.
					synchronized (this) {
						stroboTask.cancel();
						stroboTimer.cancel();
					}
					// Restores the chosen colour in case the strobe stopped during a black phase;
					// a black update still queued checks strobo and is dropped.
					background.setBackgroundColor(color);
					Toast.makeText(this, "Disabled strobo light", Toast.LENGTH_SHORT).show();
					stroboMenuItem.setText("Enable strobo");
				} else {
					// strobo must be set first because schedulePhase returns at once while it is
					// false.
					strobo = true;
					// A zero delay starts with a black phase. With the default durations the
					// screen is black for 800 ms, then coloured for 200 ms, and this repeats.
					schedulePhase(new StroboOffTimerTask(), 0);
					Toast.makeText(this, "Enabled strobo light", Toast.LENGTH_SHORT).show();
					stroboMenuItem.setText("Disable strobo");
				}
				closeMenu();
				break;

			case R.id.menu_strobo_settings:

				// The settings screen returns through onActivityResult, which reopens the menu.
				startActivityForResult(new Intent(this, Strobo.class), REQUEST_CODE_STROBO);
				closeMenu();
				break;

			case R.id.menu_save_preset:

				final EditText input = new EditText(this);

				// The soft keyboard is forced open for the name field and hidden again on each way
				// out of the dialog: save, empty name, the cancel button or back.
				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				new AlertDialog.Builder(this).setMessage("Enter the name of this preset.").setView(input)
						.setPositiveButton("Save", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String value = input.getText().toString();
								// An empty name saves nothing; the dialog still closes, but the
								// menu stays open.
								if (value.length() == 0) {
									imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
								} else {
									Json json = new Json();
									// Presets are reloaded here rather than cached, so deletions
									// made on the preset screen are kept; "{}" gives a PresetList
									// whose list getPresets creates on demand.
									PresetList pl = json.fromJson(PresetList.class, DefaultPreferences.get(Light.this, "presets", "{}"));
									// Saves the current colour, which is the one last picked,
									// loaded or reset by a mode switch.
									pl.getPresets().add(new Preset(color, value));
									String str = json.toJson(pl);
									DefaultPreferences.put(Light.this, "presets", str);
									Toast.makeText(Light.this, "Saved preset", Toast.LENGTH_SHORT).show();
									imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
									closeMenu();
								}
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							}
						}).show();
				break;

			case R.id.menu_load_preset:

				// Presets writes last_color and finishes, and onStart then shows the loaded
				// colour.
				startActivityForResult(new Intent(this, Presets.class), REQUEST_CODE_PRESETS);
				closeMenu();
				break;

		}

	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress of 5 or less is ignored, so the screen keeps its last brightness and never goes
		// below 0.06; progress 50 gives 0.5.
		if (progress > 5) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = progress / 100.0F;
			getWindow().setAttributes(lp);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Runs the next strobe phase after the delay on a fresh Timer, replacing the current one. The
	 * swap is locked against onClick and onDestroy; once they clear strobo, the chain ends here.
	 */
	private synchronized void schedulePhase(TimerTask task, long delay) {
		if (!strobo)
			return;
		// The previous Timer is cancelled before the new one is made, so only the newest strobe
		// Timer keeps a phase scheduled.
		if (stroboTimer != null)
			stroboTimer.cancel();
		stroboTimer = new Timer();
		stroboTask = task;
		stroboTimer.schedule(task, delay);
	}

	/**
	 * The coloured phase posts the colour to the UI thread, then schedules the black phase after
	 * strobo_on_duration times 100 ms, which is 200 ms by default.
	 */
	private class StroboOnTimerTask extends TimerTask {
		@Override
		public void run() {
			// Views may only be changed on the UI thread, and this task runs on the Timer's own
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					background.setBackgroundColor(color);
				}
			});
			schedulePhase(new StroboOffTimerTask(), DefaultPreferences.get(Light.this, "strobo_on_duration", 2) * 100);
		}
	}

	/**
	 * The black phase is the mirror of the coloured one; its delay before the next coloured phase
	 * is strobo_off_duration times 100 ms, which is 800 ms by default.
	 */
	private class StroboOffTimerTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A black phase posted just before the strobe was disabled is dropped.
					if (strobo)
						background.setBackgroundColor(Color.BLACK);
				}
			});
			schedulePhase(new StroboOnTimerTask(), DefaultPreferences.get(Light.this, "strobo_off_duration", 8) * 100);
		}
	}

}
