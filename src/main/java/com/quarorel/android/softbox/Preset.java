package com.quarorel.android.softbox;

/**
 * A saved light colour and its name.
 */
public class Preset {
	/**
	 * Colour is a packed ARGB int, for example 0xff9ad5e1. The JSON reader fills both fields.
	 */
	private int color;
	private String name;

	/**
	 * Needed by the JSON reader.
	 */
	public Preset() {
	}

	public Preset(int color, String name) {
		this.color = color;
		this.name = name;
	}

	public int getColor() {
		return color;
	}

	public String getName() {
		return name;
	}

}
