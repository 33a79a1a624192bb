package de.melsanix.android.data.memory;

/**
 * A picture offered for a report, local or remote; it can be selected, and is marked corrupted
 * when it cannot be shown.
 */
public abstract class Picture {

	protected boolean selected;
	protected boolean corrupted;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isCorrupted() {
		return corrupted;
	}

	public void setCorrupted(boolean corrupted) {
		this.corrupted = corrupted;
	}
}
