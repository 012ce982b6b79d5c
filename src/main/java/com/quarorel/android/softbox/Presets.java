/*
 * Lists the presets stored as JSON under presets. A tap writes the row's id as last_color and
 * closes the screen. A long press opens an action mode that deletes that row after a confirmation
 * dialog. The PresetList loaded in onCreate is the one copy that a deletion edits, writes back to
 * preferences and rebuilds the rows from. The long-click handler and the action-mode callback
 * share mActionMode, selectedItem and selectedItemView, so a selection exists only while the
 * action mode is open.
 */
package com.quarorel.android.softbox;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.esotericsoftware.jsonbeans.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Presets extends ListActivity {

	private PresetList list;
	private ActionMode mActionMode;
	private View selectedItemView;
	/**
	 * -1 means no selection. Otherwise this is a row position, which indexes the preset list
	 * because buildList keeps the list's order.
	 */
	private int selectedItem = -1;

	@Override
	public void onCreate(Bundle extras) {
		super.onCreate(extras);

		Json json = new Json();
		list = json.fromJson(PresetList.class, DefaultPreferences.get(this, "presets", "{}"));

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Only one action mode can be open, so a further long press while one is open is
				// left unhandled.
				if (mActionMode != null) {
					return false;
				} else {
					mActionMode = Presets.this.startActionMode(mActionModeCallback);
					selectedItem = position;
					selectedItemView = view;
					view.setActivated(true);
				}
				return true;
			}
		});

		buildList();
	}

	private void buildList() {
		List<Map<String, String>> fillMaps = new ArrayList<Map<String, String>>();
		for (Preset p : list.getPresets()) {
			Map<String, String> currentItemMap = new HashMap<String, String>();
			fillMaps.add(currentItemMap);
			// The colour is written as the int's decimal string, so opaque white (Color.WHITE)
			// becomes "-1".
			currentItemMap.put("color", Integer.toString(p.getColor()));
			currentItemMap.put("name", p.getName());
		}
		PresetAdapter adapter = new PresetAdapter(this, fillMaps);
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Taps are ignored while a row is selected for deletion.
		if (mActionMode == null) {
			// The adapter's item id is stored as the colour, and finishing returns to Light, whose
			// onStart shows it.
			DefaultPreferences.put(this, "last_color", (int) id);
			Toast.makeText(this, "Loaded preset", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.presets, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false means the menu is not changed after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_delete_preset:

					new AlertDialog.Builder(Presets.this).setMessage("Delete selected preset?").setCancelable(true)
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									Json json = new Json();
									// The int overload removes by position, not by value.
									list.getPresets().remove(selectedItem);
									String str = json.toJson(list);
									DefaultPreferences.put(Presets.this, "presets", str);
									buildList();
									// Finishing the mode runs onDestroyActionMode, which clears
									// the selection and its highlight.
									mode.finish();
									Toast.makeText(Presets.this, "Deleted preset", Toast.LENGTH_SHORT).show();
								}
							}).show();
					break;
				default:
					return false;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			selectedItem = -1;
			selectedItemView.setActivated(false);
			selectedItemView = null;
		}
	};
}
