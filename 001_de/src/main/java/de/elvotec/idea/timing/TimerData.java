package de.elvotec.idea.timing;

import java.beans.ConstructorProperties;

/**
 * The measurements of one reading point, as the MXBean shows them.
 */
public class TimerData {

	private final String point;
	private final long count;
	private final long time;

	/**
	 * Lets the MXBean framework rebuild the object from its composite data by item name.
	 */
	@ConstructorProperties({ "point", "count", "time" })
	public TimerData(String point, long count, long time) {
		this.point = point;
		this.count = count;
		this.time = time;
	}

	public String getPoint() {
		return point;
	}

	public long getCount() {
		return count;
	}

	public long getTime() {
		return time;
	}
}
