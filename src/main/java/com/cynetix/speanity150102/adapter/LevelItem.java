package com.cynetix.speanity150102.adapter;

/**
 * One category row of the level dialog and whether it is ticked. The id (the row index as text)
 * is not read back.
 */
public class LevelItem {
	private String name;
	private boolean selected;

	public LevelItem(String id, String name, boolean selected) {
		this.name = name;
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Flips the tick, so two taps bring back the first state.
	 */
	public void toggle() {
		selected = !selected;
	}

	public String getName() {
		return name;
	}
}
