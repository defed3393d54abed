package de.elvotec.idea.timing;

/**
 * Management interface of the response timer.
 */
public interface ResponseTimerSerivceMXBean {

	/**
	 * Resets all measurements.
	 */
	void reset();

	/**
	 * @return the names of the measured reading points, sorted
	 */
	String[] getPoints();

	/**
	 * @return the measurements of the point or null
	 */
	TimerData getTransaction(String point);

	/**
	 * Registers an MBean for the point.
	 */
	void registerTimer(String point);
}
