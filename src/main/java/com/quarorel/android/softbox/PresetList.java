/*
 * A JSON bean for the preset list; the list is created lazily, so data without one still yields an
 * empty, writable list.
 */
package com.quarorel.android.softbox;

import java.util.ArrayList;

public class PresetList {
	private ArrayList<Preset> presets;

	public ArrayList<Preset> getPresets() {
		if (presets == null) {
			presets = new ArrayList<Preset>();
		}
		return presets;
	}

	public void setPresets(ArrayList<Preset> presets) {
		this.presets = presets;
	}

}
