package de.elvotec.idea.log.reader;

import java.io.Serializable;

/**
 * A column of the log reader's table: its header name, width (-1 for automatic), visibility
 * and index in the log line.
 */
public class TableInfoEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Name and index are fixed, while size and visibility can change, such as when a column is
	 * resized or hidden.
	 */
	private final String name;
	/**
	 * -1 means automatic width.
	 */
	private int size;
	private boolean visible;
	private final int index;

	public TableInfoEntry(String name, int size, boolean visible, int index) {
		this.name = name;
		this.size = size;
		this.visible = visible;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getIndex() {
		return index;
	}
}
