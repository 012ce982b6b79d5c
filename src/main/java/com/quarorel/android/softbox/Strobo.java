/*
 * Previews a strobe light by switching a view's background between black and the saved
 * "last_color" colour, which defaults to white. Two seek bars set the light and dark durations in
 * tenths of a second, and the save menu item stores them. Each phase task paints the view on the
 * UI thread, then schedules the opposite phase on a fresh Timer. stroboTask marks the one live
 * chain, so resetTimer can restart it at the dark phase, and onDestroy can end it.
 */
package com.quarorel.android.softbox;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Strobo extends Activity implements SeekBar.OnSeekBarChangeListener {

	// Strobo
	private Timer stroboTimer;
	private TimerTask stroboTask;
	private View stroboPreview;
	private SeekBar sliderOn, sliderOff;
	private TextView labelOn, labelOff;
	/**
	 * Durations in tenths of a second, never below 1 once set from a slider, because progress 0
	 * maps to 1.
	 */
	int delayOn, delayOff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.strobo);
		stroboPreview = findViewById(R.id.strobo_preview);

		// Read default values
		delayOn = DefaultPreferences.get(this, "strobo_on_duration", 2);
		delayOff = DefaultPreferences.get(this, "strobo_off_duration", 8);

		sliderOn = (SeekBar) findViewById(R.id.strobo_seekbar_on);
		// Progress is one less than the delay to undo the +1 in onProgressChanged. Setting it
		// before the listener is attached means no callback runs while the labels are still null.
		sliderOn.setProgress(delayOn - 1);
		sliderOn.setOnSeekBarChangeListener(this);
		sliderOff = (SeekBar) findViewById(R.id.strobo_seekbar_off);
		sliderOff.setProgress(delayOff - 1);
		sliderOff.setOnSeekBarChangeListener(this);

		labelOn = (TextView) findViewById(R.id.strobo_text_on);
		labelOff = (TextView) findViewById(R.id.strobo_text_off);

		// Create timer
		resetTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The preview's chain of timers stops with the screen.
		synchronized (this) {
			stroboTimer.cancel();
			// Clearing the task makes a phase that is running right now skip scheduling the next
			// one.
			stroboTask = null;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.strobo_seekbar_on:
			delayOn = progress + 1;
			resetTimer();
			break;
		case R.id.strobo_seekbar_off:
			delayOff = progress + 1;
			resetTimer();
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.strobo, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items other than save return false, leaving them to default handling.
		boolean ret = false;
		switch (item.getItemId()) {
		case R.id.menu_save:
			DefaultPreferences.put(this, "strobo_on_duration", delayOn);
			DefaultPreferences.put(this, "strobo_off_duration", delayOff);
			finish();
			ret = true;
			break;
		default:
			break;
		}
		return ret;
	}

	private void resetTimer() {
		// Starts dark immediately. The new task replaces stroboTask, so the old chain's next phase
		// does not reschedule.
		schedulePhase(new StroboOffTimerTask(), 0L);
		// Float division shows tenths as seconds, for example 2 becomes "0.2 sec".
		labelOn.setText("Light duration: " + delayOn / 10f + " sec");
		labelOff.setText("Dark duration: " + delayOff / 10f + " sec");
	}

	/**
	 * Cancels the current timer and runs the next phase on a fresh one, because a cancelled Timer
	 * cannot take new tasks. A phase calls this from its own timer's thread, and cancel() lets the
	 * running task finish. Locked against resetTimer, onDestroy and the other phase.
	 */
	private synchronized void schedulePhase(TimerTask task, long delay) {
		if (stroboTimer != null) stroboTimer.cancel();
		stroboTimer = new Timer();
		stroboTask = task;
		stroboTimer.schedule(task, delay);
	}

	private class StroboOffTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.i("Light", "off");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GradientDrawable sd = (GradientDrawable) stroboPreview.getBackground();
					sd.setColor(Color.BLACK);
				}
			});
			// A task that resetTimer or onDestroy replaced or dropped meanwhile ends its chain.
			synchronized (Strobo.this) {
				// Converts tenths to milliseconds, for example a delayOff of 8 gives an 800 ms
				// wait before the light turns on.
				if (stroboTask == this) schedulePhase(new StroboOnTimerTask(), delayOff * 100);
			}
		}
	}

	private class StroboOnTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.i("Light", "on");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					GradientDrawable sd = (GradientDrawable) stroboPreview.getBackground();
					// The colour is re-read on every light phase, so a changed preference shows on
					// the next flash.
					sd.setColor(DefaultPreferences.get(Strobo.this, "last_color", Color.WHITE));
				}
			});
			synchronized (Strobo.this) {
				if (stroboTask == this) schedulePhase(new StroboOffTimerTask(), delayOn * 100);
			}
		}
	}
}
