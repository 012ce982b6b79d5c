package com.quarorel.android.softbox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Shows each preset as a row: its colour as a swatch and its name. The item id is the preset's colour.
 */
public class PresetAdapter extends SimpleAdapter {

	private final List<Map<String, String>> data;

	public PresetAdapter(Context context, List<Map<String, String>> data) {
		super(context, data, R.layout.list_item_preset, new String[] { "name" }, new int[] { R.id.preset_name });
		this.data = data;
	}

	@Override
	public long getItemId(int position) {
		// Each row map holds the colour as a decimal string under "color". A missing or
		// non-numeric value throws NumberFormatException. ARGB colours with the top bit set give
		// negative ids.
		return Integer.parseInt(data.get(position).get("color"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// The cast back to int returns the exact ARGB value, because the id was widened from an
		// int.
		view.findViewById(R.id.preset_color).setBackgroundColor((int) getItemId(position));
		return view;
	}

}
