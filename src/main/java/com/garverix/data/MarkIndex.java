package com.garverix.data;

/**
 * Ties a mark id and type to the mark's position inside its own map overlay.
 */
public class MarkIndex {
	/**
	 * index is the mark's position in its overlay, not in the track; markId and type name the mark
	 * itself.
	 */
	private int markId;
	private int type;
	private int index;

	public int getMarkId() {
		return markId;
	}

	public void setMarkId(int markId) {
		this.markId = markId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
